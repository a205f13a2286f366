package com.talbeza.android.sh_naruto.inapp_billing;

import java.util.ArrayList;

/**
 * The two getters give the request type and data key this job belongs to.
 */
public interface IBillingPurchaseStateChangedJob {
    String getRequestType();
    String getDataKey();
    void onPurchaseStateChanged(String request, java.util.ArrayList<BillingPurchaseResult.PurchasedData> purchasedDataList);
}
