/*
 * Merges subscription product details fetched from the store into the StoreUtils subscription
 * cache, each product filling one period slot of its item, and then reports completion to a
 * handler.
 */
package com.talbeza.android.sh_naruto.inapp_billing;

import android.os.Handler;
import android.os.Message;

import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.store.StoreSubscriptionItem;
import com.talbeza.android.sh_naruto.store.StoreUtils;

import java.util.List;

public final class BillingSubscription {

    public BillingService service;

    BillingSubscription(BillingService service) {
        this.service = service;
    }

    /**
     * When result is false or the list is empty, nothing is cached but the handler is still
     * notified; the do/while(false) lets break skip straight to that step.
     */
    public static void applySubscriptionDetails(boolean result, List<BillingReqSubsProduct> products, Handler handler) {
        do {
            if ( ! result || products.size() <= 0) {
                break;
            }

            for (BillingReqSubsProduct p : products) {
                if (p.price == null || p.storeItemId == null) {
                    continue;
                }
                StoreSubscriptionItem subsItem = StoreUtils.getSubscriptionItem(p.storeItemId);
                // A cached item is updated in place, or a new one is created, and each product
                // fills only its own period's fields.
                if (subsItem == null) {
                    // create
                    subsItem = new StoreSubscriptionItem();
                }

                if (p.autoRenewable == MGOnlineContentsListItem.AutoRenewable.MONTH) {
                    // Keeps digits only, e.g. "$4.99" becomes "499" and "1,200" becomes "1200".
                    subsItem.monthPrice = p.price.replaceAll("\\D", ""); // 数字以外削除
                    subsItem.currency = p.currency;
                    subsItem.monthSku = p.sku;
                    subsItem.title = p.title;
                } else if (p.autoRenewable == MGOnlineContentsListItem.AutoRenewable.HALF_YEAR) {
                    subsItem.halfYearPrice = p.price.replaceAll("\\D", ""); // 数字以外削除
                    subsItem.currency = p.currency;
                    subsItem.halfYearSku = p.sku;
                    subsItem.title = p.title;
                } else if (p.autoRenewable == MGOnlineContentsListItem.AutoRenewable.YEAR) {
                    subsItem.yearPrice = p.price.replaceAll("\\D", ""); // 数字以外削除
                    subsItem.currency = p.currency;
                    subsItem.yearSku = p.sku;
                    subsItem.title = p.title;
                }
                // The item is stored even when autoRenewable matched no period, such as NONE, in
                // which case it is unchanged.
                StoreUtils.putSubscriptionItem(p.storeItemId, subsItem);
            }
        } while (false);

        // 処理が終わったらハンドラーにCallする
        if (handler != null) {
            // Message what=1 carries the original product list and is sent whether or not anything
            // was applied.
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = products;
            handler.sendMessage(msg);
        }
    }
}
