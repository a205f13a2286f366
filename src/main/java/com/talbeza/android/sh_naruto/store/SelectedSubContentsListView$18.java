package com.talbeza.android.sh_naruto.store;

/**
 * Clears view.processing; the stored value is always false.
 */
class SelectedSubContentsListView$18 implements Runnable {

    final SelectedSubContentsListView view;
    final boolean processing;

    SelectedSubContentsListView$18(SelectedSubContentsListView subContentsListView) {
        view = subContentsListView;
        processing = false;
    }

    @Override
    public void run() {
        view.processing = processing;
    }
}
