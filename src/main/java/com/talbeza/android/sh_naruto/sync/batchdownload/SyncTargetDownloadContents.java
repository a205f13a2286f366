/*
 * Starts downloads of the downloadable books on the main bookshelf when the sync manager runs
 * DOWNLOAD_CONTENT_ALL, the only type isTarget accepts. initialize and setRequestInterface store
 * the managers and the request interface. sync then reloads and sorts the shelf, walks its book
 * ids in that order, and hands each downloadable online item to StoreUtils.startDownload, checking
 * for cancellation before each one. While the loop runs, an observer on the download service
 * manager asks for another DOWNLOAD_CONTENT_ALL run whenever a download notice reports a page
 * count of zero.
 */
package com.talbeza.android.sh_naruto.sync.batchdownload;

import com.talbeza.android.sh_naruto.bookshelf.Bookshelf;
import com.talbeza.android.sh_naruto.bookshelf.BookshelfBatchDownload;
import com.talbeza.android.sh_naruto.bookshelf.BookshelfDB;
import com.talbeza.android.sh_naruto.common.DownloadPlan;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;
import com.talbeza.android.sh_naruto.store.StoreUtils;
import com.talbeza.android.sh_naruto.sync.SyncConfig;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.sync.SyncTargetBase;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 各コンテンツ本体をダウンロードする処理を受け持つ。
 */
public class SyncTargetDownloadContents implements SyncTargetBase {
    /**
     * Set by initialize and setRequestInterface. Both must run before sync or
     * isAvailable, which read them without null checks.
     */
    private MGDownloadServiceManager downloadServiceManager;
    private SyncManager.SyncManagerRequestInterface syncManagerRequest;
    private MGPurchaseContentsManager purchaseContentsManager;
    private MGDatabaseManager databaseManager;
    private MGFileManager fileManager;
    /**
     * Used by the observer in sync to request a new run, and handed to the batch downloader.
     */
    private SyncManager syncManager;

    @Override
    public final void initialize(MGFileManager fileManager, MGPurchaseContentsManager purchaseContentsManager, MGDatabaseManager databaseManager,
                                MGAccountManager accountManager, NetworkConnection networkEnv, MGDownloadManager downloadManager,
                                MGDownloadServiceManager downloadServiceManager,
                                SyncManager syncManager, String user) {
        this.databaseManager = databaseManager;
        this.purchaseContentsManager = purchaseContentsManager;
        this.fileManager = fileManager;
        this.downloadServiceManager = downloadServiceManager;
        this.syncManager = syncManager;
    }

    @Override
    public final void setRequestInterface(SyncManager.SyncManagerRequestInterface requester) {
        this.syncManagerRequest = requester;
    }

    @Override
    public final void sync(final SyncConfig.SyncType type, final SyncTargetListener listener) {
        // A DOWNLOADED or DOWNLOAD_FINISH_FILE notice whose pageCount is 0 requests a
        // DOWNLOAD_CONTENT_ALL sync, which isTarget in this class matches. Other observer types,
        // other notify types and arguments that are not ObserverNotificationInfo are ignored.
        Observer o = new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                if(o instanceof ObserverNotificationInfo) {
                    ObserverNotificationInfo info = (ObserverNotificationInfo) o;
                    if (info.observerType == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
                        if (info.observerType == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER
                                    && (info.downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED
                                || info.downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE)) {

                            if (info.downloadingInfo.pageCount == 0) {
                                syncManager.startSync(SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL, false);
                            }
                        }

                    }
                }
            }
        };
        downloadServiceManager.addObserver(o);

        // The getInstance results are discarded. The shelf is reloaded, the caches are refreshed
        // and the books are sorted before getBookIds, so the ids come back in the sorted shelf
        // order that downloads are started in.
        BookshelfDB.getInstance();
        Bookshelf bookshelf = BookshelfDB.getMainShelf();
        bookshelf.reload(false);
        BookshelfDB.getInstance();
        BookshelfDB.reloadCaches();
        bookshelf.sortBooks();
        List<String> items = bookshelf.getBookIds();

        // Serves only as a holder: its context and manager fields are read back and passed to each
        // startDownload call.
        BookshelfBatchDownload batchDownloader = new BookshelfBatchDownload(
            purchaseContentsManager,
            databaseManager,
            fileManager,
            this.syncManager, syncManagerRequest.getContext()
        );
        // Asks the request interface about the sync type passed to sync, so only a cancel request
        // for that type stops the loop.
        MGTaskManager.Cancellable cancellable = new MGTaskManager.Cancellable() {
            @Override
            public final boolean checkCancelled() {
                //停止がリクエストされたかどうかを調べる。
                return syncManagerRequest.isTaskCancelled(type);
            }
        };
        int count = 0;
        for (String contentId : items) {
            if (cancellable.checkCancelled()) {
                break;
            }
            // count includes every id reached, even ones skipped below. With 40 ids and no cancel,
            // gc is requested at counts 15 and 30, twice in all.
            count++;
            //15件ごとにGCを促す
            if (count % 15 == 0) {
                System.gc();
            }
            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
            // Ids with no online item, or items isDownloadable rejects, are skipped without
            // error.
            if (item != null && BookshelfBatchDownload.isDownloadable(item)) {
                // The paged flag in the DownloadPlan comes from isPagedContents for this id, while
                // every other literal argument is the same for each item.
                StoreUtils.startDownload(batchDownloader.context, item, batchDownloader.purchaseContentsManager,
                        batchDownloader.databaseManager, batchDownloader.syncManager, null,
                        new DownloadPlan(MGContentsManager.isPagedContents(contentId), true, false), false, false,
                        batchDownloader.fileManager, null, true, false, MGPurchaseContentsManager.PurchaseProcess.NONE);
            }
        }
        // Removed after the loop, so notices that arrive after sync returns no longer request
        // runs. A cancelled loop also reaches here and still reports RESULT_OK.
        downloadServiceManager.deleteObserver(o);
        listener.onResult(Result.RESULT_OK, null);
    }

    @Override
    public final boolean isTarget(SyncConfig.SyncType type) {
        if (type == SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean shouldSyncNow() {
        return false;
    }

    @Override
    public final boolean isStartupTarget() {
        return false;
    }

    /**
     * Reports true. The only per-run object, the observer, is removed by sync itself.
     */
    @Override
    public final boolean resetState() {
        return true;
    }

    @Override
    public final boolean isAvailable() {
        // Depends only on the request interface not being suspended; the shelf and the network are
        // not consulted.
        return !syncManagerRequest.isSuspended();
    }

    @Override
    public final boolean isOfflineTarget() {
        return false;
    }

    /**
     * No retry interval, repeat interval or delay is asked for; each of these three values is 0.
     */
    @Override
    public final int getRetryInterval() {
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
