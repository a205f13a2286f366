package com.talbeza.android.sh_naruto.inapp_billing;

import android.app.Activity;

import com.talbeza.android.sh_naruto.common.MGDialogManager;

class BillingPurchaseActivity$3 implements MGDialogManager.SingleBtnAlertDlgListener {
    final BillingPurchaseActivity this$0;

    BillingPurchaseActivity$3(BillingPurchaseActivity this$0) {
        this.this$0 = this$0;
    }

    /**
     * Starts a transaction restore, then detaches this screen from the manager, ends the purchase
     * and closes.
     */
    @Override
    public final void onConfirm() {
        this$0.billingManager.restoreTransactions();
        this$0.billingManager.setActivity((Activity) null);
        this$0.billingManager.onPurchaseFinished();
        this$0.finish();
    }
}
