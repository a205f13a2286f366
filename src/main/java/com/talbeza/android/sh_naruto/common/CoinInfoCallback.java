/*
 * Handles the coin balance reply for one content purchase by comparing the balance with the price
 * and either starting the coin purchase or reporting a failure. It first looks the content up
 * again in the online item cache. A missing item or price, a missing balance or a failed response
 * is reported either to the pending purchase's listener or through the processor. When the coins
 * suffice, it hands the content id and the total coin count to startCoinPurchase. When they don't,
 * it reports code -28, and for a bulk purchase the manager's bulkContentIds decide which prices
 * are summed.
 */
package com.talbeza.android.sh_naruto.common;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class CoinInfoCallback implements CoinManager.GetCoinInfoListener {
    final CoinPurchaseProcessor processor;
    final String contentId;

    @Override
    public final void onGetCoinInfo(CoinManager.CoinManagerResponse coinManagerResponse, CoinInfo coinInfo) {
        List<MGLightContentsListItem> arrayList;
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(this.contentId);
        // With no item or price there is nothing to charge. The pending buy info is removed and
        // its listener, if any, gets -1 with no sub items; notifyPurchaseResult is not used on
        // this path.
        if (item == null || item.getPrice() == null) {
            MGPurchaseContentsManager.BuyContentsInfo buyContentsInfo = this.processor.manager.getBuyContentsInfo(this.contentId);
            this.processor.manager.removeBuyContentsInfo(this.contentId);
            if (buyContentsInfo != null && buyContentsInfo.listener != null) {
                buyContentsInfo.listener.onNotify(0, -1, this.contentId, null, null);
            }
        } else if (coinInfo == null) {
            Log.e("PUBLIS", "MGPurchaseContentsManager:requestShowBillingConfirmMessageIfHasEnoughCoins onGetCoinInfo null");
            // The item is wrapped in a one-element list so the result handler can report it as the
            // sub content.
            arrayList = new ArrayList<>();
            arrayList.add(new MGLightContentsListItem(item));
            CoinPurchaseProcessor.notifyPurchaseResult(this.processor, -1, this.contentId, arrayList);
        } else if (coinManagerResponse.result != CoinManager.CoinManagerResult.RESULT_OK) {
            arrayList = new ArrayList<>();
            arrayList.add(new MGLightContentsListItem(item));
            // The coin manager's own errorCode is passed on unchanged as the result code.
            CoinPurchaseProcessor.notifyPurchaseResult(this.processor, coinManagerResponse.errorCode, this.contentId, arrayList);
        } else {
            int totalCoins = coinInfo.getTotalCoins();
            int price;
            if (this.processor.manager.bulkContentIds == null) {
                // For a single purchase the price string is parsed; for example "120" gives 120.
                price = Integer.valueOf(item.getPrice());
            } else {
                // Sum the prices of all contents bought together
                price = 0;
                // Ids with no cached item are skipped; for example ids priced 100 and 50 plus one
                // uncached id sum to 150.
                for (String id : this.processor.manager.bulkContentIds) {
                    MGOnlineContentsListItem bulkItem = MGContentsManager.getOnlineItem(id);
                    if (bulkItem != null) {
                        price += Integer.valueOf(bulkItem.getPrice()).intValue();
                    }
                }
            }
            // Extra coins alone can cover the price only when the item allows them; otherwise the
            // total is compared. Example: price 150, total 120 and extraCoins 200 passes when
            // extraCoinUsable is true and gives -28 when it is false.
            boolean enoughExtraCoins = item.extraCoinUsable && coinInfo.extraCoins >= price;
            if (!enoughExtraCoins && totalCoins < price) {
                arrayList = new ArrayList<>();
                arrayList.add(new MGLightContentsListItem(item));
                CoinPurchaseProcessor.notifyPurchaseResult(this.processor, -28, this.contentId, arrayList);
                return;
            }
            // The total coin count, not the price, is passed on.
            CoinPurchaseProcessor.startCoinPurchase(this.processor, this.contentId, totalCoins);
        }
    }

    CoinInfoCallback(CoinPurchaseProcessor processor, String str) {
        this.processor = processor;
        this.contentId = str;
    }
}
