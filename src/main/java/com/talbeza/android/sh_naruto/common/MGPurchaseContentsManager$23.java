package com.talbeza.android.sh_naruto.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * Purchase notification handler that decides whether to restart, defer, finish or forward each
 * contents purchase result.
 */
class MGPurchaseContentsManager$23 implements MGTaskManager.ConnectionNotifyListener {
    final  MGPurchaseContentsManager manager;

    MGPurchaseContentsManager$23(MGPurchaseContentsManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public final boolean onNotify(int result, int errorCode, String contentId, MGLightContentsListItem item, List<MGTaskManager.ConnectionNotifyListener.SubContent> subContentList) {
        MGOnlineContentsListItem targetItem;
        boolean ret;
        MGPurchaseContentsManager.BuyContentsInfo buyInfo = this.manager.getBuyContentsInfo(contentId);
        if(result != 0) {
            if((buyInfo != null) && (buyInfo.notifyListener != null)) {
                return buyInfo.notifyListener.onNotify(result, errorCode, contentId, item, subContentList);
            }
            return false;
        }
        targetItem = MGContentsManager.getOnlineItem(contentId);
        // Auto renew item the subscription bonus is shown.
        if(((buyInfo != null) && (targetItem != null) && (targetItem.isAutoRenewable()) && (errorCode == 0))) {
            CoinManager coinManager = this.manager.coinManager;
            Context context = buyInfo.context;
            if((targetItem != null) && (targetItem.getContentsType() == MGOnlineContentsListItem.ContentsType.subscription) && (targetItem.isAutoRenewable())) {
                coinManager.requestCoinData(null, Integer.valueOf(50), new CoinManager$10(coinManager, context, targetItem));
            }
            else {
                Log.e("PUBLIS", "CoinManager::requestShowBuyingSubscriptionBonusDialog item is invalid");
            }
        }
        // When a pending check-order listener accepts the result, buy info is dropped and
        // notifyListener is not called.
        if(((buyInfo != null) && (!buyInfo.checkOrderDone) && (buyInfo.checkOrderListener.onCheckOrder(errorCode, MGPurchaseContentsManager.OnCheckOrderNotifyListener.CheckOrderType.PUBLIS_CHECK_ORDER, subContentList)))) {
            this.manager.removeBuyContentsInfo(contentId);
        }
        else {
            // Errors 5 and 6 restart the purchase and return true without forwarding to
            // notifyListener.
            switch(errorCode) {
                case 5:
                case 6: {
                    if(5 == errorCode) {
                        // Coin purchases with bonus settings enabled wait on a coin info request
                        // instead of starting at once.
                        if(!((targetItem == null) || (!(targetItem.isCoinPurchase())) || (buyInfo == null) || (!(buyInfo.bonusSettings.enabled)))) {
                            this.manager.coinManager.requestCoinInfo(new MGPurchaseContentsManager$23$1(this, contentId));
                            return true;
                        }
                        this.startBuyContent(contentId);
                        return true;
                    }
                    this.startBuyContent(contentId);
                    return true;
                }
                default: {
                    // A -11 keeps buy info only when retainOnCancel is set. Every other code
                    // clears it.
                    if(errorCode == -11) {
                        if((buyInfo == null) || (!(buyInfo.retainOnCancel))) {
                            this.manager.removeBuyContentsInfo(contentId);
                        }
                    }
                    else {
                        this.manager.removeBuyContentsInfo(contentId);
                    }
                    break;
                }
            }

            if((buyInfo != null) && (buyInfo.notifyListener != null)) {
                ret = buyInfo.notifyListener.onNotify(result, errorCode, contentId, item, subContentList);
            }
            else {
                ret = false;
            }

            return ret;
        }

        return true;
    }

    /**
     * A missing item or no top activity is logged, and the purchase is dropped.
     */
    final void startBuyContent(String contentId) {
        MGOnlineContentsListItem targetItem = MGContentsManager.getOnlineItem(contentId);
        if(targetItem == null) {
            Log.e("PUBLIS", "MGPurchaseContentsManager:startBuyContent item is null");
            return;
        }

        Activity activity = this.manager.getTopActivity();
        if(activity == null) {
            Log.e("PUBLIS", "MGPurchaseContentsManager:startBuyContent top activity is null");
            return;
        }

        if(targetItem.isCoinPurchase()) {
            if(this.manager.bulkContentIds == null) {
                this.requestCoinCheckout(targetItem, contentId);
            }
            else {
                this.buyAllSubContents(contentId);
            }

            return;
        }

        // The item goes to the launcher with zero retries, not pending and not cached.
        targetItem.setCached(false);
        targetItem.setPending(false);
        targetItem.setRetryCount(0);
        this.manager.purchaseLauncher.launch(activity, targetItem);
    }

    private void requestCoinCheckout(final MGOnlineContentsListItem item, final String contentId) {
        String price = item.getPrice();
        // Free items are always sent with price "0", whatever getPrice returns.
        if(item.isFree()) {
            price = "0";
        }
        MGPurchaseContentsManager.requestCoinCheckouts(this.manager, 0, item.getContentsId(), price, new MGPurchaseContentsManager$23$4(this, contentId));
    }

    /**
     * Builds parallel comma-separated id and price lists. Unknown ids are skipped in both, so
     * positions stay aligned. For example, a (free), x (unknown) and b (120) give "a,b" and
     * "0,120".
     */
    private void buyAllSubContents(final String contentId) {
        StringBuilder contentIds = new StringBuilder("");
        StringBuilder prices = new StringBuilder("");
        for(String id : this.manager.bulkContentIds) {
            MGOnlineContentsListItem it = MGContentsManager.getOnlineItem(id);
            if(it != null) {
                // A comma is added only once the id list is non-empty, so there is no leading
                // separator.
                if(!(contentIds.toString().equals(""))) {
                    contentIds.append(",");
                    prices.append(",");
                }
                contentIds.append(id);
                if(it.isFree()) {
                    prices.append("0");
                }
                else {
                    prices.append(it.getPrice());
                }
            }
        }
        MGPurchaseContentsManager.requestCoinCheckouts(this.manager, 0, contentIds.toString(), prices.toString(), new MGPurchaseContentsManager$23$5(this, contentId));
    }

    /**
     * Posts to mainHandler so the follow-up runs on that handler's thread.
     */
    static void access$8400(MGPurchaseContentsManager$23 callback, int errorCode, String contentId, List checkoutItems) {
        callback.manager.mainHandler.post(new MGPurchaseContentsManager$23$3(callback, contentId, checkoutItems, errorCode));
    }

    static void access$8500(MGPurchaseContentsManager$23 callback, String contentId, int errorCode) {
        callback.manager.mainHandler.post(new MGPurchaseContentsManager$23$2(callback, contentId, errorCode));
    }

    static void access$8600(MGPurchaseContentsManager$23 callback, String contentId, MGOnlineContentsListItem item) {
        // Buy info is read before it is cleared, so its notify listener can still be passed on.
        MGPurchaseContentsManager.BuyContentsInfo buyInfo = callback.manager.getBuyContentsInfo(contentId);
        callback.manager.removeBuyContentsInfo(contentId);
        MGPurchaseContentsManager.access$13900(-7, item, null, buyInfo == null ? null : buyInfo.notifyListener);
    }

    /**
     * Ids with no online item are skipped.
     */
    static void access$8700(List contentIds) {
        for(String id : (List<String>) contentIds) {
            MGOnlineContentsListItem it = MGContentsManager.getOnlineItem(id);
            if(it != null) {
                it.setPending(false);
                it.flushStatus();
            }
        }
    }
}
