package com.talbeza.android.sh_naruto.viewer.common;

import com.talbeza.android.sh_naruto.common.MGDialogManager;

class EndFunction$EndFunctionPrepareTask$8$1$1 implements MGDialogManager.TwinBtnAlertDlgListener {
    final EndFunction$EndFunctionPrepareTask$8$1 this$3;

    EndFunction$EndFunctionPrepareTask$8$1$1(EndFunction$EndFunctionPrepareTask$8$1 this$32) {
        this.this$3 = this$32;
    }

    /**
     * Reaches the outer EndFunction through three enclosing levels. Confirming opens its current
     * contentsItem; declining ends progress.
     */
    @Override
    public final void onResult(boolean confirmed) {
        if (confirmed) {
            EndFunction.proceedToViewer(this.this$3.this$2.this$1.this$0, this.this$3.this$2.this$1.this$0.contentsItem, this.this$3.this$2.this$1.this$0.shouldShowDialog);
        } else {
            this.this$3.this$2.this$1.this$0.progressHandler.finishProgress();
        }
    }
}
