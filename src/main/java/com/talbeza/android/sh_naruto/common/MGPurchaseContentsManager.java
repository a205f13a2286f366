package com.talbeza.android.sh_naruto.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.talbeza.android.sh_naruto.store.view.CoinConsumptionDialog;
import com.talbeza.android.sh_naruto.coin.CoinInfoView;
import com.talbeza.android.sh_naruto.common.connect.AcquiringExecutorThreadManager;
import com.talbeza.android.sh_naruto.common.connect.ConnectV1Contents;
import com.talbeza.android.sh_naruto.common.connect.ConnectV2Contents;
import com.talbeza.android.sh_naruto.main.MainActivity;
import com.talbeza.android.sh_naruto.util.CoverUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The contents manager of the store: on top of MGContentsManager it keeps the purchase of titles
 * (coin checkouts, check orders, the download that follows), the update of the contents list from
 * the CDN, the cover loading task, deletion of downloaded titles and the delayed content check.
 * PBApplication hands out the one instance.
 */
public class MGPurchaseContentsManager extends MGContentsManager {
    static final String APP_ID = "SHXM04A";
    static final String APP_VERSION = "2.1.6";
    /** Prefix of the id of every contents list request. */
    static final String requestIdPrefix = "contents_list_";
    /** Prefix of the id of every connection the update runs. */
    static final String CONNECTION_ID_PREFIX = "update_connection_";
    /** Contents written to the database in one transaction. */
    static final int batchSize = 50;

    // ---------------------------------------------------------------- nested types

    public interface DbUpdatedListener {
        void onDbUpdated(UpdateDbResult result, ArrayList<String> updatedIds);
    }

    public interface DeleteDownloadContentsListener {
        void onDeleted();
    }

    public interface ConnectCoinCheckoutsListener {
        void onCoinCheckoutResult(MGConnectionManager.MGResponse response, List<MGLightContentsListItem> checkoutItems);
    }

    public interface ContentsManagerContentsSyncResultListener {
        enum Result {
            RESULT_OK,
            RESULT_OK_NOUPDATE,
            RESULT_NG,
            RESULT_NG_WITH_NETWORK,
            RESULT_NG_WITH_DATABASE
        }

        void onSyncResult(Result result, MGConnectionManager.MGResponse response);
    }

    /** What the sync targets may ask of the manager. */
    public interface ContentsManagerToolsForSync {
        boolean canSyncContentsListItem();

        boolean syncContentsListItem(ContentsManagerContentsSyncResultListener listener);

        boolean canSyncUserDepended();

        boolean syncUserDepended(ContentsManagerContentsSyncResultListener listener);
    }

    public interface OnCheckOrderNotifyListener {
        enum CheckOrderType {
            BILLING,
            PUBLIS_CHECK_ORDER
        }

        /** True when the listener takes over the rest of the purchase. */
        boolean onCheckOrder(int errorCode, CheckOrderType checkOrderType, List<MGTaskManager.ConnectionNotifyListener.SubContent> subContents);
    }

    public interface coverLoadedListener {
        void onCoverLoaded();
    }

    /** Where a purchase was started from. */
    public enum PurchaseProcess {
        NONE,
        NORMAL,
        FROM_LOOKINSIDE_VIEWER
    }

    /** The action a purchase button runs once the item's status allows it. */
    public enum ACTION_TYPE {
        PURCHASE,
        DOWNLOAD,
        START_VIEWER
    }

    public enum DelayEvaluationMode {
        DELAY_EVALUATION_FULL
    }

    /** The state of one purchase while it runs. */
    public static class BuyContentsInfo {
        public Context context;
        /** Told about every step of the purchase. */
        public MGTaskManager.ConnectionNotifyListener listener;
        /** Told about the end of the purchase. */
        public MGTaskManager.ConnectionNotifyListener notifyListener;
        public OnCheckOrderNotifyListener checkOrderListener;
        public boolean checkOrderDone;
        /** Keep this info when the user cancels (-11). */
        public boolean retainOnCancel;
        public BonusSettings bonusSettings = new BonusSettings();
        public PurchaseProcess process = PurchaseProcess.NONE;
        /** DownloadPlan.downloadChecked of the download that follows. */
        public boolean planType;
        /** DownloadPlan.resetRetry of the download that follows. */
        public boolean planOption;

        /** Whether a coin bonus is offered with this purchase. */
        public static class BonusSettings {
            public boolean enabled;
        }
    }

    static class CheckLatestSubContentsResult {
        final int errorCode;
        final List<String> subContentIds;

        CheckLatestSubContentsResult(int errorCode, List<String> subContentIds) {
            this.errorCode = errorCode;
            this.subContentIds = subContentIds;
        }
    }

    /** What the delayed content check needs to run later. */
    static class ContentCheckDelayEvaluationPreData {
        boolean waitBeforeCheck;
        ContentsInfo header;
        MGOnlineContentsListItem target;
        DownloadPlan option;
        MGLicense params;
        MGTaskManager.ConnectionNotifyListener extra;
    }

    /** Contents whose covers are to be fetched, in order. */
    static class CoverRetreiveRegister {
        private final List<MGOnlineContentsListItem> items;

        CoverRetreiveRegister(int capacity) {
            items = new ArrayList<MGOnlineContentsListItem>(capacity);
        }

        final synchronized void addItem(MGOnlineContentsListItem item) {
            items.add(item);
        }

        final synchronized MGOnlineContentsListItem next() {
            return items.isEmpty() ? null : items.remove(0);
        }

        final synchronized boolean isEmpty() {
            return items.isEmpty();
        }
    }

    /** Listens to the purchase outcome of the store screens. */
    public interface PurchaseObserver {
        void onPurchaseCompleted();

        void onFreeCoinSelected(String contentId);
    }

    /** Starts the billing screen for a content sold through the store. */
    public interface PurchaseLauncher {
        void launch(Activity activity, MGOnlineContentsListItem item);
    }

    // ---------------------------------------------------------------- fields

    public MGAccountManager accountManager;
    public CoinManager coinManager;
    public MGDownloadManager downloadManager;
    public MGTaskManager taskManager;
    /** Runs the executors that fetch light contents lists. */
    public final AcquiringExecutorThreadManager serverConnector = new AcquiringExecutorThreadManager();
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Posts the notices of syncs and purchases that screens show (ContentsManagerSyncTools, PurchaseDialogRunner): the main thread. */
    final Handler handler = new Handler(Looper.getMainLooper());
    /** A background handler for list, checkout and deletion work. */
    final Handler workHandler;
    final Object syncLock = new Object();
    final String userId;

    public final List<Activity> activities = new ArrayList<Activity>();
    public MainActivity mainActivity;
    public CoinInfoView coinInfoView;
    public CoinConsumptionDialog coinConsumptionDialog;
    final Set<Activity> coinLackDialogActivities = new HashSet<Activity>();
    public PurchaseObserver purchaseObserver = new StorePurchaseObserver(this);
    public PurchaseLauncher purchaseLauncher;
    /** The ids of a bulk purchase, bought in one coin checkout; null for a single purchase. */
    public List<String> bulkContentIds;
    public MGTaskManager.ConnectionNotifyListener bulkPurchaseListener;
    /** The listener and ids of the purchase that StoreUtils started last. */
    public MGTaskManager.ConnectionNotifyListener notifyListener;
    public List<String> pendingIds;
    public final MGTaskManager.ConnectionNotifyListener connectionNotifyListener;
    private final Map<String, BuyContentsInfo> buyContentsInfos = new HashMap<String, BuyContentsInfo>();
    private final Map<String, String> checkoutPrices = new HashMap<String, String>();
    private String freeCoinTarget;

    final UpdateContentsListExecutor contentsSyncTask;
    ContentsManagerContentsSyncResultListener syncResultListener;
    public final ContentsManagerToolsForSync toolsForSync;
    private boolean contentsListReceived = false;

    /** The running by-id list requests; each removes itself when done. */
    final List<ListByCidExecutor> listByCidExecutors = new ArrayList<ListByCidExecutor>();
    private final Map<String, Date> rentalAccessDates = Collections.synchronizedMap(new HashMap<String, Date>());
    final Set<String> delayEvaluationCids = Collections.synchronizedSet(new HashSet<String>());
    final Map<String, ContentCheckDelayEvaluationPreData> delayEvaluationPreDataMap = Collections.synchronizedMap(new HashMap<String, ContentCheckDelayEvaluationPreData>());
    DelayEvaluationListener delayEvaluationListener;
    /** True while the contents list tables still wait in the main database to be moved. */
    public volatile boolean needMoveContentListData = false;
    private static volatile boolean migrating = false;
    /** Moves the contents list tables into their own database. */
    public final DatabaseCleanupTask contentListDataMover = new DatabaseCleanupTask(this);

    final Object coverLock = new Object();
    CoverLoadTask coverTask;
    final Handler coverHandler;
    CoverRetreiveRegister coverRetrieveRegister = new CoverRetreiveRegister(16);
    private final Set<String> streamingContents = Collections.synchronizedSet(new HashSet<String>());

    /** Told when a delayed content check ends. */
    interface DelayEvaluationListener {
        void onFinished();
    }

    public MGPurchaseContentsManager(Context context, String primaryKey, String secondaryKey) {
        super(context, primaryKey, secondaryKey);
        this.userId = primaryKey;
        HandlerThread thread = new HandlerThread("MGPurchaseContentsManager");
        thread.start();
        this.workHandler = new Handler(thread.getLooper());
        HandlerThread coverThread = new HandlerThread("MGPurchaseContentsManager.cover");
        coverThread.start();
        this.coverHandler = new Handler(coverThread.getLooper());
        this.contentsSyncTask = new UpdateContentsListExecutor(this);
        this.toolsForSync = new ContentsManagerSyncTools(this);
        this.connectionNotifyListener = new PurchaseNotifyListener();
    }

    final String getUserId() {
        return userId;
    }

    /** The activity in front: the last one started, else the main activity. */
    final Activity getTopActivity() {
        synchronized (activities) {
            if (!activities.isEmpty()) {
                return activities.get(0);
            }
        }
        return mainActivity;
    }

    static Activity getActivity(MGPurchaseContentsManager manager) {
        return manager.getTopActivity();
    }

    // ---------------------------------------------------------------- buy infos

    final BuyContentsInfo getBuyContentsInfo(String contentId) {
        synchronized (buyContentsInfos) {
            return buyContentsInfos.get(contentId);
        }
    }

    final void removeBuyContentsInfo(String contentId) {
        synchronized (buyContentsInfos) {
            buyContentsInfos.remove(contentId);
        }
    }

    final void storeCheckoutPrice(String contentId, String price) {
        synchronized (checkoutPrices) {
            checkoutPrices.put(contentId, price);
        }
    }

    final String getFreeCoinTarget() {
        return freeCoinTarget;
    }

    /** Records the purchase of a content in the cache and the database. */
    final void markPurchased(String contentId, Date date) {
        setContentPurchasedDate2(contentId, date);
    }

    // ---------------------------------------------------------------- purchase

    /**
     * Starts the purchase of one item: a coin item goes through the balance check, the confirm
     * dialog and the coin checkout; the rest goes to the billing screen. The listener hears the
     * result, checkOrderListener may take over after the check order.
     */
    public final void purchaseContent(Context context, MGOnlineContentsListItem item, MGTaskManager.ConnectionNotifyListener listener,
                                      boolean downloadChecked, boolean resetRetry, boolean retainOnCancel,
                                      OnCheckOrderNotifyListener checkOrderListener, PurchaseProcess process) {
        // A PPV episode under the right just bought is not bought again: its licence comes with the right.
        PpvRights rights = ppvManager.getCurrentRights();
        if (rights != null && item.contentId.equals(rights.contentId) && isLicensedOnline(item.contentId)) {
            downloadManager.requestDownload(item.contentId, true, listener, new DownloadPlan(downloadChecked, false, resetRetry, false), false);
            return;
        }
        BuyContentsInfo info = new BuyContentsInfo();
        info.context = context;
        info.listener = listener;
        info.notifyListener = listener;
        info.checkOrderListener = checkOrderListener;
        info.retainOnCancel = retainOnCancel;
        info.process = process;
        info.planType = downloadChecked;
        info.planOption = resetRetry;
        synchronized (buyContentsInfos) {
            buyContentsInfos.put(item.contentId, info);
        }
        item.setQueued(true);
        if (bulkContentIds != null) {
            // A set's checkout is started by its caller, through connectionNotifyListener (5).
            return;
        }
        if (item.isCoinPurchase()) {
            new CoinPurchaseProcessor(this).requestPurchase(item.contentId);
        } else {
            connectionNotifyListener.onNotify(0, 5, item.contentId, null, null);
        }
    }

    /** purchaseContent for an id; an unknown id reports -1 to the listener. */
    public final void purchaseContentById(Context context, String contentId, MGTaskManager.ConnectionNotifyListener listener,
                                          boolean downloadChecked, boolean resetRetry, boolean retainOnCancel,
                                          OnCheckOrderNotifyListener checkOrderListener, PurchaseProcess process) {
        MGOnlineContentsListItem item = getOnlineItem(contentId);
        if (item == null) {
            if (listener != null) {
                listener.onNotify(0, -1, contentId, null, null);
            }
            return;
        }
        purchaseContent(context, item, listener, downloadChecked, resetRetry, retainOnCancel, checkOrderListener, process);
    }

    /** Ends a purchase that could not go on: the item leaves the pending state and the listener hears the code. */
    static void finishPurchase(int errorCode, MGOnlineContentsListItem item, MGLightContentsListItem subItem, MGTaskManager.ConnectionNotifyListener listener) {
        if (item != null) {
            item.setQueued(false);
            item.flushStatus();
        }
        if (listener != null) {
            listener.onNotify(0, errorCode, item == null ? null : item.contentId, subItem, null);
        }
    }

    /** Runs the coin checkout on the background handler. */
    static void requestCoinCheckouts(MGPurchaseContentsManager manager, int retryCount, String contentId, String price, ConnectCoinCheckoutsListener listener) {
        manager.workHandler.post(new CoinCheckoutRunner(manager, contentId, price, listener, retryCount));
    }

    /** Refreshes the purchase state of the contents list from the server. */
    public final void refreshPurchasedContents() {
        contentsSyncTask.start(false);
    }

    /** The purchase notifications of the billing and check-order path. */
    final class PurchaseNotifyListener implements MGTaskManager.ConnectionNotifyListener {
        @Override
        public final boolean onNotify(int result, int errorCode, String contentId, MGLightContentsListItem item, List<SubContent> subContentList) {
            MGOnlineContentsListItem targetItem;
            boolean ret;
            BuyContentsInfo buyInfo = getBuyContentsInfo(contentId);
            if (result != 0) {
                if ((buyInfo != null) && (buyInfo.notifyListener != null)) {
                    return buyInfo.notifyListener.onNotify(result, errorCode, contentId, item, subContentList);
                }
                return false;
            }
            targetItem = MGContentsManager.getOnlineItem(contentId);
            // Auto renew item the subscription bonus is shown.
            if ((buyInfo != null) && (targetItem != null) && (targetItem.isAutoRenewable()) && (errorCode == 0)) {
                if (targetItem.getContentsType() == MGOnlineContentsListItem.ContentsType.subscription) {
                    coinManager.getCoinHistories(null, 50, new SubscriptionBonusHistoryListener(coinManager, buyInfo.context, targetItem));
                } else {
                    Log.e("PUBLIS", "CoinManager::requestShowBuyingSubscriptionBonusDialog item is invalid");
                }
            }
            // When a pending check-order listener accepts the result, buy info is dropped and
            // notifyListener is not called.
            if ((buyInfo != null) && (!buyInfo.checkOrderDone) && (buyInfo.checkOrderListener != null)
                    && (buyInfo.checkOrderListener.onCheckOrder(errorCode, OnCheckOrderNotifyListener.CheckOrderType.PUBLIS_CHECK_ORDER, subContentList))) {
                removeBuyContentsInfo(contentId);
            } else {
                // Errors 5 and 6 restart the purchase and return true without forwarding to
                // notifyListener.
                switch (errorCode) {
                    case 5:
                        // Coin purchases with bonus settings enabled wait on a coin info request
                        // instead of starting at once.
                        if ((targetItem != null) && targetItem.isCoinPurchase() && (buyInfo != null) && buyInfo.bonusSettings.enabled) {
                            final String id = contentId;
                            coinManager.updateCoinInfo(new CoinManager.GetCoinInfoListener() {
                                @Override
                                public void onGetCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo coinInfo) {
                                    startBuyContent(id);
                                }
                            });
                            return true;
                        }
                        startBuyContent(contentId);
                        return true;
                    case 6:
                        startBuyContent(contentId);
                        return true;
                    default:
                        // A -11 keeps buy info only when retainOnCancel is set. Every other code
                        // clears it.
                        if (errorCode == -11) {
                            if ((buyInfo == null) || (!(buyInfo.retainOnCancel))) {
                                removeBuyContentsInfo(contentId);
                            }
                        } else {
                            removeBuyContentsInfo(contentId);
                        }
                        break;
                }
                if ((buyInfo != null) && (buyInfo.notifyListener != null)) {
                    ret = buyInfo.notifyListener.onNotify(result, errorCode, contentId, item, subContentList);
                } else {
                    ret = false;
                }
                return ret;
            }
            return true;
        }

        /**
         * A missing item or no top activity is logged, and the purchase is dropped.
         */
        final void startBuyContent(String contentId) {
            MGOnlineContentsListItem targetItem = MGContentsManager.getOnlineItem(contentId);
            if (targetItem == null) {
                Log.e("PUBLIS", "MGPurchaseContentsManager:startBuyContent item is null");
                return;
            }
            Activity activity = getTopActivity();
            if (activity == null) {
                Log.e("PUBLIS", "MGPurchaseContentsManager:startBuyContent top activity is null");
                return;
            }
            if (targetItem.isCoinPurchase()) {
                new CoinPurchaseProcessor(MGPurchaseContentsManager.this).startBuyContent(contentId);
                return;
            }
            // The item goes to the launcher with zero retries, not pending and not cached.
            targetItem.setCached(false);
            targetItem.setQueued(false);
            targetItem.setRetryCount(0);
            if (purchaseLauncher != null) {
                purchaseLauncher.launch(activity, targetItem);
            }
        }
    }

    /**
     * Performs one coin checkout request on the calling thread and reports the outcome to the
     * listener, which may be null.
     */
    static final class CoinCheckoutRunner implements Runnable {
        final MGPurchaseContentsManager manager;
        final String contentId;
        final String price;
        final ConnectCoinCheckoutsListener listener;
        final int retryCount;

        CoinCheckoutRunner(MGPurchaseContentsManager manager, String contentId, String price, ConnectCoinCheckoutsListener listener, int retryCount) {
            this.manager = manager;
            this.contentId = contentId;
            this.price = price;
            this.listener = listener;
            this.retryCount = retryCount;
        }

        @Override
        public void run() {
            int errorCode;
            List<MGLightContentsListItem> items;
            MGConnectionManager.MGResponse result = MGConnectionManager.connectCoinCheckout(APP_ID, APP_VERSION, this.manager.getUserId(), this.contentId, this.price);
            // A null response becomes an empty one so its error code can still be mapped.
            if (result == null) {
                result = new MGConnectionManager.MGResponse();
            }
            switch (errorCode = MGConnectionManager.mapErrorStringToCode(result.errorCode)) {
                // Only in bulk mode does -31 end here. Otherwise it joins case 6 after the switch.
                case -31: {
                    if (this.manager.bulkContentIds != null) {
                        if (this.listener != null) {
                            this.listener.onCoinCheckoutResult(result, null);
                        }
                        return;
                    }
                    break;
                }
                case 6: {
                    break;
                }
                case -27: {
                    List<MGLightContentsListItem> checkoutItems = this.manager.deserializeCheckoutItems(result.body);
                    // A list that fails to parse is reported as an empty response with no items.
                    if (checkoutItems == null) {
                        if (this.listener != null) {
                            this.listener.onCoinCheckoutResult(new MGConnectionManager.MGResponse(), null);
                        }
                        return;
                    }
                    if (this.manager.bulkContentIds != null) {
                        for (MGLightContentsListItem it : checkoutItems) {
                            this.manager.storeCheckoutPrice(this.contentId, it.getPrice());
                        }
                        if (this.listener != null) {
                            this.listener.onCoinCheckoutResult(result, checkoutItems);
                        }
                        return;
                    } else {
                        // Single mode forwards only the item whose id matches, as a one-element
                        // list. No match is reported like a parse failure.
                        for (MGLightContentsListItem it : checkoutItems) {
                            if (it.contentId.equals(this.contentId)) {
                                this.manager.storeCheckoutPrice(this.contentId, it.getPrice());
                                if (this.listener != null) {
                                    List<MGLightContentsListItem> subContents = new ArrayList<MGLightContentsListItem>();
                                    subContents.add(it);
                                    this.listener.onCoinCheckoutResult(result, subContents);
                                }
                                return;
                            }
                        }
                        if (this.listener != null) {
                            this.listener.onCoinCheckoutResult(new MGConnectionManager.MGResponse(), null);
                        }
                        return;
                    }
                }
                case -26: {
                    if (this.manager.bulkContentIds != null) {
                        items = this.manager.deserializeCheckoutItems(result.body);
                        if (items != null) {
                            if (this.listener != null) {
                                this.listener.onCoinCheckoutResult(result, items);
                            }
                        }
                    }
                    if (this.listener != null) {
                        this.listener.onCoinCheckoutResult(result, null);
                    }
                    return;
                }
                case -28:
                case 0: {
                    if (this.listener != null) {
                        this.listener.onCoinCheckoutResult(result, null);
                    }
                    return;
                }
                case -5: {
                    // Callers start retryCount at 0, so up to four re-authentications are tried.
                    // The call with retryCount 4 reports the error instead.
                    if (this.retryCount > 3) {
                        if (this.listener != null) {
                            this.listener.onCoinCheckoutResult(result, null);
                        }
                        return;
                    }
                    this.manager.accountManager.enqueueAuth(this.manager.accountManager.getAccount(), this.manager.accountManager.getPassword(), new MGAccountManager.AccountManagerAuthListener() {
                        @Override
                        public final boolean onAuthError(int statusCode, String errorCode) {
                            return false;
                        }

                        @Override
                        public final void onAuthResult(boolean success, int statusCode, String errorCode) {
                            if (success) {
                                MGPurchaseContentsManager.requestCoinCheckouts(manager, retryCount + 1, contentId, price, listener);
                                return;
                            }
                            // An auth failure is reported as a new response carrying the auth
                            // status and error code.
                            if (listener != null) {
                                MGConnectionManager.MGResponse fail = new MGConnectionManager.MGResponse();
                                fail.statusCode = statusCode;
                                fail.errorCode = errorCode;
                                listener.onCoinCheckoutResult(fail, null);
                            }
                        }
                    });
                    return;
                }
                default: {
                    if (this.listener != null) {
                        this.listener.onCoinCheckoutResult(result, null);
                    }
                    return;
                }
            }
            // Bulk mode turns parsed sub contents into light items. Ids with no online item are
            // dropped.
            if (this.manager.bulkContentIds != null) {
                List<MGTaskManager.ConnectionNotifyListener.SubContent> storeContentList = MGDownloadManager.parseSubContents(result.body);
                if (storeContentList == null) {
                    if (this.listener != null) {
                        this.listener.onCoinCheckoutResult(new MGConnectionManager.MGResponse(), null);
                    }
                    return;
                }
                List<MGLightContentsListItem> targetItems = new ArrayList<MGLightContentsListItem>();
                for (MGTaskManager.ConnectionNotifyListener.SubContent o : storeContentList) {
                    MGOnlineContentsListItem target = MGContentsManager.getOnlineItem(o.contentId);
                    if (target != null) {
                        targetItems.add(new MGLightContentsListItem(target));
                    }
                }
                if (this.listener != null) {
                    this.listener.onCoinCheckoutResult(result, targetItems);
                }
            } else {
                if (this.listener != null) {
                    this.listener.onCoinCheckoutResult(result, null);
                }
            }
        }
    }

    /** The light items of a checkout answer (the contents list JSON of the coin_checkouts reply). */
    final List<MGLightContentsListItem> deserializeCheckoutItems(byte[] body) {
        if (body == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(new String(body, "UTF-8"));
            JSONArray contents = json.optJSONArray("contents");
            if (contents == null) {
                return null;
            }
            List<MGLightContentsListItem> items = new ArrayList<MGLightContentsListItem>();
            for (int i = 0; i < contents.length(); i++) {
                JSONObject c = contents.getJSONObject(i);
                MGOnlineContentsListItem online = getOnlineItem(c.optString("content_id"));
                if (online != null) {
                    items.add(new MGLightContentsListItem(online));
                }
            }
            return items;
        } catch (Exception e) {
            Log.e("PUBLIS", "MGPurchaseContentsManager: bad checkout list " + e);
            return null;
        }
    }

    // ---------------------------------------------------------------- licences and downloads

    /** Reads the licence of a downloaded content, or null. */
    public final MGLicense loadLicense(String contentId, LoadLicenseSortMode sortMode) {
        return loadLicenseForId(contentId, sortMode);
    }

    /** Asks the download manager for the licence and files of the item. */
    public final void acquireLicense(MGOnlineContentsListItem item, MGTaskManager.ConnectionNotifyListener listener, DownloadPlan plan,
                                     boolean autoDownload, String extra, boolean showErrorDialog) {
        downloadManager.requestDownload(item.contentId, showErrorDialog, listener, plan, autoDownload);
    }

    /** True when the item's licence and files are all on the device. */
    public final boolean startViewerAction(MGOnlineContentsListItem item, MGTaskManager.ConnectionNotifyListener listener, DownloadPlan plan,
                                           boolean visible, MGLicense license, boolean reset) {
        MGLicense lic = license != null ? license : loadLicenseForId(item.contentId, LoadLicenseSortMode.NONE);
        if (lic != null && isLicenseComplete(lic, fileManager)) {
            return true;
        }
        downloadManager.requestDownload(item.contentId, visible, listener, plan, false);
        return false;
    }

    /** Reports the outcome of a download request of the store to its listener. */
    public final void notifyDownloadResult(Context context, MGOnlineContentsListItem item, MGTaskManager.ConnectionNotifyListener listener,
                                           DownloadPlan plan, boolean reset, boolean result) {
        if (listener != null) {
            listener.onNotify(0, result ? 0 : -1, item.contentId, null, null);
        }
    }

    static boolean hasJarFile(MGLicense license, MGFileManager fileManager) {
        return license != null && isLicenseComplete(license, fileManager);
    }

    /** Whether the item may be downloaded now (downloaded is false: only checked). */
    public final boolean canDownload(MGOnlineContentsListItem item, boolean download) {
        return item != null && !isContentsLocked(item.contentId) && (item.isPurchased() || item.isFree());
    }

    public final void prepareItem(MGOnlineContentsListItem item, boolean download) {
        item.setQueued(download);
        item.flushStatus();
    }

    /** A content with a running delayed check is locked. */
    public final boolean isContentsLocked(String contentId) {
        return delayEvaluationCids.contains(contentId);
    }

    public final boolean isStreamingContents(MGOnlineContentsListItem item) {
        return item != null && streamingContents.contains(item.contentId);
    }

    public final void markStreamingStarted(String contentId) {
        streamingContents.add(contentId);
    }

    public final void updateLicenseDate(String contentId, Date date) {
        // A licence under a PPV or rental right (LicenseAcquirer dates it now) leaves the item not bought.
        PpvRights rights = ppvManager.getCurrentRights();
        if ((rights == null || !contentId.equals(rights.contentId)) && databaseManager.getPpvRentalRightsId(contentId) == -1) {
            setContentPurchasedDate2(contentId, date);
        }
    }

    static void removeLicense(String contentId) {
        deleteLicenseFile(contentId);
    }

    /** The contents infos of a downloaded content, from its info file. */
    static ArrayList<ContentsInfo> getContentsInfoList(String contentId) {
        return loadContentsInfo(contentId);
    }

    /** Whether the stored licence of the item is missing or of another format than contentFormat. */
    final boolean needsLicense(MGOnlineContentsListItem item, int contentFormat) {
        MGLicense license = loadLicenseForId(item.contentId, LoadLicenseSortMode.NONE);
        return license == null || license.contentFormat != contentFormat;
    }

    /**
     * Checks a downloaded content's files against its licence (the new one in params, else the
     * stored one); a failure marks the item with a download error and tells the listener.
     */
    final boolean checkContent(MGOnlineContentsListItem item, MGOnlineContentsListItem target, DownloadPlan option, ContentsInfo header,
                               MGLicense params, MGLicense oldLicense, DelayEvaluationMode mode, MGTaskManager.ConnectionNotifyListener extra) {
        MGLicense license = params != null ? params : loadLicenseForId(item.contentId, LoadLicenseSortMode.SORT_FULL);
        boolean ok = license != null && header != null && checkLicenseItemsStrict(license, header, fileManager);
        if (!ok) {
            item.applyEvent(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOAD_ERROR);
        }
        if (extra != null) {
            extra.onNotify(0, ok ? 0 : -1, item.contentId, null, null);
        }
        return ok;
    }

    /** Stores the contents info of a downloaded content, with the licence version when there is a licence. */
    static boolean applyContentsInfo(MGLicense license, ContentsInfo info, MGDatabaseManager databaseManager) {
        if (info == null) {
            return false;
        }
        if (license != null) {
            info.licenseVersion = license.getVersionString();
        }
        ArrayList<ContentsInfo> list = new ArrayList<ContentsInfo>();
        list.add(info);
        return databaseManager.saveContentsInfos(list);
    }

    /**
     * Runs a store action on the item: the purchase, the download, or the start of the viewer
     * (which downloads first when the files are missing).
     */
    public final void executeAction(ACTION_TYPE actionType, Context context, MGOnlineContentsListItem item, boolean showErrorDialog,
                                    MGTaskManager.ConnectionNotifyListener listener, boolean downloadChecked, boolean resetRetry,
                                    boolean retainOnCancel, PurchaseProcess process) {
        DownloadPlan plan = new DownloadPlan(downloadChecked, item.isFreeBundled(), resetRetry, false);
        switch (actionType) {
            case PURCHASE:
                purchaseContent(context, item, listener, downloadChecked, resetRetry, retainOnCancel, null, process);
                break;
            case DOWNLOAD:
                downloadManager.requestDownload(item.contentId, showErrorDialog, listener, plan, false);
                break;
            case START_VIEWER:
                startViewerAction(item, listener, plan, showErrorDialog, null, false);
                break;
        }
    }

    /**
     * When the content is the bundle of a lump (bulk) purchase, the download of its pending
     * sub-contents starts, once.
     */
    public final void runLumpPurchaseContentsIfNeeded(String contentId) {
        List<String> ids = pendingIds;
        if (ids == null || ids.isEmpty()) {
            return;
        }
        pendingIds = null;
        for (String id : ids) {
            if (!id.equals(contentId)) {
                downloadManager.requestDownload(id, false, notifyListener, new DownloadPlan(true, false, false, false), true);
            }
        }
    }

    /** Progress counts at which a downloading item refreshes its status: the first file and every tenth. */
    static boolean isRefreshCount(int count) {
        return count == 1 || (count > 0 && count % 10 == 0);
    }

    /**
     * Checks a downloaded content's files against its licence later, in the delayed-check
     * service; the content is locked until then.
     */
    final void startDelayedContentCheck(String contentId, ContentCheckDelayEvaluationPreData preData) {
        delayEvaluationCids.add(contentId);
        delayEvaluationPreDataMap.put(contentId, preData);
        Intent intent = new Intent(context, MGContentsManagerDoCheckContentDelayEvaluationFullIntentService.class);
        intent.putExtra("CID", contentId);
        context.startService(intent);
    }

    // ---------------------------------------------------------------- deletion

    /**
     * Deletes the downloaded files and licence of a content before it returns true; the item then
     * reads bought-not-downloaded and the listener is called on the main thread. False when the
     * content is locked.
     */
    public final boolean deleteDownloadContents(final String contentId, final DeleteDownloadContentsListener listener) {
        if (contentId == null || isContentsLocked(contentId)) {
            return false;
        }
        deleteContents(contentId, DeletionTarget.DELETE_ALL);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MGOnlineContentsListItem item = getOnlineItem(contentId);
                if (item != null) {
                    item.setStatus(item.isPurchased() ? ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED
                            : ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED);
                }
                if (listener != null) {
                    listener.onDeleted();
                }
            }
        });
        return true;
    }

    // ---------------------------------------------------------------- contents list

    /** Fetches the content from the server into the cache and the database; the listener hears the result. */
    public final void requestContentsList(final String contentId, final MGTaskManager.GetContentsListConnectionListener listener, final boolean force) {
        requestContentsChunk(this, Arrays.asList(contentId), listener, force);
    }

    /** Fetches the content from the server and waits for it (call off the main thread); null when the fetch fails. */
    public final MGOnlineContentsListItem getOnlineItemFromServer(String contentId) {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        final int[] error = {-1};
        requestContentsList(contentId, new MGTaskManager.GetContentsListConnectionListener() {
            @Override
            public void onContentsListAcquired(int errorCode, String responceDateTime) {
                error[0] = errorCode;
                done.countDown();
            }
        }, true);
        try {
            done.await();
        } catch (InterruptedException e) {
            return null;
        }
        return error[0] == 0 ? getOnlineItem(contentId) : null;
    }

    /**
     * Fetches the listed contents (contents/list.json by content id) on the background handler
     * and stores them through ContentsV1Tool (a bought item keeps its purchase's kind and price).
     * Built on the main thread, since the executor posts its results to a handler of the thread
     * that builds it.
     */
    public static void requestContentsChunk(final MGPurchaseContentsManager manager, final List<String> contentIds,
                                     final MGTaskManager.GetContentsListConnectionListener listener, final boolean force) {
        manager.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ListByCidExecutor executor = new ListByCidExecutor(manager.context, contentIds, listener, force, true, CONNECTION_ID_PREFIX) {
                    @Override
                    protected boolean updateDatabase(String data, DbUpdatedListener dbUpdatedListener) {
                        ArrayList<String> updated = new ArrayList<String>();
                        // data is the cache key of the response, the file that the list was downloaded to.
                        UpdateDbResult result = manager.contentsV1Tool.addContentsList(MGFileManager.getFilePathWithLookup(data, false), null, false, 0,
                                new ContentsV1ToolAddProcess(manager.contentsV1Tool, updated), updated);
                        dbUpdatedListener.onDbUpdated(result, updated);
                        return result == UpdateDbResult.RESULT_OK;
                    }
                };
                executor.setManagers(manager, manager.accountManager, manager.fileManager);
                synchronized (manager.listByCidExecutors) {
                    manager.listByCidExecutors.add(executor);
                }
                manager.workHandler.post(executor);
            }
        });
    }

    /**
     * One page of the contents of a subscription (contents?serial_name=&lt;id&gt;&amp;type=sub), parsed;
     * null when the request fails.
     */
    public final LightContentsList loadSubscriptionContents(String accountId, String subscriptionId, String order, int page, int perPage) {
        MGConnectionManager.MGResponse res = ConnectV2Contents.requestSerialContents(accountId, MGConnectionManager.contentsBasePath, order, page, perPage, subscriptionId);
        if (res == null || MGConnectionManager.errorStringToCode(res.errorCode) != 0) {
            return null;
        }
        return getLightContentsList(res.body, null);
    }

    /**
     * A page of the light contents list (api4app/v2/contents) whose contents hold the tags of
     * tagCondition ([["group","tag"],...]) and of tags ("group:tag"), and none of exclusiveTags
     * (group to tag); offset and count choose the page. Null when the request fails.
     */
    public final LightContentsList loadLightContentsList(String tagCondition, List<String> tags, String keyword, String serialName, String order,
                                                         int offset, int count, LinkedHashMap<String, String> exclusiveTags,
                                                         Integer withinDaysFromStart, Integer withinDaysBeforeStop) {
        List<String> required = new ArrayList<String>();
        List<String> excluded = new ArrayList<String>();
        try {
            if (tagCondition != null) {
                JSONArray pairs = new JSONArray(tagCondition);
                for (int i = 0; i < pairs.length(); i++) {
                    required.add(URLEncoder.encode(pairs.getJSONArray(i).getString(0) + ":" + pairs.getJSONArray(i).getString(1), "UTF-8"));
                }
            }
            if (tags != null) {
                for (String tag : tags) {
                    required.add(URLEncoder.encode(tag, "UTF-8"));
                }
            }
            if (exclusiveTags != null) {
                for (Map.Entry<String, String> e : exclusiveTags.entrySet()) {
                    excluded.add(URLEncoder.encode(e.getKey() + ":" + e.getValue(), "UTF-8"));
                }
            }
            int perPage = Math.max(1, count);
            StringBuilder url = new StringBuilder(MGConnectionManager.contentsBasePath).append("?page=").append(offset / perPage + 1)
                    .append("&per_page=").append(perPage);
            if (keyword != null) {
                url.append("&keyword=").append(URLEncoder.encode(keyword, "UTF-8"));
            }
            MGConnectionManager.MGResponse res = ConnectV2Contents.requestFilteredLightContents(getUserId(), url.toString(),
                    required.isEmpty() ? null : TextUtils.join(",", required), null,
                    serialName == null ? null : URLEncoder.encode(serialName, "UTF-8"),
                    order == null ? null : URLEncoder.encode(order, "UTF-8"),
                    excluded.isEmpty() ? null : TextUtils.join(",", excluded), withinDaysFromStart, withinDaysBeforeStop);
            if (res == null || MGConnectionManager.errorStringToCode(res.errorCode) != 0) {
                return null;
            }
            return getLightContentsList(res.body, null);
        } catch (Exception e) {
            Log.e("PUBLIS", "MGPurchaseContentsManager:loadLightContentsList bad condition " + e);
            return null;
        }
    }

    /**
     * Asks billing for the prices of the subscription items (their short ids are the product ids);
     * the observer gets the product details (null when billing has none) on a worker thread.
     */
    public final void requestPriceInfo(List<MGOnlineContentsListItem> items, final java.util.Observer observer) {
        List<String> skus = new ArrayList<String>();
        for (MGOnlineContentsListItem item : items) {
            skus.add(item.getShortId());
        }
        ((com.talbeza.android.sh_naruto.PBApplication) context.getApplicationContext()).getBillingManager().billingService.requestSkuDetails("subs", skus,
                new com.talbeza.android.sh_naruto.inapp_billing.BillingManager.BillingGetSkuDetailsListener() {
                    @Override
                    public void onSkuDetailsReceived(com.talbeza.android.sh_naruto.inapp_billing.BillingConsts.ResponseCodeV3Api responseCode,
                                                     List<com.talbeza.android.sh_naruto.inapp_billing.BillingSkuDetail> skuDetails) {
                        observer.update(null, skuDetails);
                    }
                });
    }

    /** The online items of the given ids that are known, in order. */
    public final ArrayList<MGOnlineContentsListItem> getItemsByIds(List<String> contentIds) {
        ArrayList<MGOnlineContentsListItem> items = new ArrayList<MGOnlineContentsListItem>();
        for (String id : contentIds) {
            MGOnlineContentsListItem item = getOnlineItem(id);
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    public static int getContentsCount() {
        return getContentsCacheSize();
    }

    /** Whether the contents list update runs. */
    public final boolean isUpdatingContents() {
        return contentsSyncTask.running;
    }

    /** Whether any list, sync or purchase work runs. */
    public final boolean isProcessing() {
        synchronized (buyContentsInfos) {
            if (!buyContentsInfos.isEmpty()) {
                return true;
            }
        }
        return contentsSyncTask.running;
    }

    /** Whether the contents list was received once since start. */
    public final boolean isContentsListReceived() {
        return contentsListReceived;
    }

    /** Whether a purchase waits for its check order. */
    public final boolean hasOrderingRequest() {
        synchronized (buyContentsInfos) {
            for (BuyContentsInfo info : buyContentsInfos.values()) {
                if (!info.checkOrderDone) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A forced user-data sync merged its items into the list held; it fetched no contents list, so the list is not
     * marked received (the first screen's start still fetches it). The snapshot is built again on the next read.
     */
    final void onSyncSucceeded() {
        contentsListSnapshot = null;
    }

    /** A forced user-data sync failed: the list snapshot is built again on the next read. */
    static void onSyncFailed() {
        contentsListSnapshot = null;
    }

    /** Prepares the caches for a sync: the downloaded items are read again. */
    static void prepareSync() {
        restoreCachedItems();
    }

    /** Called when an activity starts: the contents list is fetched when it never was. */
    public final void onActivityStart() {
        if (databaseManager.hasContentsTables() && contentListDataMover.getStatus() == AsyncTask.Status.PENDING) {
            needMoveContentListData = true;
            migrating = true;
            contentListDataMover.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }
        if (needMoveContentListData) {
            return;
        }
        if (!contentsListReceived && !contentsSyncTask.running) {
            contentsSyncTask.start(true);
        }
    }

    public final void onAccountSignedIn() {
        contentsSyncTask.start(false);
    }

    public final void onAccountSignedOut() {
        cancelAllTasks();
        evictAllCachedItems();
        contentsListReceived = false;
    }

    /** Stops the list update and the cover task. */
    public final void cancelAllTasks() {
        contentsSyncTask.cancel();
        synchronized (coverLock) {
            if (coverTask != null) {
                coverTask.cancel(false);
            }
        }
    }

    /** Starts the purchases that waited for the sign-in. */
    public final void resumePendingTasks() {
        synchronized (buyContentsInfos) {
            for (String contentId : new ArrayList<String>(buyContentsInfos.keySet())) {
                MGOnlineContentsListItem item = getOnlineItem(contentId);
                if (item != null && item.isQueued()) {
                    connectionNotifyListener.onNotify(0, 5, contentId, null, null);
                }
            }
        }
    }

    /**
     * Drops what the caches keep of a content besides its list item (detail entry, sub contents).
     * No contentsLock is taken: checkOrder's download result runs this under the list's read lock.
     */
    final void clearCacheInfo(String contentId) {
        onlineItemCache.removeDetailItem(contentId);
        subContentsCache.remove(contentId);
    }

    /**
     * A downloaded content's info file was imported: its permission and status are taken again,
     * and its files are checked against its licence a little later in the delayed-check service.
     */
    final void onContentsImported(String contentId) {
        refreshContentsPermission(contentId);
        MGOnlineContentsListItem item = getOnlineItem(contentId);
        if (item != null) {
            item.flushStatus();
            ContentsInfo info = databaseManager.getContentsInfo(contentId);
            MGLicense license = loadLicenseForId(contentId, LoadLicenseSortMode.SORT_FULL);
            if (info != null && license != null) {
                ContentCheckDelayEvaluationPreData preData = new ContentCheckDelayEvaluationPreData();
                preData.waitBeforeCheck = true;
                preData.header = info;
                preData.target = item;
                preData.params = license;
                startDelayedContentCheck(contentId, preData);
            }
        }
    }

    /** The contents list tables were moved: the list may be read again. */
    final void finishContentListMove() {
        needMoveContentListData = false;
        migrating = false;
    }

    /** True while the contents list tables are moved into their own database. */
    public static boolean isMigrating() {
        return migrating;
    }

    /** Runs the task on the manager's background handler. */
    public final void postTask(Runnable task) {
        workHandler.post(task);
    }

    /** Whether a subscription that ends at expireDate has ended; no date means it has not. */
    static boolean isSubscriptionExpired(Date expireDate) {
        return expireDate != null && expireDate.before(new Date());
    }

    /** Whether the content is known and purchased. */
    public static boolean isPurchased(String contentId) {
        MGOnlineContentsListItem item = getOnlineItem(contentId);
        return item != null && item.isPurchased();
    }

    public final void releaseCache() {
        evictAllCachedItems();
    }

    // ---------------------------------------------------------------- PPV

    /** Checks one rental right (ppv_rental_rights/&lt;id&gt;/check) on a worker thread. */
    public final void getPpvRentalRightsById(int rightsId, PpvManager.GetPpvRentalRightListener listener) {
        new Thread(new PpvRentalRightFetcher(ppvManager, rightsId, listener)).start();
    }

    /** The rental rights of one work (ppv_rental_rights?work_id_token=). */
    public final void getPpvRentalRightsByWork(String workIdToken, PpvManager.GetPpvRentalRightListener listener) {
        ppvManager.getPpvRentalRight2(1, 100, new ArrayList<PpvRentalRight>(), workIdToken, listener);
    }

    /** Remembers when the rental of the item was first opened. */
    public final void setRentalAccessDate(MGOnlineContentsListItem item, Date date) {
        rentalAccessDates.put(item.contentId, date);
    }

    /** When the rental of the content was first opened, or null. */
    public final Date getRentalAccessDate(String contentId) {
        return rentalAccessDates.get(contentId);
    }

    // ---------------------------------------------------------------- covers

    static boolean needsCoverRefresh(String contentId) {
        return !CoverUtils.isTmpFileExisting(contentId);
    }

    /** Starts the cover task on the main thread when none runs. */
    final void requestCovers() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (coverTask == null) {
                    synchronized (coverLock) {
                        coverTask = new CoverLoadTask();
                        coverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });
    }

    final MGOnlineContentsListItem nextCoverItem() {
        return coverRetrieveRegister.next();
    }

    final boolean shouldStop() {
        return coverRetrieveRegister.isEmpty();
    }

    final void notifyCoverTaskState(ObserverNotificationInfo.GetImageTaskInfo.GetImageTaskNotificationType type) {
        ObserverNotificationInfo info = new ObserverNotificationInfo();
        info.observerType = ObserverNotificationInfo.ObserverType.GET_IMAGE_TASK_OBSERVER;
        info.getImageTaskInfo = new ObserverNotificationInfo.GetImageTaskInfo(type);
        setChanged();
        notifyObservers(info);
    }

    /**
     * Background loop that downloads covers one item at a time until cancelled or until no item
     * is left.
     */
    final class CoverLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            while (!isCancelled() && !shouldStop()) {
                MGOnlineContentsListItem content = nextCoverItem();
                // Downloads only when the item is not registered and has a cover URL.
                if (content != null && !content.isRegistered() && content.getCoverUrl() != null
                        && needsCoverRefresh(content.contentId)) {
                    // Registered stays true only during the download.
                    content.setRegistered(true);
                    MGConnectionManager.MGResponse result = MGConnectionManager.downloadTempFile(content.getCoverUrl(), content.contentId, fileManager);
                    if ((result != null) && (MGConnectionManager.errorStringToCode(result.errorCode) == 0)) {
                        CoverUtils.updateStampA(content.contentId, content.fileSize, databaseManager);
                    }
                    content.setRegistered(false);
                }
                try {
                    // A 100 ms pause between items throttles the loop.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            notifyCoverTaskState(ObserverNotificationInfo.GetImageTaskInfo.GetImageTaskNotificationType.TASK_BEGIN);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishCoverTask();
        }

        @Override
        protected void onCancelled() {
            finishCoverTask();
        }

        private void finishCoverTask() {
            synchronized (coverLock) {
                coverTask = null;
            }
            notifyCoverTaskState(ObserverNotificationInfo.GetImageTaskInfo.GetImageTaskNotificationType.TASK_END);
        }
    }

    // ---------------------------------------------------------------- sub contents

    /** The sub content ids of a check answer: [{"content_id":...}, ...]. */
    static List<String> parseSubContentsIds(byte[] body) {
        List<MGTaskManager.ConnectionNotifyListener.SubContent> subs = MGDownloadManager.parseSubContents(body);
        if (subs == null) {
            return null;
        }
        List<String> ids = new ArrayList<String>();
        for (MGTaskManager.ConnectionNotifyListener.SubContent sub : subs) {
            ids.add(sub.contentId);
        }
        return ids;
    }

    /**
     * Checks the latest sub contents for one item. The only result codes it produces are 0, 5
     * and -7.
     */
    static CheckLatestSubContentsResult checkLatestSubContents(MGPurchaseContentsManager manager, MGOnlineContentsListItem item) {
        MGConnectionManager.MGResponse result = MGConnectionManager.connectMyUserContentsCheck(manager.context, item.contentId, APP_ID, APP_VERSION, manager.getUserId(), item.volumeNumber, item.getCver());
        if (result == null) {
            return new CheckLatestSubContentsResult(-7, null);
        }
        // Status 200 yields success with just the item's own id.
        if (result.statusCode == 200) {
            return new CheckLatestSubContentsResult(0, Arrays.asList(new String[]{item.contentId}));
        }
        int errorCode = MGConnectionManager.errorStringToCode(result.errorCode);
        List<String> subIds = null;
        // Only error 5 keeps the parsed sub ids. Every other error collapses to -7 with no ids.
        if (errorCode != 5) {
            errorCode = -7;
        } else {
            subIds = parseSubContentsIds(result.body);
        }
        return new CheckLatestSubContentsResult(errorCode, subIds);
    }

    // ---------------------------------------------------------------- the contents list update

    /**
     * Fetches the contents list from the CDN page by page (api4app/v1/contents), stores each page
     * through ContentsV1Tool in the cache and the database, and tells the observers and the sync
     * listener how it went; with an account signed in, it then runs the user contents sync, which
     * marks the account's purchases. One update runs at a time.
     */
    static final class UpdateContentsListExecutor {
        final MGPurchaseContentsManager manager;
        final MGPurchaseContentsManager purchaseContentsManager;
        volatile boolean running = false;
        volatile boolean stopped = false;
        boolean syncFinished = false;
        String connectInfo;
        MGTaskManager.GetContentsListConnectionListener listener;
        private int retryCount = 0;
        private int pageCount = 0;
        private int currentPage = 0;
        private AsyncTask<Void, Void, Integer> task;
        static final int PER_PAGE = 100;

        UpdateContentsListExecutor(MGPurchaseContentsManager manager) {
            this.manager = manager;
            this.purchaseContentsManager = manager;
        }

        final int getRetryCount() {
            return retryCount;
        }

        final void setRetryCount(int n) {
            retryCount = n;
        }

        final int getPageCount() {
            return pageCount;
        }

        final void setPageCount(int n) {
            pageCount = n;
        }

        final int getCurrentPage() {
            return currentPage;
        }

        final boolean isCancelled() {
            return stopped;
        }

        /** Starts an update unless one runs; isFirstTime replaces the list in the database. */
        final synchronized void start(final boolean isFirstTime) {
            if (running) {
                return;
            }
            running = true;
            stopped = false;
            syncFinished = false;
            manager.notifyBookShelfUpdate(UpdateBookShelfNotificationType.UPDATE_START, null);
            task = new AsyncTask<Void, Void, Integer>() {
                MGConnectionManager.MGResponse lastResponse;

                @Override
                protected Integer doInBackground(Void... params) {
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                    // The list in use is saved: the screens read it while the pages build the new one.
                    clearContentsCache();
                    int page = 1;
                    int total = 1;
                    ArrayList<String> updated = new ArrayList<String>();
                    do {
                        if (stopped) {
                            return -7;
                        }
                        currentPage = page;
                        String cacheKey = requestIdPrefix + UUID.randomUUID().toString();
                        String url = String.format(MGConnectionManager.contentsV1PageFormat, page, PER_PAGE);
                        MGConnectionManager.MGResponse res = ConnectV1Contents.requestContentsDefault(manager.context, connectInfo, APP_ID, url,
                                SLIM_CONFIG.epubFormats, SLIM_CONFIG.metadataTagGroup, SLIM_CONFIG.clientParams, null, manager.fileManager, cacheKey);
                        lastResponse = res;
                        int code = res == null ? -7 : MGConnectionManager.errorStringToCode(res.errorCode);
                        if (code != 0 && code != 11) {
                            return code;
                        }
                        if (code == 0) {
                            total = Math.max(1, res.totalPages);
                        }
                        pageCount = total;
                        String path = code == 0 ? MGFileManager.getFilePathWithLookup(res.cacheKey, false) : "empty_v1_json";
                        UpdateDbResult result = manager.contentsV1Tool.addContentsList(path, new MGTaskManager.Cancellable() {
                            @Override
                            public boolean checkCancelled() {
                                return stopped;
                            }
                        }, isFirstTime && page == 1, page - 1, new ContentsV1ToolAddProcess(manager.contentsV1Tool, updated), updated);
                        if (result != UpdateDbResult.RESULT_OK && result != UpdateDbResult.RESULT_OK_RECEIVE_CONTENT_EMPTY) {
                            return -8;
                        }
                        page++;
                    } while (page <= total);
                    return 0;
                }

                @Override
                protected void onPostExecute(Integer code) {
                    finish(code, lastResponse);
                }

                @Override
                protected void onCancelled() {
                    finish(-7, null);
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        private void finish(int code, MGConnectionManager.MGResponse response) {
            synchronized (this) {
                running = false;
                syncFinished = true;
            }
            if (code != 0) {
                // The list saved at the start is the list again.
                restoreCachedItems();
            }
            ContentsManagerContentsSyncResultListener.Result result;
            if (code == 0) {
                manager.contentsListReceived = true;
                manager.refreshContentsList(false, true);
                applyUpdatedItems();
                result = ContentsManagerContentsSyncResultListener.Result.RESULT_OK;
            } else if (code == -7) {
                result = ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE;
            } else if (code == -8) {
                result = ContentsManagerContentsSyncResultListener.Result.RESULT_NG_WITH_DATABASE;
            } else {
                result = ContentsManagerContentsSyncResultListener.Result.RESULT_NG_WITH_NETWORK;
            }
            manager.notifyContentsListReceived(false, code == 0, true, true, code);
            manager.notifyBookShelfUpdate(UpdateBookShelfNotificationType.UPDATE_END, result);
            notifySyncResult(result, response);
            if (listener != null) {
                listener.onContentsListAcquired(code, null);
            }
            if (code == 0) {
                // The CONTENTSLIST_USER_DEPEND sync's work, not through SyncManager: the content sync that
                // the notices above start refuses to run while that type syncs. It requests on this thread.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        manager.toolsForSync.syncUserDepended(new ContentsManagerContentsSyncResultListener() {
                            @Override
                            public void onSyncResult(ContentsManagerContentsSyncResultListener.Result result, MGConnectionManager.MGResponse response) {
                            }
                        });
                    }
                });
            }
        }

        final void notifySyncResult(ContentsManagerContentsSyncResultListener.Result result, MGConnectionManager.MGResponse response) {
            ContentsManagerContentsSyncResultListener l = manager.syncResultListener;
            manager.syncResultListener = null;
            if (l != null) {
                l.onSyncResult(result, response);
            }
        }

        final void cancel() {
            stopped = true;
            if (task != null) {
                task.cancel(false);
            }
        }
    }
}
