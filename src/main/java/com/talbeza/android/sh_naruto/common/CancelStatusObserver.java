/*
 * Waits for the status of one content item to settle and then replays a stored purchase-manager
 * action for it. The purchase manager notifies it as an Observable. It reads the saved call
 * arguments from its owning InnerCancelDownloading. It acts only on content-status notifications
 * for the owner's item whose new status is one of three not-downloading states, and it removes
 * itself as an observer before replaying, so later notifications no longer reach it.
 */
package com.talbeza.android.sh_naruto.common;

import com.talbeza.android.sh_naruto.common.ContentsListStatus.ContentsStatus;

import java.util.Observable;
import java.util.Observer;

class CancelStatusObserver implements Observer {
    final MGPurchaseContentsManager purchaseManager;
    final InnerCancelDownloading owner;

    CancelStatusObserver(final InnerCancelDownloading owner, final MGPurchaseContentsManager purchaseManager) {
        this.owner = owner;
        this.purchaseManager = purchaseManager;
    }

    @Override
    public void update(final Observable o, final Object o2) {
        // Locks the owner's manager so the cancel check, the observer removal and executeAction
        // form one step against other code holding the same monitor.
        synchronized (this.owner.purchaseManager) {
            if (this.owner.cancelled) {
                return;
            }
            final ObserverNotificationInfo observerNotificationInfo = (ObserverNotificationInfo)o2;
            if (observerNotificationInfo.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER) {
                return;
            }
            if (!observerNotificationInfo.contentsStatusInfo.contentsId.equals(this.owner.item.contentId)) {
                return;
            }
            if (observerNotificationInfo.contentsStatusInfo.status != ContentsStatus.NOPURCHASED_NODOWNLOADED && observerNotificationInfo.contentsStatusInfo.status != ContentsStatus.PURCHASED_AND_NODOWNLOADED && observerNotificationInfo.contentsStatusInfo.status != ContentsStatus.PURCHASED_AND_DOWNLOADED) {
                return;
            }
            this.owner.purchaseManager.deleteObserver(this.owner.statusObserver);
            final MGOnlineContentsListItem onlineItem = MGContentsManager.getOnlineItem(this.owner.item.contentId);
            // The observer is already removed at this point, so an item missing from the online
            // list ends the wait without running the action.
            if (onlineItem == null) {
                return;
            }
            this.owner.purchaseManager.executeAction(this.owner.actionType, this.owner.context, onlineItem, this.owner.flagBeforeListener, this.owner.listener, this.owner.firstFlagAfterListener, this.owner.secondFlagAfterListener, this.owner.thirdFlagAfterListener, this.owner.process);
        }
    }
}
