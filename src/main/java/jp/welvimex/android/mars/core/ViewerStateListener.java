/*
 * Callbacks that ViewerCore makes from its shared state buffer and from native events.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

/**
 * Told of the renderer's state changes; see {@link SimpleViewerStateListener}.
 */
public interface ViewerStateListener {
    void onChangeViewerStates();

    void onChangeSearchMatchCount();

    void onChangeSearchMatchFocus();

    /**
     * Called at most once per ViewerCore, since its loaded flag is never cleared.
     */
    void onLoadBook();

    void onProfileChanged();

    /**
     * The id is the request id, parsed from the event text; pageIndex is -2 when the reference is
     * not in the book.
     */
    void onUpdateNavigationPoint(int id, int pageIndex);

    /**
     * ViewerCore passes the page id as spineIndex and in the selector, with offset 0 and empty
     * text.
     */
    void onReceiveReadingPositionId(int spineIndex, int offset, @NonNull String id, @NonNull String text,
                                    @NonNull MarsView.CssSelectorContainer cssSelectorContainer);

    void onSearchFinished();

    void onSearchReachedToEnd();

    void onCriticalFailure();
}
