package jp.welvimex.android.ramen;

import androidx.annotation.NonNull;

/**
 * Work taken by a {@link Dispatcher}; a cancelled request is skipped.
 */
public abstract class Request implements CancelChecker {
    public volatile boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /** Called on the worker thread when the work failed. */
    public abstract void onError(@NonNull Throwable error);
}
