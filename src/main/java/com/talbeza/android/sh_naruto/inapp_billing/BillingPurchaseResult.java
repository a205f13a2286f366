package com.talbeza.android.sh_naruto.inapp_billing;

import java.util.ArrayList;

/**
 * Result of a billing request, passed to BillingManager's observers. finalResult is 1000 or 1100
 * (see BillingManager.buildResult); resultCode is the billing message code.
 */
public class BillingPurchaseResult {
    public final int finalResult;
    public final int resultCode;
    public final ArrayList<PurchasedData> purchasedData;

    public BillingPurchaseResult(int finalResult, int resultCode, ArrayList<PurchasedData> purchasedData) {
        this.finalResult = finalResult;
        this.resultCode = resultCode;
        this.purchasedData = purchasedData;
    }

    /**
     * One purchase: a content purchase carries contentId, a coin purchase its sku and purchaseToken.
     */
    public static class PurchasedData {
        public final String contentId;
        public final String sku;
        public final int purchaseState;
        public final String orderId;
        public final String purchaseToken;

        public PurchasedData(String contentId, String sku, int purchaseState, String orderId, String purchaseToken) {
            this.contentId = contentId;
            this.sku = sku;
            this.purchaseState = purchaseState;
            this.orderId = orderId;
            this.purchaseToken = purchaseToken;
        }
    }
}
