/*
 * Callbacks for viewer state changes, error codes with messages, plain messages and warnings,
 * selection text with its bounds, and navigation and link events.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

import jp.welvimex.android.mars.core.selection.SelectionBounds;

public interface ViewerFeedbackListener {

    /**
     * The flag tells whether viewer states changed, not just some other state.
     */
    void onStateChanged(boolean viewerStatesChanged);

    void onErrorWithCode(int errorCode, @NonNull String errMsg);

    void onMessage(String message);

    void onWarning(String message);

    void onSelectionBounds(@NonNull String selection, @NonNull SelectionBounds selectionBounds);

    void onNavigate(String message);

    void onLink(String message);
}
