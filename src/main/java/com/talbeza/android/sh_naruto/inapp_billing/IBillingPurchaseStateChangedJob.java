package com.talbeza.android.sh_naruto.inapp_billing;

import java.util.ArrayList;

/**
 * A purchase to verify on the server: the signed purchase data (a JSON array) and its signature.
 * onVerifyFinished gets the server's message and the verified purchases, or nulls on failure.
 */
public interface IBillingPurchaseStateChangedJob {
    String getSignedData();
    String getSignature();
    void onVerifyFinished(String response, java.util.ArrayList<BillingPurchaseResult.PurchasedData> purchasedDataList);
}
