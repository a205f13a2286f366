package com.talbeza.android.sh_naruto.store;

import android.os.AsyncTask;

class SelectedSubContentsListView$12 implements Runnable {

    final SelectedSubContentsListView view;

    SelectedSubContentsListView$12(SelectedSubContentsListView subContentsListView) {
        view = subContentsListView;
    }

    @Override
    public void run() {
        // Reloads only once a loader exists. showLoading disables purchase until the reload ends.
        if (SelectedSubContentsListView.subContentsLoader != null) {
            view.showLoading();
            view.reloadSubContents();
        }
    }
}
