// Stand-in for the Play Store's billing service behind IInAppBillingService: there is no Google
// account here, so nothing is ever paid. Billing is supported and products have details (title and
// price read from the SKU, e.g. "coin_120" -> 120 coins for ¥120), but a buy intent answers
// BILLING_UNAVAILABLE (3), no purchases are owned and consuming finds nothing (ITEM_NOT_OWNED, 8).
// A test may put purchases in OWNED (JSON purchase data) to act as a paid store.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class StandInPlayBilling extends IInAppBillingService.Stub {
    /** Purchase data JSON strings the store reports as owned; empty: nothing was paid. */
    public static final ArrayList<String> OWNED = new ArrayList<String>();

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus != null) {
            for (String sku : skus) {
                String digits = sku.replaceAll("[^0-9]", "");
                String amount = digits.isEmpty() ? "0" : digits;
                details.add("{\"productId\":\"" + sku + "\",\"type\":\"" + type + "\",\"price\":\"\u00a5" + amount
                        + "\",\"price_currency_code\":\"JPY\",\"title\":\"" + amount + " coins\",\"description\":\"" + sku + "\"}");
            }
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 3);
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        ArrayList<String> signatures = new ArrayList<String>();
        for (int i = 0; i < OWNED.size(); i++) {
            signatures.add("");
        }
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(OWNED));
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (String data : OWNED) {
            if (data.contains("\"" + purchaseToken + "\"")) {
                OWNED.remove(data);
                return 0;
            }
        }
        return 8;
    }
}
