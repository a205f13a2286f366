package com.talbeza.android.sh_naruto;

import com.talbeza.android.sh_naruto.bookshelf.ShelfUtils;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.sync.SyncConfig;
import com.talbeza.android.sh_naruto.sync.SyncNotifyData;

import java.util.Observable;
import java.util.Observer;

/**
 * Shelves purchased contents after a sync notification reports an OK result.
 */
class PBApplication$PBApplicationForStandard$4 implements Observer {

    final PBApplication.PBApplicationForStandard this$1;

    PBApplication$PBApplicationForStandard$4(
            PBApplication.PBApplicationForStandard application) {
        this.this$1 = application;
    }

    @Override
    public void update(Observable observable, Object object) {
        // A non-SyncNotifyData argument throws ClassCastException.
        SyncNotifyData data = (SyncNotifyData) object;
        // Nothing happens while either sync type runs or the purchase manager is processing.
        if (!this.this$1.syncManager.isSyncing(SyncConfig.SyncType.CONTENT)) {
            if (this.this$1.syncManager.isSyncing(SyncConfig.SyncType.MAIN_SHELF)) {
                return;
            }
            if (this.this$1.purchaseContentsManager.isProcessing()) {
                return;
            }
            // Start events and non-OK results are skipped.
            if (data.state == SyncNotifyData.State.SYNC_START) {
                return;
            }
            if (data.result != SyncNotifyData.Result.RESULT_OK) {
                return;
            }
            MGPurchaseContentsManager manager = this.this$1.purchaseContentsManager;
            ShelfUtils.addPurchasedToBookshelves(this.this$1.databaseManager, null);
        }
    }
}
