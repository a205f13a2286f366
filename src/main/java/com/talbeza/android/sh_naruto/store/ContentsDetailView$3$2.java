package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.common.MGDialogManager;

class ContentsDetailView$3$2 implements MGDialogManager.SingleBtnAlertDlgListenerWithCancel {
    final ContentsDetailView$3 parent;

    ContentsDetailView$3$2(ContentsDetailView$3 parent) {
        this.parent = parent;
    }

    @Override
    public final void onConfirm() {
        parent.view.closeDetail();
    }

    /**
     * Cancelling the alert is treated the same as confirming, so the detail view closes either
     * way.
     */
    @Override
    public final void onCancel() {
        onConfirm();
    }
}
