package com.talbeza.android.sh_naruto.viewer.common;

import com.talbeza.android.sh_naruto.common.MGDialogManager;

class EndFunction$EndFunctionPrepareTask$10$1 implements MGDialogManager.SingleBtnAlertDlgListener {
    final EndFunction$EndFunctionPrepareTask$10 this$0;

    EndFunction$EndFunctionPrepareTask$10$1(EndFunction$EndFunctionPrepareTask$10 this$02) {
        this.this$0 = this$02;
    }

    /**
     * Confirming the alert ends progress through the owning EndFunction's handler.
     */
    @Override
    public final void onConfirm() {
        this.this$0.val$task.this$0.progressHandler.finishProgress();
    }
}
