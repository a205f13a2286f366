/*
 * Keeps the price button of a viewer menu in step with the online contents list for one contents
 * id. When a complete contents-list-received notice arrives, it unregisters itself and then,
 * unless the activity is finishing, shows the button and labels it with the coin or the normal
 * price format. Other notice types and incomplete lists are ignored, so it stays registered until
 * a complete list arrives.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.view.View;

import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;

import java.util.Observable;
import java.util.Observer;

/**
 * Observer for updating priceButton
 */
class PriceLabelObserver implements Observer {
    final ViewMenu menu;
    final String contentsId;
    PriceLabelObserver(ViewMenu parent, String contentsId) {
        menu = parent;
        this.contentsId = contentsId;
    }
    @Override
    public void update(Observable observable,Object data) {
        ObserverNotificationInfo notifyInfo = (ObserverNotificationInfo) data;
        if (notifyInfo.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) return;
        if (notifyInfo.contentsListReceivedInfo.complete) {
            // Removal comes before the finishing check, so the observer is dropped even while the
            // activity is closing.
            menu.activity.contentsManager.deleteObserver(this);
            // アクティビティ終了中は何もしない
            if (menu.activity.isFinishing()) return;
            // view状態を表示へ
            menu.priceButton.setVisibility(View.VISIBLE);
            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
            if (item != null) {
                if (item.isCoinPurchase()) {
                    menu.updateCoinPriceLabel(item);
                } else {
                    menu.updatePriceLabel(item);
                }
            }
        }
    }
}
