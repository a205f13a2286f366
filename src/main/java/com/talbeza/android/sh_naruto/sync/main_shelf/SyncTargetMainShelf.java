/*
 * Runs the main-shelf sync in two stages: it first asks SyncManager for a user-dependent contents
 * list sync with an observer, then, once that sync reports SYNC_END, adds purchased contents to
 * the bookshelves on a low-priority background thread and reports a mapped result to the caller's
 * listener. isAvailable gates every run, and sync checks it first. The volatile syncDone flag is
 * shared across threads: the shelf callback sets it on an OK result, resetState clears it, and
 * shouldSyncNow and isStartupTarget read it. initialize and setRequestInterface must both be
 * called before isAvailable or sync.
 */
package com.talbeza.android.sh_naruto.sync.main_shelf;

import android.util.Log;

import com.talbeza.android.sh_naruto.bookshelf.ShelfState;
import com.talbeza.android.sh_naruto.bookshelf.ShelfUtils;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.sync.SyncConfig;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.sync.SyncNotifyData;
import com.talbeza.android.sh_naruto.sync.SyncTargetBase;

import java.util.Observable;
import java.util.Observer;

public class SyncTargetMainShelf implements SyncTargetBase {
    private MGAccountManager                accountManager;
    MGPurchaseContentsManager purchaseContentsManager;
    private NetworkConnection               networkConnection;
    SyncManager syncManager;
    MGDatabaseManager databaseManager;
    /**
     * Dereferenced in isAvailable without a null check, so it must be set through
     * setRequestInterface before any availability check or sync.
     */
    private volatile SyncManager.SyncManagerRequestInterface requestInterface;
    /**
     * Written by the shelf result callback, which can run off the caller's thread, and read by
     * shouldSyncNow and isStartupTarget; volatile makes the write visible to those readers.
     */
    volatile boolean syncDone = false;

    public SyncTargetMainShelf() {
    }

    /**
     * Only five of the nine arguments are kept; the file and download managers and the list file
     * name are not stored.
     */
    @Override
    public final void initialize(MGFileManager fileManager, MGPurchaseContentsManager purchaseContentsManager, MGDatabaseManager databaseManager, MGAccountManager accountManager, NetworkConnection networkConnection, MGDownloadManager downloadManager, MGDownloadServiceManager downloadServiceManager, SyncManager syncManager, String localContentsListFileName) {
        this.accountManager = accountManager;
        this.purchaseContentsManager = purchaseContentsManager;
        this.networkConnection = networkConnection;
        this.syncManager = syncManager;
        this.databaseManager = databaseManager;
    }

    @Override
    public final boolean isAvailable() {
        // Each check below refuses the sync on its own, but only this first one logs its reason.
        if (ShelfState.isInitialized()) {
            Log.e("PUBLIS", "SyncTargetMainShelf#checkConditionCanSync() editing book shelf");
            return false;
        }

        if (syncManager.isSyncing(SyncConfig.SyncType.CONTENT)) {
            return false;
        }

        // Refuses when an account is set, matching shouldSyncNow, which only asks for a run while
        // no account is set.
        if (accountManager.getAccount() != null) {
            return false;
        }

        if (purchaseContentsManager.isProcessing()) {
            return false;
        }

        //通信関係のチェック
        if (networkConnection.transferring) {
            return false;
        }

        if (requestInterface.isSyncPending()) {
            return false;
        }

        return true;
    }

    @Override
    public final boolean shouldSyncNow() {
        // True only while no account is set and no run has finished with an OK result;
        // resetState makes it true again.
        return (accountManager.getAccount() == null && !syncDone);
    }

    @Override
    public final boolean isStartupTarget() {
        // Uses the same condition as shouldSyncNow, so the target counts as a startup target until
        // a run ends with an OK result.
        return (accountManager.getAccount() == null && !syncDone);
    }

    @Override
    public final void setRequestInterface(SyncManager.SyncManagerRequestInterface requestInterface) {
        this.requestInterface = requestInterface;
    }

    @Override
    public final boolean resetState() {
        // Always reports success; the next shouldSyncNow call is true again if no account is set.
        syncDone = false;
        return true;
    }

    @Override
    public final void sync(SyncConfig.SyncType type, final SyncTargetListener listener) {
        // On refusal the listener is called at once on the caller's thread, with a null response.
        if (!isAvailable()) {
            listener.onResult(Result.RESULT_NG_BAD_CONDITION, null);
            return;
        }

        // The type argument is not used; the first stage is always a CONTENTSLIST_USER_DEPEND
        // sync.
        if (!syncManager.startSyncWithObserver(SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND, new Observer() {
            // Keeps a reference to this anonymous observer so that the nested update code can
            // unregister it.
            private final Observer thisObserver = this;

            @Override
            public void update(Observable observable, Object observedObject) {
                // Assumes SyncManager always notifies with a SyncNotifyData.
                final SyncNotifyData data = (SyncNotifyData) observedObject;
                if (data.state != SyncNotifyData.State.SYNC_END) {
                    //コンテンツ一覧の同期が終わるまで待つ
                    return;
                }
                //データ構築中確保されたObserverの排除
                syncManager.removeObserver(thisObserver);
                // The shelf work runs on its own thread, so update returns to the notifier without
                // waiting; data is captured as a final local.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        switch(data.result) {
                            case RESULT_OK :
                            // A contents list that reports no update still leads to adding
                            // purchased contents to the shelves.
                            case RESULT_OK_NOUPDATE :
                                //MainShelfへの自動追加処理
                                ShelfUtils.addPurchasedToBookshelves(databaseManager, new ShelfUtils.AddToBookshelvesResultListener() {
                                    @Override
                                    public final void onResult(ShelfUtils.Result result) {
                                        switch(result) {
                                            case RESULT_OK :
                                                listener.onResult(Result.RESULT_OK, null);
                                                // The listener runs before the flag flips, so a
                                                // shouldSyncNow call made inside onResult still
                                                // returns true.
                                                syncDone = true;
                                                break;
                                            case RESULT_OK_NOUPDATE :
                                                listener.onResult(Result.RESULT_OK_NOUPDATE, null);
                                                syncDone = true;
                                                break;
                                            default:
                                                // Any other shelf result leaves syncDone false, so
                                                // shouldSyncNow keeps asking for a retry.
                                                listener.onResult(Result.RESULT_NG_WITH_DATABASE, null);
                                        }
                                    }
                                });
                                break;
                            case RESULT_NG_BADCONDITION :
                                // Contents list failures pass data.response through, while shelf
                                // results always pass null.
                                listener.onResult(Result.RESULT_NG_BAD_CONDITION, data.response);
                                break;
                            case RESULT_NG_WITH_NETWORK :
                                listener.onResult(Result.RESULT_NG_WITH_NETWORK, data.response);
                                break;
                            default :
                                // Any contents list result not matched above is reported as plain
                                // RESULT_NG, with its response.
                                listener.onResult(Result.RESULT_NG, data.response);
                                break;
                        }
                    }
                });
                //優先度を下げる
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }
        })) {
            // Thrown after isAvailable has passed, so in this case the listener is never called.
            throw new IllegalStateException("SyncTargetMainShelf#doSync() SyncManager#startSyncWithObserver() returned false");
        }
    }

    @Override
    public final boolean isTarget(SyncConfig.SyncType type) {
        // Answers only for MAIN_SHELF, while the work itself runs through a
        // CONTENTSLIST_USER_DEPEND sync.
        return (type == SyncConfig.SyncType.MAIN_SHELF);
    }

    @Override
    public final int getRetryInterval() {
        return 8;
    }

    @Override
    public final boolean isOfflineTarget() {
        return false;
    }

    @Override
    public final int getIntervalSeconds() {
        // Integer.MAX_VALUE is the largest int, so this target declares no short repeat interval;
        // the start delay is zero.
        return Integer.MAX_VALUE;
    }

    @Override
    public final int getDelaySeconds() {
        return 0;
    }
}
