/*
 * Gives the purchase manager's sync layer its checks and entry points for two kinds of sync. One
 * refreshes user-dependent purchase data from the server; the other restarts the contents list
 * sync task. Both checks refuse while contentsSyncTask is running or the manager reports an update
 * in progress, and they read that flag under the contents read lock and syncLock. syncUserDepended
 * takes the write lock and syncLock, posts a refresh to the manager's handler, then fetches the
 * user's contents outside the locks and passes the result to UserDataCallback.
 * resetPurchasedContents runs PurchasedContentsWriter through the manager's contents list
 * operation.
 */
package com.talbeza.android.sh_naruto.common;

import com.talbeza.android.sh_naruto.common.connect.UserContentsListConnect;
import com.talbeza.android.sh_naruto.common.util.UserContentsJsonTools;

import java.util.Map;

class ContentsManagerSyncTools implements MGPurchaseContentsManager.ContentsManagerToolsForSync {
    final MGPurchaseContentsManager manager;

    ContentsManagerSyncTools(MGPurchaseContentsManager purchaseContentsManager) { this.manager = purchaseContentsManager; }

    @Override
    public final boolean canSyncUserDepended() {
        // Checked before taking any lock, so a running task refuses without waiting.
        if (this.manager.contentsSyncTask.running) {
            return false;
        }
        // The update flag is read under the shared read lock and syncLock, the same pair writers
        // use around it.
        MGContentsManager.contentsReadLock.lock();
        try {
            synchronized (this.manager.syncLock) {
                if (this.manager.isUpdatingContents()) {
                    return false;
                }
            }
        } finally {
            MGContentsManager.contentsReadLock.unlock();
        }
        return true;
    }

    @Override
    public final boolean syncUserDepended(MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener contentsManagerContentsSyncResultListener) {
        // The check and the posting of the refresh happen under this write lock and syncLock, so
        // they form one step for other code that takes these locks.
        MGContentsManager.contentsWriteLock.lock();
        boolean started;
        try {
            synchronized (this.manager.syncLock) {
                boolean canSync = canSyncUserDepended();
                started = false;
                if (!canSync) {
                    // On refusal the listener hears RESULT_NG at once and no fetch is made.
                    contentsManagerContentsSyncResultListener.onSyncResult(MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_NG, null);
                    return false;
                }
                // started records whether this call posted the refresh, and UserDataCallback
                // receives it.
                if (!this.manager.isUpdatingContents()) {
                    MGPurchaseContentsManager.prepareSync();
                    this.manager.handler.post(new SyncRefreshRunnable(this));
                    started = true;
                }
            }
        } finally {
            MGContentsManager.contentsWriteLock.unlock();
        }
        // The network fetch starts after both locks are released, and true is returned once it is
        // started, not when it ends.
        new UserContentsListConnect(this.manager.accountManager, this.manager.databaseManager, this.manager.getUserId()).fetchUserContents(new UserDataCallback(this, started, contentsManagerContentsSyncResultListener));
        return true;
    }

    @Override
    public final boolean canSyncContentsListItem() {
        if (this.manager.contentsSyncTask.running) {
            return false;
        }
        MGContentsManager.contentsReadLock.lock();
        try {
            synchronized (this.manager.syncLock) {
                if (this.manager.isUpdatingContents()) {
                    return false;
                }
            }
        } finally {
            MGContentsManager.contentsReadLock.unlock();
        }
        return true;
    }

    @Override
    public final boolean syncContentsListItem(MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener contentsManagerContentsSyncResultListener) {
        // The listener is stored on the manager before the task starts so the task's result can
        // reach it; a later call replaces an earlier listener.
        this.manager.syncResultListener = contentsManagerContentsSyncResultListener;
        this.manager.contentsSyncTask.start(true);
        return true;
    }

    /**
     * Returns whatever runContentsListOperation returns for the writer; the writer itself counts
     * the reset items.
     */
    static int resetPurchasedContents(ContentsManagerSyncTools syncTools, Map<String, UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem> dependedItems, boolean collectResetItems, Map<String, MGOnlineContentsListItem> resetItems) {
        return MGPurchaseContentsManager.runContentsListOperation(new PurchasedContentsWriter(syncTools, dependedItems, collectResetItems, resetItems));
    }
}
