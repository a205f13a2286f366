/*
 * Holds the arguments of a deferred executeAction call for one item, together with the
 * CancelStatusObserver that replays it. Callers register the observer with the manager through
 * registerObserver. When the item reaches a settled status, the observer removes itself and runs
 * the action, unless cancel has set the flag first. cancel only sets the flag and does not remove
 * the observer; unregisterObserver does that.
 */
package com.talbeza.android.sh_naruto.common;

import android.content.Context;

import java.util.Observer;

class InnerCancelDownloading {
    /**
     * Written by cancel without a lock and read by the observer inside its synchronized block, so
     * volatile makes the write visible to the notifying thread.
     */
    volatile boolean cancelled;
    final MGPurchaseContentsManager.ACTION_TYPE actionType;
    final Context context;
    final boolean flagBeforeListener;
    final MGTaskManager.ConnectionNotifyListener listener;
    final boolean firstFlagAfterListener;
    final boolean secondFlagAfterListener;
    final boolean thirdFlagAfterListener;
    final MGPurchaseContentsManager.PurchaseProcess process;
    final MGOnlineContentsListItem item;
    final Observer statusObserver;
    final MGPurchaseContentsManager purchaseManager;

    InnerCancelDownloading(final MGPurchaseContentsManager purchaseManager, final MGOnlineContentsListItem item, final MGPurchaseContentsManager.ACTION_TYPE actionType, final Context context, final boolean flagBeforeListener, final MGTaskManager.ConnectionNotifyListener listener, final boolean firstFlagAfterListener, final boolean secondFlagAfterListener, final boolean thirdFlagAfterListener, final MGPurchaseContentsManager.PurchaseProcess process) {
        this.purchaseManager = purchaseManager;
        this.item = item;
        this.actionType = actionType;
        this.context = context;
        this.flagBeforeListener = flagBeforeListener;
        this.listener = listener;
        this.firstFlagAfterListener = firstFlagAfterListener;
        this.secondFlagAfterListener = secondFlagAfterListener;
        this.thirdFlagAfterListener = thirdFlagAfterListener;
        this.process = process;
        this.cancelled = false;
        this.cancelled = false;
        // Created with a reference to this holder, but not registered until registerObserver.
        this.statusObserver = new CancelStatusObserver(this, purchaseManager);
    }

    static void unregisterObserver(final InnerCancelDownloading downloading) {
        downloading.purchaseManager.deleteObserver(downloading.statusObserver);
    }

    static void registerObserver(final InnerCancelDownloading downloading) {
        downloading.purchaseManager.addObserver(downloading.statusObserver);
    }

    static void cancel(final InnerCancelDownloading downloading) {
        downloading.cancelled = true;
    }
}
