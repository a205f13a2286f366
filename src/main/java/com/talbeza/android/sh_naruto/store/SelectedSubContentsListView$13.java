package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;

class SelectedSubContentsListView$13 implements Runnable {

    final SelectedSubContentsListView view;

    SelectedSubContentsListView$13(SelectedSubContentsListView subContentsListView) {
        view = subContentsListView;
    }

    @Override
    public void run() {
        // Queues the same task used after list loading through the purchase manager.
        MGPurchaseContentsManager.postTask(view.refreshTask);
    }
}
