package com.talbeza.android.sh_naruto.inapp_billing;

import com.talbeza.android.sh_naruto.common.MGDialogManager;

class BillingPurchaseActivity$2 implements MGDialogManager.SingleBtnAlertDlgListener {
    final BillingPurchaseActivity this$0;

    BillingPurchaseActivity$2(BillingPurchaseActivity this$0) {
        this.this$0 = this$0;
    }

    /**
     * Confirming a restore result only closes the screen. The manager stays attached until
     * onDestroy.
     */
    @Override
    public final void onConfirm() {
        this$0.finish();
    }
}
