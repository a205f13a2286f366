package jp.welvimex.android.chogazo.core;

import androidx.annotation.NonNull;

/**
 * Simplest implementation of {@link Cfi}.
 * Matches a content cfi by comparing it with the location.
 */
public abstract class SimpleCfi implements Cfi {

    @Override
    public final boolean matches(@NonNull String contentCfi) {
        // Exact, case-sensitive string comparison. Any other spelling of the same position does
        // not match.
        return getLocation().equals(contentCfi);
    }
}
