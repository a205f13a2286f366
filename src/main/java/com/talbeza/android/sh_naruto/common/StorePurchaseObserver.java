package com.talbeza.android.sh_naruto.common;

import android.app.Activity;

/**
 * The purchase observer of the store screens (PurchaseResultRunner tells it): "Get free coins" in the coin-shortage
 * dialog opens the free-coin page over the screen that showed the dialog.
 */
class StorePurchaseObserver implements MGPurchaseContentsManager.PurchaseObserver {
    final MGPurchaseContentsManager manager;

    StorePurchaseObserver(MGPurchaseContentsManager manager) {
        this.manager = manager;
    }

    /** Nothing more to do: the checkout reloads the balance view and the result's alert tells of the purchase. */
    @Override
    public void onPurchaseCompleted() {
    }

    @Override
    public void onFreeCoinSelected(String contentId) {
        Activity activity = manager.getTopActivity();
        if (activity != null) {
            manager.coinManager.openFreeCoinPage(activity);
        }
    }
}
