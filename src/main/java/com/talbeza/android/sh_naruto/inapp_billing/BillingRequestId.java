/*
 * Serializable description of what to buy, passed as the "extra_product_id" intent extra between
 * the purchase activity and BillingService. It is built either from a content list item, resolving
 * the sku through cached subscription details for auto-renewable items, or from a SKU detail;
 * fromSkuDetail records which constructor was used.
 */
package com.talbeza.android.sh_naruto.inapp_billing;

import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.store.StoreSubscriptionItem;
import com.talbeza.android.sh_naruto.store.StoreUtils;

import java.io.Serializable;

public class BillingRequestId implements Serializable {
    public final String itemId;
    public final String sku;
    public final boolean fromSkuDetail;
    // 自動更新購入時に設定
    public final String subscriptionId;
    public final String currencyCode;

    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID =  (long) 7508394991413203859L;

    public BillingRequestId(MGOnlineContentsListItem item) {
        this.itemId = item.contentId;
        this.fromSkuDetail = false;
        // The cached item's period picks the fields, e.g. HALF_YEAR takes halfYearSku,
        // halfYearPrice and the item's currency. A missing item or any other period leaves sku,
        // subscriptionId and currencyCode null.
        if (item.isAutoRenewable()) {
            StoreSubscriptionItem subscriptionItem = StoreUtils.getSubscriptionItem(item.contentId);
            if (subscriptionItem != null) {
                switch (subscriptionItem.autoRenewable) {
                case MONTH:
                    this.sku = subscriptionItem.monthSku;
                    this.subscriptionId = subscriptionItem.monthPrice;
                    currencyCode = subscriptionItem.currency;
                    break;
                case HALF_YEAR:
                    this.sku = subscriptionItem.halfYearSku;
                    this.subscriptionId = subscriptionItem.halfYearPrice;
                    currencyCode = subscriptionItem.currency;
                    break;
                case YEAR:
                    this.sku = subscriptionItem.yearSku;
                    this.subscriptionId = subscriptionItem.yearPrice;
                    currencyCode = subscriptionItem.currency;
                    break;
                default:
                    this.sku = null;
                    this.subscriptionId = null;
                    this.currencyCode = null;
                    break;
                }
            } else {
                this.sku = null;
                this.subscriptionId = null;
                this.currencyCode = null;
            }
        } else {
            // A non-subscription item uses its short id as the sku and has no subscription id or
            // currency.
            this.sku = item.getShortId();
            this.currencyCode = this.subscriptionId = null;
        }
    }

    /**
     * Only the sku is carried; itemId, subscriptionId and currencyCode stay null.
     */
    public BillingRequestId(BillingSkuDetail skuDetail) {
        this.itemId = null;
        this.sku = skuDetail.sku;
        this.subscriptionId = null;
        this.currencyCode = null;
        this.fromSkuDetail = true;
    }
}
