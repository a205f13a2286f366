/*
 * Implements every ViewerStateListener method with an empty body. A subclass can override only the
 * callbacks it needs, and every other notification is ignored.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

public class SimpleViewerStateListener implements ViewerStateListener {

    @Override
    public void onChangeViewerStates() {
    }

    @Override
    public void onChangeSearchMatchCount() {
    }

    @Override
    public void onChangeSearchMatchFocus() {
    }

    @Override
    public void onLoadBook() {
    }

    @Override
    public void onProfileChanged() {
    }

    @Override
    public void onUpdateNavigationPoint(int id, int pageIndex) {
    }

    @Override
    public void onReceiveReadingPositionId(int spineIndex, int offset, @NonNull String id, @NonNull String text, @NonNull MarsView.CssSelectorContainer cssSelectorContainer) {
    }

    @Override
    public void onSearchFinished() {
    }

    @Override
    public void onSearchReachedToEnd() {
    }

    /**
     * Ignored here like the others; a subclass must override it for critical failures to have any
     * effect.
     */
    @Override
    public void onCriticalFailure() {
    }
}
