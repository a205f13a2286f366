/*
 * Keeps the user's coin state and runs each coin request as an AsyncTask on the thread pool. The
 * background step calls MGConnectionManager, turns the reply into a result through toResult, and
 * decodes the JSON with the shared Gson. onPostExecute then stores any balance and calls the
 * listener. A balance passes through storeCoinInfo into coinInfoCache and balance, and then wakes
 * observer so that screens watching it can refresh. When a reply carries error code "110", the
 * task skips its listener and hands itself to an auth listener through reauthenticate.
 * updateCoinInfo and getCaRewardInfo each allow one running task, and purchaseCoinProduct allows
 * one purchase at a time.
 */
package com.talbeza.android.sh_naruto.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.talbeza.android.sh_naruto.CaRewardActivity;
import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.inapp_billing.BillingManager;
import com.talbeza.android.sh_naruto.inapp_billing.BillingPurchaseResult;
import com.talbeza.android.sh_naruto.inapp_billing.BillingRequestId;
import com.talbeza.android.sh_naruto.inapp_billing.BillingSkuDetail;
import com.talbeza.android.sh_naruto.coin.CoinPurchaseActivity;
import com.talbeza.android.sh_naruto.main.MainActivity;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * The user's coins: balance (coins/config), histories, bonus-coin events, the coin products and
 * the CA reward wall. Each request runs as an AsyncTask; a session that has expired ("110") signs
 * in again through the account manager and the task starts again. Listeners are called on the
 * main thread.
 */
public class CoinManager {
    /**
     * These are sent with the coin requests. The event-history request in
     * GetCustomEventHistoriesTask passes only APP_ID.
     */
    static final String APP_ID = "SHXM04A";
    static final String APP_VERSION = "2.1.6";

    /**
     * RESULT_OK needs status 200 and an error code that maps to 0 (see toResult). ALREADY_RUNNING
     * is made locally by updateCoinInfo and getCaRewardInfo, without any network call.
     */
    public enum CoinManagerResult {
        RESULT_OK,
        RESULT_FAILED_HTTP_ERROR,
        RESULT_FAILED_OFFLINE,
        RESULT_FAILED_ALREADY_RUNNING_PROCESS
    }

    /**
     * purchaseCoinProduct turns billing's final result into RESULT_OK or
     * RESULT_FAILED_UNAVAILABLE, and answers a second call made while a purchase is open with the
     * already-running value.
     */
    public enum PurchaseProductResult {
        RESULT_OK,
        RESULT_FAILED_ALREADY_RUNNING_PURCHASE_PROCESS,
        RESULT_FAILED_CREATE_DEVELOPERPAYLOAD,
        RESULT_CANCEL,
        RESULT_FAILED_UNAVAILABLE
    }

    /** The outcome of one coin request: the result kind and the app error code (0 when none). */
    public static class CoinManagerResponse {
        public final CoinManagerResult result;
        public final int errorCode;
        /**
         * The constructor does not set this, so it stays 0 unless GetCoinInfoFromServerTask fills
         * it in. That task writes -1 for a failure without an error code and the error code
         * otherwise.
         */
        public int statusCode;

        /**
         * errorCode is the number MGConnectionManager maps the server's error string to. Responses
         * made locally pass 0, and the notifyFailure methods pass -1.
         */
        public CoinManagerResponse(CoinManagerResult result, int errorCode) {
            this.result = result;
            this.errorCode = errorCode;
        }
    }

    /** Coin counts by kind, as the server sends them (also the "diff" of a history entry). */
    public static class CoinInfoBody {
        /**
         * A field the JSON leaves out keeps Java's default of 0, so a reply without one kind reads
         * as zero coins of that kind.
         */
        @SerializedName("purchased_coins")
        int purchasedCoins;
        @SerializedName("bonus_coins")
        int bonusCoins;
        @SerializedName("rental_coins")
        int rentalCoins;
        @SerializedName("sequence_coins")
        int sequenceCoins;
        @SerializedName("reading_coins")
        int readingCoins;
        @SerializedName("subscription_coins")
        int subscriptionCoins;
        @SerializedName("content_coins")
        int contentCoins;
        @SerializedName("present_coins")
        int presentCoins;
        @SerializedName("event_coins")
        int eventCoins;
    }

    /** The body of the coin answers: the balance, the histories an event added, the work medals. */
    static class CoinResponseBody {
        @SerializedName("coins")
        CoinInfoBody coins;
        /**
         * This is read from the top level of the reply, beside coins and not inside it. toCoinInfo
         * passes it to CoinInfo next to the event coins.
         */
        @SerializedName("extra_coins")
        int extraCoins;
        @SerializedName("work_medals")
        List<CoinInfo.WorkMedalInfo> workMedals;
        /**
         * The bonus requests fill this. BonusCoinTask hands the list unchanged to its subclass and
         * then to the listener, and it may be null.
         */
        @SerializedName("coin_histories")
        List<CoinHistory> coinHistories;

        final CoinInfo toCoinInfo() {
            // Without a coins object there is no CoinInfo, even when histories or medals came
            // back, so storeCoinInfo keeps the old balance.
            if (coins == null) {
                return null;
            }
            return new CoinInfo(coins.purchasedCoins, coins.bonusCoins, coins.rentalCoins, coins.sequenceCoins,
                    coins.readingCoins, coins.subscriptionCoins, coins.contentCoins, coins.presentCoins, extraCoins,
                    coins.eventCoins, workMedals);
        }
    }

    /** The last coin info the server gave. */
    public static class CoinInfoCache {
        /**
         * The field is volatile because onPostExecute writes it on the main thread through
         * storeCoinInfo, and the static getter may read it from any thread.
         */
        private volatile CoinInfo coinInfo;

        /** Null until a balance was received (and after reset). */
        public static CoinInfo getCoinInfo(CoinInfoCache cache) {
            // A caller that holds no cache gets null instead of a NullPointerException.
            return cache == null ? null : cache.coinInfo;
        }

        final void set(CoinInfo info) {
            coinInfo = info;
        }
    }

    /** Tells the screens that show the balance that it changed. */
    public static class CoinObserver extends Observable {
        public final void notifyChanged() {
            // java.util.Observable ignores notifyObservers unless setChanged was called first, so
            // the two calls go together.
            setChanged();
            notifyObservers();
        }
    }

    public interface GetCoinInfoListener {
        void onGetCoinInfo(CoinManagerResponse response, CoinInfo coinInfo);
    }

    public interface NotificationForBonusCoinListener {
        void onBonusCoinResult(CoinManagerResponse response, CoinInfo coinInfo, List<CoinHistory> coinHistories);
    }

    public interface GetCoinHistoriesListener {
        void onCoinHistories(CoinManagerResponse response, List<CoinHistory> histories);
    }

    public interface GetCustomEventHistoriesListener {
        void onCustomEventHistories(CoinManagerResponse response, List<CoinUserEventHistory> histories);
    }

    public interface GetCaRewardInfoListener {
        void onGetCaRewardInfo(CoinManagerResponse response, CaRewardInfo caRewardInfo);
    }

    public interface GetCoinProductInfoListener {
        void onGetCoinProductInfo(CoinManagerResponse response, List<CoinProductInfo> coinProductInfoList);
    }

    public interface PurchaseCoinProductListener {
        void onPurchaseCoinProduct(PurchaseProductResult result);
    }

    /**
     * Each task is handed this context, and application() casts its application context.
     */
    public final Context context;
    public final CoinInfoCache coinInfoCache = new CoinInfoCache();
    public final CoinObserver observer = new CoinObserver();
    /**
     * purchaseCoinProduct starts billing on the first activity in this list. When the list is
     * empty it falls back to mainActivity.
     */
    public final List<Activity> activities = new ArrayList<Activity>();
    public MainActivity mainActivity;
    /** The available coins last received. */
    public int balance;
    /** 0: idle, 1: a coin info request is running. */
    public int requestState;
    /**
     * incrementExecutedAddCoinCount is the only thing in this class that changes this count, and
     * reset() does not clear it.
     */
    public int executedAddCoinCount;
    /**
     * This holds the balance task that updateCoinInfo started last, and its status decides whether
     * a new one may start. Tasks started by getCoinInfo are not kept here.
     */
    GetCoinInfoFromServerTask coinInfoTask;
    /**
     * This holds the task that getCaRewardInfo started last. It is checked the same way as
     * coinInfoTask.
     */
    GetCaRewardInfoFromServerTask caRewardInfoTask;
    /**
     * One Gson instance serves the background threads of every task. Gson keeps no per-call state,
     * so sharing it across threads works.
     */
    private final Gson gson = new Gson();

    public CoinManager(Context context) {
        this.context = context;
    }

    private PBApplication application() {
        // This throws ClassCastException unless the application object is a PBApplication. Tasks
        // reach the device id, the account manager and billing through here.
        return (PBApplication) context.getApplicationContext();
    }

    final String deviceId() {
        return application().getDeviceId_2();
    }

    /** Starts a sign-in with the stored account; the listener restarts the task when it succeeds. */
    final void reauthenticate(MGAccountManager.AccountManagerAuthListener listener) {
        MGAccountManager accountManager = application().getAccountManager();
        // The sign-in is queued with the stored account and password, and this method returns at
        // once. The listener decides what happens when the sign-in completes.
        accountManager.enqueueAuth(accountManager.getAccount(), accountManager.getPassword(), listener);
    }

    /** Maps a response to a result: offline without a status, HTTP error for any error code. */
    static CoinManagerResult toResult(MGConnectionManager.MGResponse response) {
        // A null response or status -1 counts as no connection. Example: status 200 with an error
        // string that maps to 0 gives RESULT_OK. Status 200 with a nonzero mapped code, or status
        // 500, gives RESULT_FAILED_HTTP_ERROR.
        if (response == null || response.statusCode == -1) {
            return CoinManagerResult.RESULT_FAILED_OFFLINE;
        }
        if (response.statusCode != 200 || MGConnectionManager.errorStringToCode(response.errorCode) != 0) {
            return CoinManagerResult.RESULT_FAILED_HTTP_ERROR;
        }
        return CoinManagerResult.RESULT_OK;
    }

    /** True when the server said that the session has expired. */
    static boolean isSessionExpired(MGConnectionManager.MGResponse response) {
        // This compares the raw error string, before any mapping to a number. A null response
        // never counts as expired.
        return response != null && "110".equals(response.errorCode);
    }

    final CoinResponseBody parseBody(byte[] body) {
        // Null means either no body or a body that could not be decoded. Callers check res.body
        // themselves to tell the two apart.
        if (body == null) {
            return null;
        }
        try {
            // An unsupported charset and any Gson parse error both land in the catch below, where
            // they are only logged.
            return gson.fromJson(new String(body, "UTF-8"), CoinResponseBody.class);
        } catch (Exception e) {
            Log.e("PUBLIS", "CoinManager: bad coin response " + e);
            return null;
        }
    }

    final void storeCoinInfo(CoinInfo info) {
        // A failed or empty answer passes null here. The previous cache and balance stay, and the
        // observer is not woken.
        if (info != null) {
            coinInfoCache.set(info);
            // balance copies the available coins of the new CoinInfo, so screens can read it
            // without going through the cache.
            balance = info.getAvailableCoins();
            observer.notifyChanged();
        }
    }

    // ---- balance

    /** Asks the server for the balance; the listener is called after this returns, with the server's answer. */
    public final void getCoinInfo(GetCoinInfoListener listener) {
        // This does not check for a running task, so it can run beside one started by
        // updateCoinInfo. The task it makes is not kept in coinInfoTask.
        new GetCoinInfoFromServerTask(context, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Asks the server for the balance; a request already running answers ALREADY_RUNNING. */
    public final synchronized void updateCoinInfo(GetCoinInfoListener listener) {
        // The method is synchronized so that two callers cannot both see no running task and each
        // start one. AsyncTask sets FINISHED only after onPostExecute returns, so a listener that
        // calls updateCoinInfo again from onGetCoinInfo is refused itself.
        if (coinInfoTask != null && coinInfoTask.getStatus() != AsyncTask.Status.FINISHED) {
            if (listener != null) {
                // The refusal goes to the listener at once, on the calling thread, and carries no
                // CoinInfo.
                listener.onGetCoinInfo(new CoinManagerResponse(CoinManagerResult.RESULT_FAILED_ALREADY_RUNNING_PROCESS, 0), null);
            }
            return;
        }
        coinInfoTask = new GetCoinInfoFromServerTask(context, listener);
        coinInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Asks the server for the balance after delayMillis (null: at once). */
    public final void requestCoinData(final Activity activity, Integer delayMillis, final GetCoinInfoListener listener) {
        // Example: null or 0 runs the request on the next pass of the main looper, and 1500 runs
        // it about 1.5 seconds later. Either way, updateCoinInfo then runs on the main thread.
        int delay = delayMillis == null ? 0 : delayMillis.intValue();
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                updateCoinInfo(listener);
            }
        }, delay);
    }

    /** Forgets the balance (sign-out, account change). */
    public final void reset() {
        // A task that is already running is not stopped. When its answer arrives, storeCoinInfo
        // fills the cache and balance again.
        coinInfoCache.set(null);
        balance = 0;
        // This is cleared even while a balance task runs. That task sets the flag only at its
        // start and clears it in onPostExecute.
        requestState = 0;
    }

    /** Forgets the balance and asks the server again. */
    public final void reloadCoin() {
        reset();
        // With no listener, a refusal because a task is already running is silent. The answer of
        // the running task then refills the cache.
        updateCoinInfo(null);
    }

    public final void incrementExecutedAddCoinCount() {
        executedAddCoinCount++;
    }

    // ---- histories

    /** Histories older than lessThanId (null: the newest), at most limit of them. */
    public final void getCoinHistories(Integer lessThanId, int limit, GetCoinHistoriesListener listener) {
        // The arguments go into GetCoinHistoriesTask's fields: no start date, lessThanId as the
        // end date and the limit as the filter. Example: getCoinHistories(null, 20, l) passes only
        // "20", and getCoinHistories(345, 20, l) also passes "345".
        new GetCoinHistoriesTask(context, null, lessThanId == null ? null : lessThanId.toString(),
                String.valueOf(limit), listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The history entry of the given history id, or null. */
    public static CoinHistory findRelatedHistory(int historyId, List<CoinHistory> histories) {
        if (histories == null) {
            return null;
        }
        // A linear scan returns the first entry with that id, so a duplicated id gives the earlier
        // entry.
        for (CoinHistory history : histories) {
            if (history.id == historyId) {
                return history;
            }
        }
        return null;
    }

    /** The subscription history entry whose event names this content or its subscription, or null. */
    public static CoinHistory findSubscriptionHistory(String contentId, String subscriptionId, List<CoinHistory> histories) {
        // A null contentId gives null even when subscriptionId is set, because the loop compares
        // contentId first.
        if (histories == null || contentId == null) {
            return null;
        }
        for (CoinHistory history : histories) {
            // Only entries whose event has type APPLY_SUBSCRIPTION or RENEW_SUBSCRIPTION count,
            // and the token may match either id. Example: with contentId "c1" and subscriptionId
            // "s1", a renew entry with token "s1" matches. An entry of another type with token
            // "c1" is skipped.
            if (history.event != null && (history.event.type == CoinHistory.HistoryType.APPLY_SUBSCRIPTION
                    || history.event.type == CoinHistory.HistoryType.RENEW_SUBSCRIPTION)
                    && (contentId.equals(history.event.eventIdToken) || (subscriptionId != null && subscriptionId.equals(history.event.eventIdToken)))) {
                return history;
            }
        }
        return null;
    }

    // ---- bonus coins

    /** Reports a custom event (an ad view, a campaign) with its result code; the server adds its bonus. */
    public final void notificationForBonusCoinByCustomEvent(String eventId, String resultCode, NotificationForBonusCoinListener listener) {
        // eventId and resultCode become the task's startDate and endDate fields, and its connect
        // passes them to connectEventResult in that order.
        new NotifyTheCompletionOfCustomEventTask(context, eventId, resultCode, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Reports that a content was read to its end; the server adds the reading bonus. */
    public final void notificationForBonusCoinByFinishReading(String contentId, NotificationForBonusCoinListener listener) {
        // The new balance in the reply goes through storeCoinInfo before the listener hears of it.
        new NotifyTheCompletionOfReadingContentTask(context, contentId, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // ---- CA reward

    public final synchronized void getCaRewardInfo(GetCaRewardInfoListener listener) {
        // This uses the same guard as updateCoinInfo, here for the CA reward task. The refusal
        // reaches the listener at once, with a null CaRewardInfo.
        if (caRewardInfoTask != null && caRewardInfoTask.getStatus() != AsyncTask.Status.FINISHED) {
            if (listener != null) {
                listener.onGetCaRewardInfo(new CoinManagerResponse(CoinManagerResult.RESULT_FAILED_ALREADY_RUNNING_PROCESS, 0), null);
            }
            return;
        }
        caRewardInfoTask = new GetCaRewardInfoFromServerTask(context, listener);
        caRewardInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // ---- coin products

    /** The coin products the store sells; each is matched with its billing SKU. */
    public final void requestCoinProductInfo(final GetCoinProductInfoListener listener) {
        new AsyncTask<Void, Void, List<CoinProductInfo>>() {
            // The anonymous task keeps response in a field so that doInBackground can set it and
            // onPostExecute can hand it to the listener.
            CoinManagerResponse response;

            @Override
            protected List<CoinProductInfo> doInBackground(Void... params) {
                // Unlike the other coin requests, this one sends no device id.
                MGConnectionManager.MGResponse res = MGConnectionManager.connectCoinProducts(APP_ID, APP_VERSION);
                CoinManagerResult result = toResult(res);
                response = new CoinManagerResponse(result, res == null ? 0 : MGConnectionManager.errorStringToCode(res.errorCode));
                // An OK reply without a body keeps RESULT_OK but gives the listener a null list.
                // Any failure also gives null.
                if (result != CoinManagerResult.RESULT_OK || res.body == null) {
                    return null;
                }
                try {
                    List<StoreCoinProductInfo> products = gson.fromJson(new String(res.body, "UTF-8"),
                            new TypeToken<List<StoreCoinProductInfo>>() {}.getType());
                    List<CoinProductInfo> list = new ArrayList<CoinProductInfo>();
                    // Gson returns null for a body that is empty or the JSON literal null, and the
                    // listener then gets an empty list instead of null.
                    if (products != null) {
                        // Each product is paired with the details (price, title) billing gives its SKU;
                        // the list rows read them, so a product billing does not know is left out.
                        List<String> skus = new ArrayList<String>();
                        for (StoreCoinProductInfo product : products) {
                            skus.add(product.androidProductId);
                        }
                        // getSkuDetails runs here on the pool thread. If it throws, the catch
                        // below reports RESULT_FAILED_HTTP_ERROR, as it does for bad JSON.
                        List<BillingSkuDetail> details = application().getBillingManager().billingService.getSkuDetails("inapp", skus);
                        // Products keep the server's order. A product that matched two details
                        // would be added twice.
                        for (StoreCoinProductInfo product : products) {
                            for (int i = 0; details != null && i < details.size(); i++) {
                                if (details.get(i).sku.equals(product.androidProductId)) {
                                    list.add(new CoinProductInfo(product, details.get(i)));
                                }
                            }
                        }
                    }
                    return list;
                } catch (Exception e) {
                    Log.e("PUBLIS", "CoinManager: bad coin_products " + e);
                    // This replaces the response built above. The result becomes
                    // RESULT_FAILED_HTTP_ERROR with error code 0, and the list is null.
                    response = new CoinManagerResponse(CoinManagerResult.RESULT_FAILED_HTTP_ERROR, 0);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<CoinProductInfo> list) {
                if (listener != null) {
                    listener.onGetCoinProductInfo(response, list);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The flag is set while a purchase waits for billing's answer. Only the observer below clears
     * it, so if billing never notifies, later purchases stay refused.
     */
    private boolean purchasingProduct = false;

    /** Hands the product to billing; one purchase at a time. */
    public final void purchaseCoinProduct(com.talbeza.android.sh_naruto.inapp_billing.BillingSkuDetail skuDetail, final PurchaseCoinProductListener listener) {
        if (purchasingProduct) {
            if (listener != null) {
                listener.onPurchaseCoinProduct(PurchaseProductResult.RESULT_FAILED_ALREADY_RUNNING_PURCHASE_PROCESS);
            }
            return;
        }
        purchasingProduct = true;
        final BillingManager billingManager = application().getBillingManager();
        // The product is stored on the shared BillingManager before the observer is added and the
        // purchase starts.
        billingManager.skuDetail = skuDetail;
        // The billing result ends the purchase: paid (final result 1000) or not.
        billingManager.addObserver(new java.util.Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // The observer removes itself on its first update, so each purchase gets at most
                // one answer and observers do not pile up across purchases.
                billingManager.deleteObserver(this);
                purchasingProduct = false;
                if (listener != null) {
                    // arg must be a BillingPurchaseResult, or the cast throws. Example:
                    // finalResult 1000 gives RESULT_OK, and any other value gives
                    // RESULT_FAILED_UNAVAILABLE.
                    listener.onPurchaseCoinProduct(((BillingPurchaseResult) arg).finalResult == 1000
                            ? PurchaseProductResult.RESULT_OK : PurchaseProductResult.RESULT_FAILED_UNAVAILABLE);
                }
            }
        });
        // The first listed activity hosts the purchase. With none listed, mainActivity is used,
        // and it may be null.
        billingManager.startPurchase(activities.isEmpty() ? mainActivity : activities.get(0), new BillingRequestId(skuDetail));
    }

    // ---- pages

    /** Opens a reward wall page in CaRewardActivity. */
    public static void openRewardWall(String url, Context context) {
        if (url == null || context == null) {
            return;
        }
        // The intent uses ACTION_VIEW with the URL as its data, but the explicit class sends it
        // only to CaRewardActivity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), context, CaRewardActivity.class);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or Android throws. An Activity opens the page in its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Opens the coin screen. */
    public final void openCoinScreen(Activity activity) {
        activity.startActivity(new Intent(activity, CoinPurchaseActivity.class));
    }

    /** Opens the coin screen at its free-coin part. */
    public final void openFreeCoinPage(Activity activity) {
        Intent intent = new Intent(activity, CoinPurchaseActivity.class);
        // openFreeCoinPage and openAdLanding share the "extra" key. The first puts "free_coin"
        // there. The second puts the spot id there, plus the tag id under "tag".
        intent.putExtra("extra", "free_coin");
        activity.startActivity(intent);
    }

    /** Opens the given page. */
    public final void openTargetPage(Activity activity, String url) {
        // This goes through openRewardWall, so a null url does nothing and the page opens in
        // CaRewardActivity.
        openRewardWall(url, activity);
    }

    /** Opens the coin screen for an ad spot and tag. */
    public final void openAdLanding(Activity activity, String spotId, String tagId) {
        Intent intent = new Intent(activity, CoinPurchaseActivity.class);
        intent.putExtra("extra", spotId);
        intent.putExtra("tag", tagId);
        activity.startActivity(intent);
    }

    // ---- tasks

    /** GET coins/config: the balance. */
    public class GetCoinInfoFromServerTask extends AsyncTask<Void, Void, CoinInfo> {
        /**
         * notifyFailure is static and gets the task as a parameter, so it reaches the CoinManager
         * through this field.
         */
        final CoinManager coinManager = CoinManager.this;
        final Context context;
        final GetCoinInfoListener listener;
        CoinManagerResponse response;
        /**
         * This is set on the pool thread when the session has expired. onPostExecute reads it and
         * takes the sign-in path instead of storing and notifying.
         */
        private boolean reauth;

        public GetCoinInfoFromServerTask(Context context, GetCoinInfoListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected CoinInfo doInBackground(Void... params) {
            // This is written from the pool thread and cleared in onPostExecute or notifyFailure.
            // The sign-in path does not clear it, so it stays 1 while the sign-in runs.
            requestState = 1;
            MGConnectionManager.MGResponse res = MGConnectionManager.connectCoinsConfig(APP_ID, APP_VERSION, deviceId());
            // On expiry, response stays null, and onPostExecute returns before using it.
            if (isSessionExpired(res)) {
                reauth = true;
                return null;
            }
            CoinManagerResult result = toResult(res);
            response = new CoinManagerResponse(result, res == null ? 0 : MGConnectionManager.errorStringToCode(res.errorCode));
            // The listeners (series coin dialog, main screen) take status 0 as success, as on a cached answer.
            response.statusCode = result != CoinManagerResult.RESULT_OK && response.errorCode == 0 ? -1 : response.errorCode;
            // A failed result returns before the body is read, so no balance is stored and the
            // listener gets a null CoinInfo.
            if (result != CoinManagerResult.RESULT_OK) {
                return null;
            }
            CoinResponseBody body = parseBody(res.body);
            // A body that exists but cannot be parsed turns OK into RESULT_FAILED_HTTP_ERROR with
            // status -1. A missing body stays OK, with a null CoinInfo.
            if (body == null && res.body != null) {
                response = new CoinManagerResponse(CoinManagerResult.RESULT_FAILED_HTTP_ERROR, 0);
                response.statusCode = -1;
            }
            return body == null ? null : body.toCoinInfo();
        }

        @Override
        protected void onPostExecute(CoinInfo info) {
            if (reauth) {
                // On this path the listener is not called and requestState stays as it was set.
                // The auth listener receives this task.
                reauthenticate(new GetCoinInfoAuthListener(this));
                return;
            }
            requestState = 0;
            // The balance is stored first, so the cache and the observers already hold it when the
            // listener runs.
            storeCoinInfo(info);
            if (listener != null) {
                listener.onGetCoinInfo(response, info);
            }
        }

        /**
         * Ends a task that has no answer: it clears requestState and reports
         * RESULT_FAILED_HTTP_ERROR with error code -1 and no CoinInfo.
         */
        static void notifyFailure(GetCoinInfoFromServerTask task) {
            task.coinManager.requestState = 0;
            if (task.listener != null) {
                task.listener.onGetCoinInfo(new CoinManagerResponse(CoinManagerResult.RESULT_FAILED_HTTP_ERROR, -1), null);
            }
        }
    }

    /** GET coins/config: the "ad" part, the CA reward wall. */
    public class GetCaRewardInfoFromServerTask extends AsyncTask<Void, Void, CaRewardInfo> {
        final CoinManager coinManager = CoinManager.this;
        final Context context;
        final GetCaRewardInfoListener listener;
        CoinManagerResponse response;
        private boolean reauth;

        public GetCaRewardInfoFromServerTask(Context context, GetCaRewardInfoListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected CaRewardInfo doInBackground(Void... params) {
            // This is the same coins/config request as the balance task, but the body is decoded
            // as CaRewardInfo. Neither the cache nor requestState is touched.
            MGConnectionManager.MGResponse res = MGConnectionManager.connectCoinsConfig(APP_ID, APP_VERSION, deviceId());
            if (isSessionExpired(res)) {
                reauth = true;
                return null;
            }
            CoinManagerResult result = toResult(res);
            response = new CoinManagerResponse(result, res == null ? 0 : MGConnectionManager.errorStringToCode(res.errorCode));
            if (result != CoinManagerResult.RESULT_OK || res.body == null) {
                return null;
            }
            try {
                return gson.fromJson(new String(res.body, "UTF-8"), CaRewardInfo.class);
            } catch (Exception e) {
                // A body that cannot be decoded gives RESULT_FAILED_HTTP_ERROR with error code 0
                // and a null CaRewardInfo.
                response = new CoinManagerResponse(CoinManagerResult.RESULT_FAILED_HTTP_ERROR, 0);
                return null;
            }
        }

        @Override
        protected void onPostExecute(CaRewardInfo info) {
            if (reauth) {
                // As in the balance task, the listener is skipped and this task goes to the auth
                // listener.
                reauthenticate(new CaRewardInfoAuthListener(this));
                return;
            }
            if (listener != null) {
                listener.onGetCaRewardInfo(response, info);
            }
        }

        static void notifyFailure(GetCaRewardInfoFromServerTask task) {
            if (task.listener != null) {
                // For a task that ends without an answer, this reports RESULT_FAILED_HTTP_ERROR
                // with error code -1 and no info.
                task.listener.onGetCaRewardInfo(new CoinManagerResponse(CoinManagerResult.RESULT_FAILED_HTTP_ERROR, -1), null);
            }
        }
    }

    /** GET coin_histories: startDate is greater_than, endDate less_than and eventFilter the limit. */
    public class GetCoinHistoriesTask extends AsyncTask<Void, Void, Void> {
        final CoinManager coinManager = CoinManager.this;
        final Context context;
        final String startDate;
        final String endDate;
        final String eventFilter;
        final GetCoinHistoriesListener listener;
        /**
         * This starts as RESULT_FAILED_OFFLINE and is replaced only once a response is handled.
         */
        CoinManagerResult result = CoinManagerResult.RESULT_FAILED_OFFLINE;
        List<CoinHistory> histories;
        private int errorCode;
        private boolean reauth;

        public GetCoinHistoriesTask(Context context, String startDate, String endDate, String eventFilter, GetCoinHistoriesListener listener) {
            this.context = context;
            this.startDate = startDate;
            this.endDate = endDate;
            this.eventFilter = eventFilter;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // startDate, endDate and eventFilter are passed in that order. getCoinHistories always
            // leaves startDate null.
            MGConnectionManager.MGResponse res = MGConnectionManager.connectCoinHistories(APP_ID, APP_VERSION, deviceId(), startDate, endDate, eventFilter);
            if (isSessionExpired(res)) {
                reauth = true;
                return null;
            }
            result = toResult(res);
            errorCode = res == null ? 0 : MGConnectionManager.errorStringToCode(res.errorCode);
            // A body that fails to parse turns the OK result into an HTTP error. errorCode keeps
            // the server's value, and histories stays null.
            if (result == CoinManagerResult.RESULT_OK && res.body != null) {
                try {
                    histories = gson.fromJson(new String(res.body, "UTF-8"), new TypeToken<List<CoinHistory>>() {}.getType());
                } catch (Exception e) {
                    result = CoinManagerResult.RESULT_FAILED_HTTP_ERROR;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (reauth) {
                reauthenticate(new GetCoinHistoriesAuthListener(this));
                return;
            }
            if (listener != null) {
                // histories is null after any failure. It can also be null on success when no body
                // came.
                listener.onCoinHistories(new CoinManagerResponse(result, errorCode), histories);
            }
        }
    }

    /** GET events/&lt;eventType&gt;/user_event_histories: startDate is the page, endDate per_page. */
    public class GetCustomEventHistoriesTask extends AsyncTask<Void, Void, Void> {
        final CoinManager coinManager = CoinManager.this;
        final Context context;
        final String startDate;
        final String endDate;
        final String eventType;
        final GetCustomEventHistoriesListener listener;
        CoinManagerResult result = CoinManagerResult.RESULT_FAILED_OFFLINE;
        List<CoinUserEventHistory> histories;
        private boolean reauth;

        public GetCustomEventHistoriesTask(Context context, String startDate, String endDate, String eventType, GetCustomEventHistoriesListener listener) {
            this.context = context;
            this.startDate = startDate;
            this.endDate = endDate;
            this.eventType = eventType;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // This sends only APP_ID and the device id, with the event type and the paging values.
            MGConnectionManager.MGResponse res = MGConnectionManager.connectEventHistories(APP_ID, deviceId(), eventType, startDate, endDate);
            if (isSessionExpired(res)) {
                reauth = true;
                return null;
            }
            result = toResult(res);
            if (result == CoinManagerResult.RESULT_OK && res.body != null) {
                try {
                    histories = gson.fromJson(new String(res.body, "UTF-8"), new TypeToken<List<CoinUserEventHistory>>() {}.getType());
                } catch (Exception e) {
                    result = CoinManagerResult.RESULT_FAILED_HTTP_ERROR;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (reauth) {
                reauthenticate(new GetCustomEventHistoriesAuthListener(this));
                return;
            }
            if (listener != null) {
                // The error code here is always 0, because this task does not keep the server's
                // code.
                listener.onCustomEventHistories(new CoinManagerResponse(result, 0), histories);
            }
        }
    }

    /** Runs one bonus request; the answer holds the new balance and the histories it added. */
    abstract class BonusCoinTask extends AsyncTask<Void, Void, Void> {
        final CoinManager coinManager = CoinManager.this;
        final Context context;
        final NotificationForBonusCoinListener listener;
        CoinManagerResult result = CoinManagerResult.RESULT_FAILED_OFFLINE;
        int errorCode;
        boolean reauth;

        BonusCoinTask(Context context, NotificationForBonusCoinListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /**
         * Each subclass supplies the request, where its parsed balance and histories are kept, and
         * its auth listener. doInBackground and onPostExecute stay shared.
         */
        abstract MGConnectionManager.MGResponse connect();

        abstract void store(CoinInfo coinInfo, List<CoinHistory> histories);

        abstract MGAccountManager.AccountManagerAuthListener authListener();

        @Override
        protected Void doInBackground(Void... params) {
            // connect and store run on the pool thread. coinInfo and histories are read back in
            // onPostExecute, and AsyncTask makes the writes visible there.
            MGConnectionManager.MGResponse res = connect();
            if (isSessionExpired(res)) {
                reauth = true;
                return null;
            }
            result = toResult(res);
            errorCode = res == null ? 0 : MGConnectionManager.mapErrorStringToCode(res.errorCode);
            if (result == CoinManagerResult.RESULT_OK) {
                CoinResponseBody body = parseBody(res.body);
                if (body != null) {
                    // store is called only for a parsed body, so after any failure coinInfo and
                    // histories return null. toCoinInfo can itself be null when the reply has no
                    // coins.
                    store(body.toCoinInfo(), body.coinHistories);
                } else if (res.body != null) {
                    // An unparsable body turns OK into an HTTP error. An OK reply with no body
                    // stays OK, with nothing stored.
                    result = CoinManagerResult.RESULT_FAILED_HTTP_ERROR;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (reauth) {
                reauthenticate(authListener());
                return;
            }
            // storeCoinInfo ignores null, so a failed bonus call leaves the balance as it was. A
            // good one updates the cache and wakes the observer before the listener runs.
            CoinInfo info = coinInfo();
            storeCoinInfo(info);
            if (listener != null) {
                // The listener gets the CoinInfo that was just stored and the histories listed in
                // the reply.
                listener.onBonusCoinResult(new CoinManagerResponse(result, errorCode), info, histories());
            }
        }

        abstract CoinInfo coinInfo();

        abstract List<CoinHistory> histories();
    }

    /** POST events/_use_of_app: the continuous-login bonus. */
    public class NotificationForBonusCoinByContinuousLoginTask extends BonusCoinTask {
        CoinInfo coinAmount;
        List<CoinHistory> loginDays;

        public NotificationForBonusCoinByContinuousLoginTask(Context context, NotificationForBonusCoinListener listener) {
            super(context, listener);
        }

        MGConnectionManager.MGResponse connect() {
            // Only the app values and the device id are sent; no content or event is named.
            return MGConnectionManager.connectUseOfAppEvent(APP_ID, APP_VERSION, deviceId());
        }

        void store(CoinInfo coinInfo, List<CoinHistory> histories) {
            coinAmount = coinInfo;
            loginDays = histories;
        }

        MGAccountManager.AccountManagerAuthListener authListener() {
            return new ContinuousLoginBonusAuthListener(this);
        }

        CoinInfo coinInfo() {
            return coinAmount;
        }

        List<CoinHistory> histories() {
            return loginDays;
        }
    }

    /** POST events/&lt;startDate&gt; with result_code endDate: a custom event (ad, campaign). */
    public class NotifyTheCompletionOfCustomEventTask extends BonusCoinTask {
        final String startDate;
        final String endDate;
        CoinInfo bonusCoins;
        List<CoinHistory> eventName;

        public NotifyTheCompletionOfCustomEventTask(Context context, String startDate, String endDate, NotificationForBonusCoinListener listener) {
            super(context, listener);
            this.startDate = startDate;
            this.endDate = endDate;
        }

        MGConnectionManager.MGResponse connect() {
            // startDate holds the event id and endDate the result code, as
            // notificationForBonusCoinByCustomEvent fills them.
            return MGConnectionManager.connectEventResult(APP_ID, APP_VERSION, deviceId(), startDate, endDate);
        }

        void store(CoinInfo coinInfo, List<CoinHistory> histories) {
            bonusCoins = coinInfo;
            eventName = histories;
        }

        MGAccountManager.AccountManagerAuthListener authListener() {
            return new CustomEventCompletionAuthListener(this);
        }

        CoinInfo coinInfo() {
            return bonusCoins;
        }

        List<CoinHistory> histories() {
            return eventName;
        }
    }

    /** POST events/_completion_of_reading_content: the reading bonus of one content. */
    public class NotifyTheCompletionOfReadingContentTask extends BonusCoinTask {
        final String contentId;
        CoinInfo bonusCoins;
        List<CoinHistory> readingCount;

        public NotifyTheCompletionOfReadingContentTask(Context context, String contentId, NotificationForBonusCoinListener listener) {
            super(context, listener);
            this.contentId = contentId;
        }

        MGConnectionManager.MGResponse connect() {
            // contentId is the one given to notificationForBonusCoinByFinishReading.
            return MGConnectionManager.connectCompletionOfReading(APP_ID, APP_VERSION, deviceId(), contentId);
        }

        void store(CoinInfo coinInfo, List<CoinHistory> histories) {
            bonusCoins = coinInfo;
            readingCount = histories;
        }

        MGAccountManager.AccountManagerAuthListener authListener() {
            return new ReadingCompletionAuthListener(this);
        }

        CoinInfo coinInfo() {
            return bonusCoins;
        }

        List<CoinHistory> histories() {
            return readingCount;
        }
    }

    /** GET events/_completion_of_reading_content/already_achieves for one content. */
    public class NotifyContentAlreadyAchievesTask extends BonusCoinTask {
        final String contentId;
        CoinInfo achieved;
        List<CoinHistory> achievedHistories;

        public NotifyContentAlreadyAchievesTask(Context context, String contentId, NotificationForBonusCoinListener listener) {
            super(context, listener);
            this.contentId = contentId;
        }

        MGConnectionManager.MGResponse connect() {
            // The reply takes the same path as the bonus requests, so a coins object in it also
            // updates the stored balance and wakes the observer.
            return MGConnectionManager.connectCompletionAlreadyAchieved(APP_ID, APP_VERSION, deviceId(), contentId);
        }

        void store(CoinInfo coinInfo, List<CoinHistory> histories) {
            achieved = coinInfo;
            achievedHistories = histories;
        }

        MGAccountManager.AccountManagerAuthListener authListener() {
            return new ContentAlreadyAchievesAuthListener(this);
        }

        CoinInfo coinInfo() {
            return achieved;
        }

        List<CoinHistory> histories() {
            return achievedHistories;
        }
    }
}
