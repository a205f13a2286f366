package com.talbeza.android.sh_naruto.store;

/**
 * Selection listener passed to purchaseContents; both callbacks do nothing.
 */
class SelectedSubContentsListView$10 implements StoreUtils.SelectContentsListener {

    final SelectedSubContentsListView view;

    SelectedSubContentsListView$10(SelectedSubContentsListView subContentsListView) {
        view = subContentsListView;
    }

    @Override
    public final void onSelectStart() {
    }

    @Override
    public final void onSelectEnd() {
    }
}
