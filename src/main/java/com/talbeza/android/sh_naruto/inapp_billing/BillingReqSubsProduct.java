/*
 * Mutable holder for one subscription product's store details; BillingSubscription copies its
 * price, sku, currency and title into cached subscription items, skipping entries without a price
 * or store item id.
 */
package com.talbeza.android.sh_naruto.inapp_billing;

import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

public class BillingReqSubsProduct {
    public String storeItemId;
    public String sku;
    public MGOnlineContentsListItem.AutoRenewable autoRenewable;
    public String price;
    public String currency;
    public String title;

    public BillingReqSubsProduct() {
        this.storeItemId = null;
        this.sku = null;
        this.autoRenewable = MGOnlineContentsListItem.AutoRenewable.NONE;
        this.price = null;
        this.currency = null;
        this.title = null;
    }
}
