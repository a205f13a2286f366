package com.talbeza.android.sh_naruto.viewer.common;

import com.talbeza.android.sh_naruto.common.MGDialogManager;

class EndFunction$20 implements MGDialogManager.TwinBtnAlertDlgListener {
    final EndFunction this$0;
    final boolean val$retryable;

    EndFunction$20(EndFunction this$02, boolean z) {
        this.this$0 = this$02;
        this.val$retryable = z;
    }

    /**
     * Declining ends progress. Confirming skips the purchase when the item is free-bundled or
     * already owned and opens the viewer directly.
     */
    @Override
    public final void onResult(boolean confirmed) {
        if (!confirmed) {
            this.this$0.progressHandler.finishProgress();
        } else if (this.this$0.contentsItem.isFreeBundled() || this.this$0.isAlreadyOwned(this.this$0.contentsItem.getContentId())) {
            EndFunction.proceedToViewer(this.this$0, this.this$0.contentsItem, this.this$0.shouldShowDialog);
        } else {
            EndFunction.startPurchase(this.this$0, this.val$retryable);
        }
    }
}
