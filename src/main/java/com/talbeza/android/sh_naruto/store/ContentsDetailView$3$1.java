package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.common.MGDialogManager;

class ContentsDetailView$3$1 implements MGDialogManager.SingleBtnAlertDlgListener {
    final ContentsDetailView$3 parent;

    ContentsDetailView$3$1(ContentsDetailView$3 parent) {
        this.parent = parent;
    }

    /**
     * Closes the detail view once the single-button alert is confirmed.
     */
    @Override
    public final void onConfirm() {
        parent.view.closeDetail();
    }
}
