package jp.welvimex.android.ramen;

import androidx.annotation.NonNull;

/**
 * Asks for the size of the content behind a key.
 */
public abstract class SizeRequest extends Request {
    public final String key;

    public SizeRequest(String key) {
        this.key = key;
    }

    protected abstract void onSizeLoaded(@NonNull Size size);
}
