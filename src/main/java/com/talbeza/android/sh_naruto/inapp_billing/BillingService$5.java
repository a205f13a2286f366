package com.talbeza.android.sh_naruto.inapp_billing;

import java.util.List;

/**
 * Reports ERROR with a null list when the fetch returns null, and OK with the list otherwise. The
 * listener runs on the thread running this task.
 */
public class BillingService$5 implements Runnable {
    final BillingService service;
    final String skuType;
    final List skus;
    final BillingManager.BillingGetSkuDetailsListener listener;

    public BillingService$5(BillingService service, String skuType, List skus, BillingManager.BillingGetSkuDetailsListener listener) {
        this.service = service;
        this.skuType = skuType;
        this.skus = skus;
        this.listener = listener;
    }

    @Override
    public void run() {
        List<BillingSkuDetail> details = service.getSkuDetails(skuType, skus);
        if (details == null) {
            listener.onSkuDetailsReceived(BillingConsts.ResponseCodeV3Api.BILLING_RESPONSE_RESULT_ERROR, null);
            return;
        }
        listener.onSkuDetailsReceived(BillingConsts.ResponseCodeV3Api.BILLING_RESPONSE_RESULT_OK, details);
    }
}
