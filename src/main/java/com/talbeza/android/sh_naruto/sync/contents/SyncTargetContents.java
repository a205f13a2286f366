/*
 * Presents the content sync as a single SyncTargetBase target. sync first checks a set of
 * conditions, then asks the SyncManager to sync the contents-list items and observes that sync.
 * Only when it ends OK or OK_NOUPDATE does it run the shelf sync and then the contents-info sync
 * on a new thread. initialize must come first: it stores the managers in volatile fields and
 * clears the two child syncs, which getBookShelfSync and getContentsInfoSync build lazily from
 * those stored managers. notifyResult folds each child Result into a SyncTargetBase result, and
 * the shared cancellable lets a CONTENT cancel request reach the contents-info sync.
 */
package com.talbeza.android.sh_naruto.sync.contents;

import android.util.Log;

import com.talbeza.android.sh_naruto.bookshelf.ShelfState;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.sync.SyncConfig;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.sync.SyncNotifyData;
import com.talbeza.android.sh_naruto.sync.SyncTargetBase;
import com.talbeza.android.sh_naruto.sync.contents.bookshelf.BookShelfSync;
import com.talbeza.android.sh_naruto.sync.contents.contentsinfo.ContentsInfoSync;
import com.talbeza.android.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * コンテンツデータ(本棚/所有コンテンツ)の同期を管理する。
 * SyncTargetとしては1つに見えるようにする。
 */
public class SyncTargetContents implements SyncTargetBase {

    /**
     * Callback through which a child sync reports one finished push or pull; its Result values are
     * translated for the SyncManager by notifyResult.
     */
    public interface SyncListener {
        /**
         * 同期結果。
         */
        enum Result {

            /**
             * 問題なく同期が完了した。
             */
            RESULT_OK,

            /**
             * 問題なく同期が完了した。更新はなかった。
             */
            RESULT_OK_NOUPDATE,
            /**
             * 同期に失敗した。
             */
            RESULT_NG,

            /**
             * 通信に関して同期に失敗した。
             */
            RESULT_NG_WITH_NETWORK,
            /**
             * データベースの更新に失敗した。
             */
            RESULT_NG_WITH_APPLY_DATABASE,
            /**
             * データベースの読込に失敗した。
             */
            RESULT_NG_WITH_READ_DATABASE,
        }

        /**
         * 同期処理が完了したことを通知する。
         *
         * @param result 同期処理の結果
         * @param response サーバレスポンス
         */
        void onSyncComplete(Result result, MGConnectionManager.MGResponse response);
    }

    /**
     * One part of the content sync (shelves, reading data): sync pushes the local state and then
     * pulls the server's, pullRemote only pulls.
     */
    public interface SyncTargetContentsChild {
        /**
         * The callers here pass the device ID in the userId slot, followed by a fixed app ID and
         * app version string.
         */
        void initialize(MGPurchaseContentsManager purchaseManager, MGDatabaseManager databaseManager,
                        MGAccountManager accountManager, String userId, String appId, String appVersion);
        void sync(SyncListener listener);
        void pullRemote(SyncListener listener);
    }

    /**
     * Volatile so that references set in initialize and setRequestInterface are visible to
     * whichever thread later runs the checks, the observer callback or the cancellable.
     */
    private volatile MGFileManager fileManager;
    private volatile MGPurchaseContentsManager purchaseContentsManager;
    private volatile MGDatabaseManager databaseManager;
    private volatile BookShelfSync bookShelfSync;
    private volatile ContentsInfoSync contentsInfoSync;
    private volatile MGDownloadManager downloadManager;
    private volatile MGDownloadServiceManager downloadServiceManager;
    private volatile MGAccountManager accountManager;
    private volatile NetworkConnection networkConnection;
    private volatile SyncManager syncManager;
    private volatile String deviceId;

    /**
     * Read by both the cancellable and checkConditionCanSync; it stays null until
     * setRequestInterface runs.
     */
    private volatile SyncManager.SyncManagerRequestInterface requestInterface;

    @Override
    public boolean isTarget(SyncConfig.SyncType syncType) {
        // Only CONTENT is handled here; the contents-list sync that this target waits on runs
        // under its own type.
        return syncType == SyncConfig.SyncType.CONTENT;
    }

    @Override
    public void sync(final SyncConfig.SyncType syncType, final SyncTargetListener callback) {
        // When any condition fails, the callback gets RESULT_NG_BAD_CONDITION at once on the
        // caller's thread, and no observer is registered.
        boolean canSync = checkConditionCanSync();
        if (!canSync) {
            callback.onResult(SyncTargetBase.Result.RESULT_NG_BAD_CONDITION, null);
            return;
        }
        // 所有コンテンツ一覧の同期終了を待って結果を返却する
        syncManager.startSyncWithObserver(SyncConfig.SyncType.CONTENTSLIST_CONTENTS_LIST_ITEM, new Observer() {
            @Override
            public void update(final Observable observable, final Object data) {
                SyncNotifyData n = (SyncNotifyData) data;

                // The observer sees every notification for the list type, so intermediate states
                // are ignored and only SYNC_END moves on.
                if (n.state != SyncNotifyData.State.SYNC_END) {
                    return;
                }

                // 同期終了後はもう必要ないため自身のobserverを即削除する
                syncManager.removeObserverForType(this, SyncConfig.SyncType.CONTENTSLIST_CONTENTS_LIST_ITEM);
                // Two-step mapping. Any result other than OK or OK_NOUPDATE becomes RESULT_NG
                // here, and notifyResult then reports it as RESULT_NG_WITH_NETWORK. After a good
                // list sync the shelves and the reading data are pushed and pulled.
                switch (n.result) {
                    case RESULT_OK:
                    case RESULT_OK_NOUPDATE:
                        // Observers are called on the main thread; the pushes and pulls run on their own.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                syncChildren(callback);
                            }
                        }).start();
                        break;
                    default:
                        notifyResult(SyncListener.Result.RESULT_NG, callback, n.response);
                        break;
                }
            }
        });
    }

    /**
     * Syncs the shelves, then the reading data (bookmarks and positions). The first failure is
     * reported; otherwise OK when either part changed something.
     */
    private void syncChildren(final SyncTargetListener callback) {
        getBookShelfSync().sync(new SyncListener() {
            @Override
            public void onSyncComplete(final Result shelfResult, MGConnectionManager.MGResponse response) {
                // A failed shelf sync is reported as is and ContentsInfoSync is never started, so
                // only one failure reaches the callback.
                if (shelfResult != Result.RESULT_OK && shelfResult != Result.RESULT_OK_NOUPDATE) {
                    notifyResult(shelfResult, callback, response);
                    return;
                }
                getContentsInfoSync().sync(new SyncListener() {
                    @Override
                    public void onSyncComplete(Result result, MGConnectionManager.MGResponse response) {
                        // Worked cases: shelf OK and info NOUPDATE give OK; shelf NOUPDATE and
                        // info NOUPDATE give NOUPDATE; shelf NOUPDATE and info OK give OK. An info
                        // failure such as RESULT_NG_WITH_READ_DATABASE is passed on and becomes
                        // RESULT_NG_WITH_DATABASE.
                        notifyResult(result == Result.RESULT_OK_NOUPDATE ? shelfResult : result, callback, response);
                    }
                });
            }
        });
    }

    /**
     * Must run before isAvailable, sync, getIntervalSeconds or resetState. Those dereference these
     * managers without null checks, and the lazy child syncs are initialised with whatever is set
     * at first use.
     */
    @Override
    public void initialize(MGFileManager fm, MGPurchaseContentsManager pm, MGDatabaseManager dbm, MGAccountManager am, NetworkConnection nc, MGDownloadManager dlm, MGDownloadServiceManager dlsm, SyncManager sm, String did) {
        purchaseContentsManager = pm;
        databaseManager = dbm;
        accountManager = am;
        downloadManager = dlm;
        downloadServiceManager = dlsm;
        fileManager = fm;
        networkConnection = nc;

        syncManager = sm;
        deviceId = did;
        // The child syncs are made again on first use, with these managers: the targets are
        // static and outlive an earlier set of managers.
        bookShelfSync = null;
        contentsInfoSync = null;
    }

    @Override
    public void setRequestInterface(SyncManager.SyncManagerRequestInterface ri) {
        requestInterface = ri;
    }

    @Override
    public boolean isStartupTarget() {
        // Startup and periodic runs are wanted only while an account is registered; like
        // shouldSyncNow, this dereferences accountManager, so initialize must have run.
        return accountManager.getAccount() != null;
    }

    @Override
    public boolean shouldSyncNow() {
        return accountManager.getAccount() != null;
    }

    /**
     * Creates the BookShelfSync on first call, so initialize must already have run.
     */
    @Override
    public int getIntervalSeconds() {
        // The interval comes from the shelf sync alone; the contents-info sync is neither built
        // nor consulted here.
        getBookShelfSync();
        return bookShelfSync.getSyncInterval();
    }

    @Override
    public boolean isAvailable() {
        return checkConditionCanSync();
    }

    private boolean checkConditionCanSync() {
        if (ShelfState.isInitialized()) {
            // 本棚編集実行中の場合は同期しない。
            Log.e("PUBLIS", "SyncTargetContents#checkConditionCanSync() editing book shelf");
            return false;
        }
        // Each of these running sync types blocks this one, and the first failing check returns
        // false. CONTENTSLIST_CONTENTS_LIST_ITEM is the type that sync starts itself, so a second
        // content sync cannot begin while the first still waits on its list.
        if (syncManager.isSyncing(SyncConfig.SyncType.MAIN_SHELF)) {
            // メインシェルフ同期中は同期しない
            return false;
        }
        if (syncManager.isSyncing(SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL)) {
            // 全コンテンツのダウンロード中は同期しない。
            return false;
        }
        if (syncManager.isSyncing(SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND)) {
            // ユーザ依存のコンテンツ一覧の同期中は同期しない。
            return false;
        }
        if (syncManager.isSyncing(SyncConfig.SyncType.CONTENTSLIST_CONTENTS_LIST_ITEM)) {
            // 同期中の場合は同期しない。
            return false;
        }

        if (accountManager.getAccount() == null) {
            // アカウント未登録の場合は同期しない。
            Log.e("PUBLIS", "SyncTargetContents#checkConditionCanSync() not set account");
            return false;
        }

        if (purchaseContentsManager.isUpdatingContents()) {
            // 二重で同期処理が走るのを抑制
            return false;
        }

        if (networkConnection.isOffline) {
            // オフラインの場合は同期しない。
            return false;
        }
        // requestInterface is dereferenced here without a null check, so setRequestInterface must
        // have been called before isAvailable or sync.
        if (requestInterface.isShelfEditing()) {
            // 本棚編集中の場合は同期しない。
            return false;
        }
        return true;
    }

    @Override
    public int getRetryInterval() {
        // A fixed retry interval, independent of the sync interval the server sends in the shelf
        // JSON.
        return 8;
    }

    @Override
    public boolean resetState() {
        // Both getters run first so that both children exist and their databaseManager fields can
        // be written, even if no sync has happened yet.
        getBookShelfSync();
        getContentsInfoSync();
        BookShelfSync bs = bookShelfSync;
        // 最終同期日時と同期間隔を初期値に戻す
        SimpleDateFormat format = DateUtils.getIsoDateFormat();
        // The last sync date goes back to time 0 in the ISO format, and the interval goes back to
        // 600, the same value serializeShelfJson always sends.
        bs.databaseManager.putStringPreference("BOOK_SHELF_LAST_SYNC_DATE", format.format(new Date(0L)));
        bs.databaseManager.putStringPreference("BOOK_SHELF_SYNC_INTERVAL", Integer.toString(600));
        // The contents-info sync has only its last sync date reset; no interval key is written for
        // it here.
        contentsInfoSync.databaseManager.putStringPreference("CONTENTS_INFO_LAST_SYNC_DATE",
                DateUtils.getIsoDateFormat().format(new Date(0L)));
        return true;
    }

    @Override
    public int getDelaySeconds() {
        return 60000;
    }

    /**
     * Returns false until a request interface is set, so work started earlier cannot be cancelled.
     * After that, a cancel request for CONTENT is reported as cancelled.
     */
    private final MGTaskManager.Cancellable cancellable = new MGTaskManager.Cancellable() {
        @Override
        public boolean checkCancelled() {
            if (requestInterface == null) {
                return false;
            }
            return requestInterface.isTaskCancelled(SyncConfig.SyncType.CONTENT);
        }
    };

    /**
     * Creates the ContentsInfoSync once; it shares the cancellable, so a CONTENT cancel request
     * reaches it.
     */
    private ContentsInfoSync getContentsInfoSync() {
        if (contentsInfoSync == null) {
            contentsInfoSync = new ContentsInfoSync();
            // Built from whatever managers initialize last stored; the instance is kept until the
            // next initialize clears it.
            contentsInfoSync.initialize(purchaseContentsManager, databaseManager, accountManager, deviceId,
                    "YOUR_APP_ID", "2.1.6");
            contentsInfoSync.cancellable = cancellable;
        }
        return contentsInfoSync;
    }

    /**
     * 本棚同期クラスを取得する
     */
    private BookShelfSync getBookShelfSync() {
        if (bookShelfSync == null) {
            bookShelfSync = new BookShelfSync();
            // Unlike the contents-info sync, the shelf sync is not given the cancellable.
            bookShelfSync.initialize(purchaseContentsManager, databaseManager, accountManager, deviceId,
                    "YOUR_APP_ID", "2.1.6");
        }
        return bookShelfSync;
    }

    /**
     * RESULT_NG, RESULT_NG_WITH_NETWORK and any other non-database failure all fall to the default
     * and become RESULT_NG_WITH_NETWORK, while the two database failures both become
     * RESULT_NG_WITH_DATABASE. Example: RESULT_NG_WITH_APPLY_DATABASE is reported as
     * RESULT_NG_WITH_DATABASE.
     */
    private static void notifyResult(SyncListener.Result result, SyncTargetListener listener,
            MGConnectionManager.MGResponse response) {
        switch (result) {
            case RESULT_OK:
                listener.onResult(SyncTargetBase.Result.RESULT_OK, response);
                return;
            case RESULT_OK_NOUPDATE:
                listener.onResult(SyncTargetBase.Result.RESULT_OK_NOUPDATE, response);
                return;
            case RESULT_NG_WITH_READ_DATABASE:
            case RESULT_NG_WITH_APPLY_DATABASE:
                listener.onResult(SyncTargetBase.Result.RESULT_NG_WITH_DATABASE, response);
                return;
            default:
                listener.onResult(SyncTargetBase.Result.RESULT_NG_WITH_NETWORK, response);
                return;
        }
    }

    @Override
    public boolean isOfflineTarget() {
        // It needs the network, so it is not listed as an offline target.
        return false;
    }
}
