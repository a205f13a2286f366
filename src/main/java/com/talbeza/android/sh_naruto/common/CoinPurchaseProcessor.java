package com.talbeza.android.sh_naruto.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives one coin purchase: the balance check (CoinInfoCallback), the confirm dialog
 * (PurchaseDialogRunner), the coin checkout and the result (PurchaseResultRunner), all on the
 * manager's main handler.
 */
class CoinPurchaseProcessor {
    final MGPurchaseContentsManager manager;

    CoinPurchaseProcessor(MGPurchaseContentsManager manager) {
        this.manager = manager;
    }

    /** Asks the server for the balance; CoinInfoCallback goes on from there. */
    final void requestPurchase(String contentId) {
        manager.coinManager.updateCoinInfo(new CoinInfoCallback(this, contentId));
    }

    /** The balance is enough: the confirm dialog is shown. */
    static void startCoinPurchase(CoinPurchaseProcessor processor, String contentId, int ownCoins) {
        processor.manager.mainHandler.post(new PurchaseDialogRunner(processor, contentId, ownCoins));
    }

    /** The user confirmed: the coin checkout runs and its answer becomes the purchase result. */
    final void startBuyContent(final String contentId) {
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
        if (item == null) {
            notifyPurchaseResult(this, -1, contentId, null);
            return;
        }
        String ids = contentId;
        String price = item.isFree() ? "0" : item.getPrice();
        if (manager.bulkContentIds != null) {
            // Parallel comma-separated id and price lists. Unknown ids are skipped in both, so
            // positions stay aligned: a (free), x (unknown) and b (120) give "a,b" and "0,120".
            StringBuilder contentIds = new StringBuilder();
            StringBuilder prices = new StringBuilder();
            for (String id : manager.bulkContentIds) {
                MGOnlineContentsListItem it = MGContentsManager.getOnlineItem(id);
                if (it != null) {
                    if (contentIds.length() != 0) {
                        contentIds.append(",");
                        prices.append(",");
                    }
                    contentIds.append(id);
                    prices.append(it.isFree() ? "0" : it.getPrice());
                }
            }
            ids = contentIds.toString();
            price = prices.toString();
        }
        MGPurchaseContentsManager.requestCoinCheckouts(manager, 0, ids, price, new MGPurchaseContentsManager.ConnectCoinCheckoutsListener() {
            @Override
            public void onCoinCheckoutResult(MGConnectionManager.MGResponse response, final List<MGLightContentsListItem> checkoutItems) {
                final int errorCode = MGConnectionManager.mapErrorStringToCode(response.errorCode);
                if (errorCode == -28) {
                    // Too few coins (a set, which has no balance check before): the coin-shortage dialog shows the
                    // balance read here.
                    manager.coinManager.requestCoinData(null, 0, new CoinManager.GetCoinInfoListener() {
                        @Override
                        public void onGetCoinInfo(CoinManager.CoinManagerResponse coinResponse, CoinInfo coinInfo) {
                            notifyPurchaseResult(CoinPurchaseProcessor.this, errorCode, contentId, checkoutItems);
                        }
                    });
                } else {
                    notifyPurchaseResult(CoinPurchaseProcessor.this, errorCode, contentId, checkoutItems);
                }
                if (manager.coinInfoView != null) {
                    manager.coinInfoView.loadCoinInfo(true);
                }
            }
        });
    }

    /** The user declined: the purchase ends as cancelled (-11). */
    static void proceedWithPurchase(CoinPurchaseProcessor processor, String contentId, MGOnlineContentsListItem item) {
        List<MGLightContentsListItem> items = new ArrayList<MGLightContentsListItem>();
        items.add(new MGLightContentsListItem(item));
        notifyPurchaseResult(processor, -11, contentId, items);
    }

    static void notifyPurchaseResult(CoinPurchaseProcessor processor, int resultCode, String contentId, List<MGLightContentsListItem> items) {
        processor.manager.mainHandler.post(new PurchaseResultRunner(processor, contentId, items, resultCode));
    }

    /** The items of a bulk purchase leave the pending state; unknown ids are skipped. */
    static void clearPendingList(List<String> contentIds) {
        if (contentIds == null) {
            return;
        }
        for (String id : contentIds) {
            MGOnlineContentsListItem it = MGContentsManager.getOnlineItem(id);
            if (it != null) {
                it.setQueued(false);
                it.flushStatus();
            }
        }
    }
}
