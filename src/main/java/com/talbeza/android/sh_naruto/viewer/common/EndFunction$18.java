package com.talbeza.android.sh_naruto.viewer.common;

import android.content.Context;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGDialogManager;

class EndFunction$18 implements Runnable {
    final EndFunction this$0;
    final int val$errorCode;
    final boolean val$retryable;

    EndFunction$18(EndFunction this$02, int i, boolean z) {
        this.this$0 = this$02;
        this.val$errorCode = i;
        this.val$retryable = z;
    }

    @Override
    public void run() {
        String message;
        // The progress dialog is dismissed before any retry or alert so it never stays on screen.
        if (this.this$0.progressDialog.isShowing()) {
            this.this$0.progressDialog.dismiss();
        }
        switch (this.val$errorCode) {
            // -28 retries the purchase and returns before any alert is built.
            case -28:
                EndFunction.retryPurchase(this.this$0, this.val$retryable, this.this$0.contentsItem);
                this.this$0.progressHandler.finishProgress();
                return;
            // Every non-retry branch finishes progress before the alert is shown. -27 gets the
            // price-changed text; other codes name the item.
            case -27:
                message = this.this$0.activity.getString(R.string.contents_purchase_error_coin_price_changed);
                this.this$0.progressHandler.finishProgress();
                break;
            default:
                message = String.format(this.this$0.activity.getString(R.string.content_fail_purchase), new Object[]{this.this$0.contentsItem.getName()});
                this.this$0.progressHandler.finishProgress();
                break;
        }
        // Both alert buttons only close the dialog.
        MGDialogManager.showSingleBtnAlertSimple((Context) this.this$0.activity, message, this.this$0.activity.getString(R.string.MGV_DLG_LABEL_OK), (MGDialogManager.SingleBtnAlertDlgListener) new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
            @Override
            public final void onCancel() {
            }

            @Override
            public final void onConfirm() {
            }
        });
    }
}
