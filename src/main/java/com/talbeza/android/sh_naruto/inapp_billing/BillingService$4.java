package com.talbeza.android.sh_naruto.inapp_billing;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches "subs" SKU details for the products and copies price, currency and title onto each
 * matching product in place.
 */
public class BillingService$4 implements Runnable {
    final BillingService service;
    final List products;
    final BillingSubscription subscription;
    final Handler handler;

    public BillingService$4(BillingService service, List products, BillingSubscription subscription, Handler handler) {
        this.service = service;
        this.products = products;
        this.subscription = subscription;
        this.handler = handler;
    }

    @Override
    public void run() {
        ArrayList<String> skuList = new ArrayList<String>();
        for (BillingReqSubsProduct p : (List<BillingReqSubsProduct>)products) {
            skuList.add(p.sku);
        }
        List<BillingSkuDetail> details = service.getSkuDetails("subs", skuList);
        // A null result still reaches applySubscriptionDetails, with false, so the handler is
        // notified either way.
        if (details == null) {
            BillingSubscription.applySubscriptionDetails(/* result */ false, products, handler);
            return;
        }

        // Products with no matching detail keep a null price and are skipped when saved.
        for (BillingReqSubsProduct p : (List<BillingReqSubsProduct>)products) {
            for (BillingSkuDetail skuDetail : (List<BillingSkuDetail>)details) {
                if (p.sku.equals(skuDetail.sku)) {
                    p.price = skuDetail.price;
                    p.currency = skuDetail.currency;
                    p.title = skuDetail.title;
                    break;
                }
            }
        }
        BillingSubscription.applySubscriptionDetails(/* result */ true, products, handler);
    }
}
