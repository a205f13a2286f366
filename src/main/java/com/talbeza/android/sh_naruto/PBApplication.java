/*
 * Builds, once per process, a holder of the app's managers, wires them to each other by field
 * assignment, registers the observers that put contents on the bookshelf when downloads finish,
 * statuses change, contents lists arrive or syncs end, and then starts the start-up syncs. The
 * outer class exposes the managers through PBContext by forwarding every getter to that holder, so
 * createPBApplicationForStandard must have run before any getter is called. Alongside it keeps two
 * lazily computed device ids, an out-of-memory flag, a one-shot URI handed to the main screen, and
 * a process-wide last free order.
 */
package com.talbeza.android.sh_naruto;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.bookshelf.BookshelfDB;
import com.talbeza.android.sh_naruto.bookshelf.ShelfUtils;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.ContentsListStatus;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;
import com.talbeza.android.sh_naruto.common.PpvManager;
import com.talbeza.android.sh_naruto.common.TakeoverManager;
import com.talbeza.android.sh_naruto.common.connect.AuthorsConnect;
import com.talbeza.android.sh_naruto.common.connect.DailyEpisodeConnect;
import com.talbeza.android.sh_naruto.common.connect.SerialsConnect;
import com.talbeza.android.sh_naruto.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_naruto.debug_window.DebugWindow;
import com.talbeza.android.sh_naruto.inapp_billing.BillingManager;
import com.talbeza.android.sh_naruto.news.RSSItemCache;
import com.talbeza.android.sh_naruto.preference.AccountAuthEventObserver;
import com.talbeza.android.sh_naruto.preference.PublisPreferenceManager;
import com.talbeza.android.sh_naruto.sync.SyncConfig;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.sync.SyncNotifyData;
import com.talbeza.android.sh_naruto.util.DidUtils;
import com.talbeza.android.sh_naruto.viewer.magazine.MGPreference;

import java.util.Observable;
import java.util.Observer;

/**
 * The application: builds the managers once (PBApplicationForStandard) and hands them to the
 * screens, keeps the device ids, the out-of-memory state and the URI that the launcher passes on
 * to MainActivity.
 */
public class PBApplication extends Application implements PBContext {

    /**
     * Passed to the download service manager and the PPV manager constructors in init.
     */
    static final String APP_ID = "SHXM04A";

    /**
     * Static, so it belongs to the process rather than to the holder; it starts at 0 and returns
     * to 0 only when the process starts again.
     */
    private static int lastFreeOrder = 0;

    /**
     * Null until createPBApplicationForStandard runs; every manager getter of this class
     * dereferences it, so calling one earlier throws NullPointerException.
     */
    private PBApplicationForStandard standard;
    /**
     * Null means not yet computed; if DidUtils returns null, the next getter call asks DidUtils
     * again.
     */
    private String deviceId2;
    private String oldDeviceId;
    private boolean outOfMemoryState = false;
    /**
     * One-shot value: getRequestUriToMainAndClear hands it out once and leaves null behind.
     */
    private String requestUriToMain;

    @Override
    public void onCreate() {
        // Application.onCreate must be called through super before the managers are built.
        super.onCreate();
        // The launcher builds the managers only up to API 28; build them here for every level.
        createPBApplicationForStandard(this);
    }

    /**
     * Builds the managers once; later calls keep the ones already built.
     */
    public synchronized void createPBApplicationForStandard(PBApplication application) {
        // The method is synchronized, so with this check repeated or concurrent calls build only
        // one holder.
        if (standard != null) {
            return;
        }
        // The holder is assigned before init() runs, so during init the getters already reach it
        // while its managers are still being created; if init throws, the field stays set and
        // later calls return early without retrying.
        standard = new PBApplicationForStandard(application);
        standard.init();
    }

    /**
     * Last free episode order of the daily episode; over 700 marks a mono episode (minus 700).
     * 0 when none is known.
     */
    public static int getLastFreeOrder() {
        return lastFreeOrder;
    }

    public static void setLastFreeOrder(int order) {
        lastFreeOrder = order;
    }

    public String getDeviceId_2() {
        if (deviceId2 == null) {
            // The first call computes and caches the id; init reads it through here and uses it
            // both as the user id and as the device id given to most managers.
            deviceId2 = DidUtils.getDid(this);
        }
        return deviceId2;
    }

    public String getOldDeviceId() {
        if (oldDeviceId == null) {
            // Computed once with DidUtils.getFilteredDid and cached; init passes it to the file
            // manager and the purchase contents manager.
            oldDeviceId = DidUtils.getFilteredDid(this);
        }
        return oldDeviceId;
    }

    /**
     * Only these three methods touch the flag: set marks the state, reset clears it, and the
     * getter reports it.
     */
    public void setOutOfMemoryState() {
        outOfMemoryState = true;
    }

    public boolean isOutOfMemoryState() {
        return outOfMemoryState;
    }

    public void resetOutOfMemoryState() {
        outOfMemoryState = false;
    }

    public void setRequestUriToMain(String uri) {
        requestUriToMain = uri;
    }

    public String getRequestUriToMainAndClear() {
        // Read then clear: after setRequestUriToMain("x"), the first call returns "x" and a second
        // call returns null.
        String uri = requestUriToMain;
        requestUriToMain = null;
        return uri;
    }

    /**
     * Each manager getter below forwards to the holder and returns whatever init stored there.
     */
    @Override
    public MGAccountManager getAccountManager() {
        return standard.getAccountManager();
    }

    @Override
    public CoinManager getCoinManager() {
        return standard.getCoinManager();
    }

    @Override
    public TakeoverManager getTakeoverManager() {
        return standard.getTakeoverManager();
    }

    @Override
    public MGDownloadManager getDownloadManager() {
        return standard.getDownloadManager();
    }

    @Override
    public MGDownloadServiceManager getDownloadServiceManager() {
        return standard.getDownloadServiceManager();
    }

    @Override
    public NetworkConnection getNetworkConnection() {
        return standard.getNetworkConnection();
    }

    @Override
    public MGPurchaseContentsManager getContentsManager() {
        return standard.getContentsManager();
    }

    @Override
    public MGTaskManager getTaskManager() {
        return standard.getTaskManager();
    }

    @Override
    public BillingManager getBillingManager() {
        return standard.getBillingManager();
    }

    @Override
    public PpvManager getPpvManager() {
        return standard.getPpvManager();
    }

    @Override
    public SyncManager getSyncManager() {
        return standard.getSyncManager();
    }

    @Override
    public MGDatabaseManager getDatabaseManager() {
        return standard.getDatabaseManager();
    }

    @Override
    public MGFileManager getFileManager() {
        return standard.getFileManager();
    }

    /**
     * The managers of the standard (non-magazine) application, wired to each other, with the
     * observers that put downloaded and purchased contents on the bookshelf.
     */
    static class PBApplicationForStandard implements IPBApplication {

        /**
         * Package-private and filled only by init; each field is null until then.
         */
        final PBApplication application;
        MGAccountManager accountManager;
        CoinManager coinManager;
        TakeoverManager takeoverManager;
        MGDownloadManager downloadManager;
        MGDownloadServiceManager downloadServiceManager;
        NetworkConnection networkConnection;
        MGPurchaseContentsManager purchaseContentsManager;
        MGTaskManager taskManager;
        BillingManager billingManager;
        PpvManager ppvManager;
        SyncManager syncManager;
        MGDatabaseManager databaseManager;
        MGFileManager fileManager;
        /**
         * Starts as the device id; setUserId and logout change only this field, while
         * syncManager.userId and takeoverManager.userId keep the value copied at init.
         */
        private String userId;

        PBApplicationForStandard(PBApplication application) {
            this.application = application;
        }

        @Override
        public void init() {
            // The application context is the one handed to every manager, static initializer and
            // observer below.
            Context context = application.getApplicationContext();
            String did = application.getDeviceId_2();
            userId = did;

            // The database manager is built first and also handed to MGConnectionManager
            // statically, before any other manager exists.
            databaseManager = new MGDatabaseManager(context);
            MGConnectionManager.setDatabaseManager(databaseManager);
            // The preferences read the default download path, so the storage paths come first.
            com.talbeza.android.sh_naruto.common.StorageManager.refreshStoragePaths(context);
            PublisPreferenceManager.init(context);
            MGPreference.initPreferences(context);

            fileManager = new MGFileManager(context, did, application.getOldDeviceId());
            // Signed out, the account is null and the password the device id (as the sign-out signs in).
            accountManager = new MGAccountManager(context, did);
            // At this point userId and did hold the same string, so these managers get it twice.
            taskManager = new MGTaskManager(context, userId, did);
            downloadManager = new MGDownloadManager(context, userId, did);
            // Unlike the task and download managers, this one takes APP_ID instead of the device
            // id.
            downloadServiceManager = new MGDownloadServiceManager(context, userId, APP_ID);
            purchaseContentsManager = new MGPurchaseContentsManager(context, did, application.getOldDeviceId());
            networkConnection = new NetworkConnection(context);
            coinManager = new CoinManager(context);
            takeoverManager = new TakeoverManager(context);
            // Takes the account manager in its constructor, so it must be created after it.
            ppvManager = new PpvManager(accountManager, APP_ID);
            syncManager = new SyncManager(context);
            billingManager = new BillingManager(context);

            // Apart from PpvManager, the constructors above received only the context and id
            // strings; all links between managers are set here by assignment, which allows mutual
            // links such as task and download managers referring to each other.
            accountManager.databaseManager = databaseManager;
            accountManager.taskManager = taskManager;
            taskManager.downloadManager = downloadManager;
            taskManager.fileManager = fileManager;
            taskManager.databaseManager = databaseManager;
            taskManager.ppvManager = ppvManager;
            downloadManager.accountManager = accountManager;
            downloadManager.purchaseContentsManager = purchaseContentsManager;
            downloadManager.taskManager = taskManager;
            downloadManager.fileManager = fileManager;
            downloadManager.downloadServiceManager = downloadServiceManager;
            downloadManager.databaseManager = databaseManager;
            downloadManager.networkConnection = networkConnection;
            downloadServiceManager.contentsManager = purchaseContentsManager;
            downloadServiceManager.databaseManager = databaseManager;
            downloadServiceManager.fileManager = fileManager;
            syncManager.fileManager = fileManager;
            syncManager.purchaseContentsManager = purchaseContentsManager;
            syncManager.databaseManager = databaseManager;
            syncManager.accountManager = accountManager;
            syncManager.downloadManager = downloadManager;
            syncManager.downloadServiceManager = downloadServiceManager;
            syncManager.networkConnection = networkConnection;
            syncManager.userId = userId;
            // Runs only after all of the sync manager's fields above are assigned.
            syncManager.setupTargets();
            // Four managers are passed as arguments here; the other references of the purchase
            // contents manager are set by the assignments that follow.
            purchaseContentsManager.initialize(databaseManager, fileManager, taskManager, ppvManager);
            purchaseContentsManager.accountManager = accountManager;
            purchaseContentsManager.coinManager = coinManager;
            purchaseContentsManager.downloadManager = downloadManager;
            purchaseContentsManager.taskManager = taskManager;
            billingManager.taskManager = taskManager;
            billingManager.accountManager = accountManager;
            billingManager.purchaseContentsManager = purchaseContentsManager;
            takeoverManager.databaseManager = databaseManager;
            takeoverManager.userId = userId;
            // The takeover manager's user name is the device model string from android.os.Build.
            takeoverManager.userName = Build.MODEL;

            // Static setters that the settings utility reads later; they get the already wired
            // managers.
            ActivitySettingUtils.setManagers(purchaseContentsManager, coinManager, takeoverManager);
            // The BookshelfDB instance is not kept in a variable here; it gets an anonymous
            // PresetShelfBuilder that overrides nothing.
            new BookshelfDB(context, databaseManager, purchaseContentsManager, networkConnection,
                    new BookshelfDB.PresetShelfBuilder() {
                    });
            BookshelfDB.loadPresetShelfResources();
            AuthorsConnect.initTools();
            DailyEpisodeConnect.initTools();
            SerialsConnect.init(context, purchaseContentsManager, databaseManager, fileManager, taskManager);
            RSSItemCache.init(networkConnection, databaseManager);
            AnalyticsConfig.getAnalyticsAction().setupTracker(context);
            // Both account observers are registered before the start-up syncs begin at the end of
            // init.
            accountManager.addObserver(new DialogDisplayInterpreter(context, databaseManager));
            accountManager.addObserver(new AccountAuthEventObserver(context, databaseManager, networkConnection, syncManager,
                    purchaseContentsManager, coinManager));

            // Puts contents on the bookshelf as download, status-change and contents-list
            // notifications arrive.
            Observer shelvingObserver = new Observer() {
                @Override
                public void update(Observable observable, Object object) {
                    // An argument that is not an ObserverNotificationInfo throws ClassCastException, and a
                    // null argument fails on the next line.
                    ObserverNotificationInfo info = (ObserverNotificationInfo) object;
                    // The three observer types are tested in turn and each branch returns; a
                    // notification of any other type falls through and does nothing.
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
                                    // A DOWNLOADED notification with pageCount 0 shelves its
                                    // contentsId; with pageCount 5 it breaks out and the following
                                    // return ends the call.
                                    if (download.pageCount == 0) {
                                        ShelfUtils.addToBookshelf(contentsId, databaseManager);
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
                        ShelfUtils.addToBookshelf(info.contentsStatusInfo.contentsId, databaseManager);
                        return;
                    }
                    // A contents-list notification shelves all purchased contents at once rather
                    // than a single contentsId.
                    if (info.observerType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                        // Skip while a content or main-shelf sync runs, or when the list request did not
                        // succeed.
                        if (syncManager.isSyncing(SyncConfig.SyncType.CONTENT) ||
                                syncManager.isSyncing(SyncConfig.SyncType.MAIN_SHELF)
                                || !info.contentsListReceivedInfo.succeeded) {
                            return;
                        }
                        // Example: succeeded true, no sync running and resultCode 7 reach the
                        // shelving call; resultCode 3 returns.
                        int resultCode = info.contentsListReceivedInfo.resultCode;
                        // Only result codes 0 and 7 continue to shelving.
                        if (resultCode != 0 && resultCode != 7) {
                            return;
                        }
                        MGPurchaseContentsManager manager = purchaseContentsManager;
                        // Adds every purchased content to the bookshelves, passing null as the
                        // second argument.
                        ShelfUtils.addPurchasedToBookshelves(databaseManager, null);
                    }
                }
            };
            // The same observer instance listens to both managers, so notifications from either go
            // through one update method.
            purchaseContentsManager.addObserver(shelvingObserver);
            downloadServiceManager.addObserver(shelvingObserver);

            // Shelves purchased contents after a sync notification reports an OK result.
            syncManager.addObserver(new Observer() {
                @Override
                public void update(Observable observable, Object object) {
                    // A non-SyncNotifyData argument throws ClassCastException.
                    SyncNotifyData data = (SyncNotifyData) object;
                    // Nothing happens while either sync type runs or the purchase manager is processing.
                    if (!syncManager.isSyncing(SyncConfig.SyncType.CONTENT)) {
                        if (syncManager.isSyncing(SyncConfig.SyncType.MAIN_SHELF)) {
                            return;
                        }
                        if (purchaseContentsManager.isProcessing()) {
                            return;
                        }
                        // Start events and non-OK results are skipped.
                        if (data.state == SyncNotifyData.State.SYNC_START) {
                            return;
                        }
                        if (data.result != SyncNotifyData.Result.RESULT_OK) {
                            return;
                        }
                        MGPurchaseContentsManager manager = purchaseContentsManager;
                        // Example: a finished main-shelf sync with RESULT_OK, no content or
                        // main-shelf sync still running and the purchase manager idle reaches this
                        // call.
                        ShelfUtils.addPurchasedToBookshelves(databaseManager, null);
                    }
                }
            });

            // The debug window is set up only when the installed package has FLAG_DEBUGGABLE set.
            if ((application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                DebugWindow.initialize(context, purchaseContentsManager, networkConnection, syncManager, accountManager);
            }
            // The managers are wired: the start-up is complete and its syncs may run.
            syncManager.startedUp = true;
            // Called last, after every observer above is registered, so notifications from the
            // start-up syncs reach them.
            syncManager.startStartupSyncs();
        }

        @Override
        public boolean isLoggedIn() {
            // Logged in means the account manager holds an account; a null account counts as
            // signed out.
            return accountManager.getAccount() != null;
        }

        @Override
        public void setUserId(String id) {
            userId = id;
        }

        @Override
        public void refresh() {
            // Does the same as onResume: it only resumes the network connection.
            networkConnection.resume();
        }

        @Override
        public String getUserId() {
            return userId;
        }

        @Override
        public void logout() {
            // Clears only the user id held here; the account manager's account is left unchanged,
            // so isLoggedIn can still return true.
            userId = null;
        }

        @Override
        public void onResume() {
            networkConnection.resume();
        }

        /**
         * These getters return the fields set in init without checks, so each returns null before
         * init.
         */
        @Override
        public MGAccountManager getAccountManager() {
            return accountManager;
        }

        @Override
        public CoinManager getCoinManager() {
            return coinManager;
        }

        @Override
        public TakeoverManager getTakeoverManager() {
            return takeoverManager;
        }

        @Override
        public MGDownloadManager getDownloadManager() {
            return downloadManager;
        }

        @Override
        public MGDownloadServiceManager getDownloadServiceManager() {
            return downloadServiceManager;
        }

        @Override
        public NetworkConnection getNetworkConnection() {
            return networkConnection;
        }

        @Override
        public MGPurchaseContentsManager getContentsManager() {
            return purchaseContentsManager;
        }

        @Override
        public MGTaskManager getTaskManager() {
            return taskManager;
        }

        @Override
        public BillingManager getBillingManager() {
            return billingManager;
        }

        @Override
        public PpvManager getPpvManager() {
            return ppvManager;
        }

        @Override
        public SyncManager getSyncManager() {
            return syncManager;
        }

        @Override
        public MGDatabaseManager getDatabaseManager() {
            return databaseManager;
        }

        @Override
        public MGFileManager getFileManager() {
            return fileManager;
        }
    }
}
