package com.talbeza.android.sh_naruto;

import com.talbeza.android.sh_naruto.bookshelf.ShelfUtils;
import com.talbeza.android.sh_naruto.common.ContentsListStatus;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;
import com.talbeza.android.sh_naruto.sync.SyncConfig;

import java.util.Observable;
import java.util.Observer;

/**
 * Puts contents on the bookshelf as download, status-change and contents-list notifications
 * arrive.
 */
class PBApplication$PBApplicationForStandard$3 implements Observer {

    final PBApplication.PBApplicationForStandard this$1;

    PBApplication$PBApplicationForStandard$3(PBApplication.PBApplicationForStandard application) {
        this.this$1 = application;
    }

    @Override
    public void update(Observable observable, Object object) {
        // An argument that is not an ObserverNotificationInfo throws ClassCastException, and a
        // null argument fails on the next line.
        ObserverNotificationInfo info = (ObserverNotificationInfo) object;
        if (info.observerType == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
            ObserverNotificationInfo.DownloadingInfo download = info.downloadingInfo;
            if (download != null) {
                String contentsId = download.contentsId;
                // Only DOWNLOADED acts, and then only when pageCount is zero; FINISH_FILE and
                // every other type return without touching the shelf.
                switch (download.notifyType) {
                    case DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE:
                    default:
                        return;
                    case DOWNLOADINGINFO_DOWNLOADED:
                        if (download.pageCount == 0) {
                            ShelfUtils.addToBookshelf(contentsId, this.this$1.databaseManager);
                        }
                        break;
                }
            }
            return;
        }
        if (info.observerType == ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER) {
            // Only these two statuses shelve the contents; all others return.
            if (info.contentsStatusInfo.status != ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING
                    && info.contentsStatusInfo.status != ContentsListStatus.ContentsStatus.PURCHASED_AND_DOWNLOADED) {
                return;
            }
            ShelfUtils.addToBookshelf(info.contentsStatusInfo.contentsId, this.this$1.databaseManager);
            return;
        }
        if (info.observerType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
            // Skip while a content or main-shelf sync runs, or when the list request did not
            // succeed.
            if (this.this$1.syncManager.isSyncing(SyncConfig.SyncType.CONTENT) ||
                    this.this$1.syncManager.isSyncing(SyncConfig.SyncType.MAIN_SHELF)
                    || !info.contentsListReceivedInfo.succeeded) {
                return;
            }
            int resultCode = info.contentsListReceivedInfo.resultCode;
            // Only result codes 0 and 7 continue to shelving.
            if (resultCode != 0 && resultCode != 7) {
                return;
            }
            MGPurchaseContentsManager manager = this.this$1.purchaseContentsManager;
            ShelfUtils.addPurchasedToBookshelves(this.this$1.databaseManager, null);
        }
    }
}
