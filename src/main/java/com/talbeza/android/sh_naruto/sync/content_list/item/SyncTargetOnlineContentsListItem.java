/*
 * Refreshes the online contents list item data when the sync manager requests
 * CONTENTSLIST_CONTENTS_LIST_ITEM. sync checks isAvailable, marks the target busy through the
 * syncing flag, and passes the request to the sync tools that initialize took from the purchase
 * contents manager. The callback translates the tools' result into this interface's result codes
 * and then clears the flag. isAvailable refuses while a run is in flight, when ShelfState reports
 * it is initialized, or when the tools say they cannot sync.
 */
package com.talbeza.android.sh_naruto.sync.content_list.item;

import com.talbeza.android.sh_naruto.bookshelf.ShelfState;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.sync.SyncConfig;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.sync.SyncTargetBase;

/**
 * オンライン領域のコンテンツリストの更新を受け持つ。
 */
public class SyncTargetOnlineContentsListItem implements SyncTargetBase {
    /**
     * Read and written by sync, its callback and isAvailable, hence volatile. It is true from just
     * before the request until the callback ends.
     */
    volatile boolean syncing;
    private volatile MGPurchaseContentsManager purchaseContentsManager;
    private volatile MGPurchaseContentsManager.ContentsManagerToolsForSync contentsManagerTools;

    @Override
    public final void initialize(MGFileManager fileManager, MGPurchaseContentsManager purchaseContentsManager, MGDatabaseManager databaseManager,
                                MGAccountManager accountManager, NetworkConnection networkEnv, MGDownloadManager downloadManager,
                                MGDownloadServiceManager downloadServiceManager,
                                SyncManager syncManager, String user) {
        // contentsManagerTools is fetched once here. sync and isAvailable use it without a
        // null check, so this must run first.
        this.purchaseContentsManager = purchaseContentsManager;
        contentsManagerTools = this.purchaseContentsManager.toolsForSync;
    }

    @Override
    public final void setRequestInterface(SyncManager.SyncManagerRequestInterface requestInterface) {
        //利用しない
    }

    @Override
    public final void sync(SyncConfig.SyncType type, final SyncTargetListener listener) {
        // A refused run calls the listener at once with a null response and leaves syncing
        // unchanged.
        if(!this.isAvailable()){
            listener.onResult(Result.RESULT_NG_BAD_CONDITION, null);
            return;
        }
        // Set before the request is issued, so an isAvailable call made during the run returns
        // false.
        syncing = true;

        // The result arrives through this callback, so listener.onResult is called from here and
        // not from sync itself.
        contentsManagerTools.syncContentsListItem(new MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener() {
            @Override
            public final void onSyncResult(Result result, MGConnectionManager.MGResponse response) {
                //MGPurchaseContentsManager側の結果コードを、SyncTargetBaseの結果コードに変換
                switch(result){
                    case RESULT_OK:
                        listener.onResult(SyncTargetBase.Result.RESULT_OK, response);
                        break;
                    case RESULT_OK_NOUPDATE:
                        listener.onResult(SyncTargetBase.Result.RESULT_OK_NOUPDATE, response);
                        break;
                    case RESULT_NG_WITH_DATABASE:
                        listener.onResult(SyncTargetBase.Result.RESULT_NG_WITH_DATABASE, response);
                        break;
                    case RESULT_NG_WITH_NETWORK:
                        listener.onResult(SyncTargetBase.Result.RESULT_NG_WITH_NETWORK, response);
                        break;
                    case RESULT_NG:
                        listener.onResult(SyncTargetBase.Result.RESULT_NG, response);
                        break;
                }
                // Cleared after every result, including a value outside the five cases above,
                // which calls no listener. Once cleared, a later isAvailable can return true
                // again.
                syncing = false;
            }
        });
    }

    @Override
    public final boolean isTarget(SyncConfig.SyncType type) {
        // CONTENTSLIST_USER_DEPEND belongs to SyncTargetContentsListUserDepended.
        switch (type) {
            case CONTENTSLIST_CONTENTS_LIST_ITEM:
                return true;
            default:
                return false;
        }
    }

    @Override
    public final boolean shouldSyncNow() {
        return false;
    }

    @Override
    public final boolean isStartupTarget() {
        return false;
    }

    @Override
    public final boolean resetState() {
        // There is no state to reset.
        return false;
    }

    @Override
    public final boolean isAvailable() {
        if(syncing){
            return false;
        }
        // Returns false when ShelfState.isInitialized() is true, before the tools are asked.
        if(ShelfState.isInitialized()){
            return false;
        }

        // Reached only when no run is in flight and ShelfState is not initialized; the tools'
        // answer decides.
        return contentsManagerTools.canSyncContentsListItem();
    }

    @Override
    public final boolean isOfflineTarget() {
        return false;
    }

    @Override
    public final int getRetryInterval() {
        // No retry interval, repeat interval or delay is asked for; each of these three values is
        // 0.
        return 0;
    }

    @Override
    public final int getIntervalSeconds() {
        return 0;
    }

    @Override
    public final int getDelaySeconds() {
        return 0;
    }
}
