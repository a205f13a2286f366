package com.talbeza.android.sh_naruto.viewer.common;

import com.talbeza.android.sh_naruto.common.MGDialogManager;

class EndFunction$17 implements MGDialogManager.SingleBtnAlertDlgListener {
    final EndFunction this$0;

    EndFunction$17(EndFunction this$02) {
        this.this$0 = this$02;
    }

    /**
     * Confirming this alert triggers no further action.
     */
    @Override
    public final void onConfirm() {
    }
}
