/*
 * Coordinates purchases and restores: it starts BillingPurchaseActivity, receives BillingService
 * messages on its handler and delivers BillingPurchaseResult objects to Observable observers.
 * Handler messages 2 and 11 run server verification and payload creation through taskManager,
 * retrying after re-authentication when the status is -5. Message 10 records the Play billing
 * service version that buildResult consults for result 0, and message 3 opens the purchase UI on
 * the activity given to setActivity. Only one purchase runs at a time, until
 * BillingPurchaseActivity calls onPurchaseFinished. A restore request that arrives during a
 * restore is deferred and rerun when the current restore completes.
 */
package com.talbeza.android.sh_naruto.inapp_billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Message;

import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.SLIM;
import com.talbeza.android.sh_naruto.inapp_billing.BillingPurchaseResult.PurchasedData;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * In-App Billingの処理を管理するマネージャークラス<br>
 * 
 * 課金処理の結果をobserverに通知する。<br>
 * BillingService、BillingSubscriptionを保持
 */
public class BillingManager extends Observable
{
    /** 購入検証用URL */
    protected static final String verifyUrl = SLIM.buildHttpsUrl("api4app/v1/android_checkouts/verify");
    /** デベロッパーペイロード生成用URL */
    protected static final String checkoutUrl = SLIM.buildHttpsUrl("api4app/v1/android_checkouts");
    /**
     * Created in the constructor with this manager, and its messages come back through handler.
     */
    public BillingService billingService;
    /** 商品詳細情報 */
    public BillingSkuDetail skuDetail = null;
    /** 定期購読管理マネージャー */
    public BillingSubscription subscription = null;
    /** API要求マネージャー */
    public MGTaskManager taskManager = null;
    /** アカウント管理マネージャー */
    public MGAccountManager accountManager = null;
    public MGPurchaseContentsManager purchaseContentsManager = null;
    /**
     * The activity on which message 3 opens the purchase UI. It is held weakly, so a destroyed
     * activity is not kept alive by the manager.
     */
    WeakReference<Activity> activityRef = null;
    /**
     * Read only when re-authentication fails, to show the version-up or maintenance dialog. If it
     * is null or its activity is gone, no dialog appears.
     */
    public WeakReference<Activity> sessionActivityRef = null;
    /**
     * Held weakly, so message 10 does nothing once the PackageManager has been collected.
     */
    private WeakReference<PackageManager> packageManagerRef = null;
    /**
     * True while no purchase is in progress. startPurchase sets it false, and only
     * onPurchaseFinished sets it back to true.
     */
    private boolean firstPurchase = true;
    /**
     * Version code of the Play billing service package, filled in by message 10. It stays -1 until
     * then, which isLegacyVersion treats as legacy.
     */
    private int billingVersionCode = -1;
    /**
     * Consulted by buildResult for result code 0 on a legacy billing service. It starts as ERROR.
     */
    BillingPurchaseActivity.ActivityResult lastActivityResult = BillingPurchaseActivity.ActivityResult.ERROR;
    /**
     * The request and activity that message 11 reads when it creates a developer payload.
     * pendingRequest must be non-null by then, and both are reset to null once the server answers.
     */
    BillingRequestId pendingRequest = null;
    Activity pendingActivity = null;

    /** リストアの要求状態 */
    enum RestoreRequestState
    {
        NOTHING_TO_DO,
        RESTORING,
        RETRY_RESTORE
    }
    /**
     * Starts as NOTHING_TO_DO. restorePurchase moves it forward, and handler messages 101, 6, 12,
     * 107 and 113 bring it back or restart the restore.
     */
    private BillingManager.RestoreRequestState restoreState;

    /**
     * Field initializers run before this body, so handler already exists when it is registered
     * with BillingService. handler uses Handler's no-argument constructor, so the manager must be
     * built on a thread with a Looper. The BillingSubscription shares the same service instance.
     */
    public BillingManager(Context context)
    {
        this.restoreState = BillingManager.RestoreRequestState.NOTHING_TO_DO;
        billingService = new BillingService(context, this);
        BillingService.setHandler(handler);
        subscription = new BillingSubscription(billingService);
        packageManagerRef = new WeakReference<PackageManager>(context.getPackageManager());
    }

    /**
     * Passing null drops the stored reference; a non-null activity is stored weakly for message 3
     * to use.
     */
    public final void setActivity(Activity activity)
    {
        if (activity == null)
        {
            if (activityRef != null)
            {
                activityRef.clear();
            }
            activityRef = null;
        }
        else if (activity instanceof Activity)
        {
            activityRef = new WeakReference<Activity>(activity);
        }
        else
        {
            throw new ClassCastException("passed argument of Activity didn't Activity class.");
        }
    }

    /**
     * One-Time Product（1回限り課金）の購入処理を行う
     * @param context
     * @param contentsListItem
     */
    public final void purchaseItem (Context context, MGOnlineContentsListItem contentsListItem)
    {
        // Wraps the list item in a BillingRequestId and passes it through the same one-at-a-time
        // gate as startPurchase.
        BillingRequestId requestId = new BillingRequestId(contentsListItem);
        startPurchase(context, requestId);
    }

    /**
     * 購入の開始処理
     * @param context
     * @param requestId
     */
    public final void startPurchase (Context context, BillingRequestId requestId)
    {
        if (firstPurchase) { // ここで購入できるのは1個ずつ
            launchPurchase(context, requestId);
            firstPurchase = false;
        } else {
            // A second call before onPurchaseFinished launches nothing. It immediately notifies
            // observers with code 105, which buildResult turns into final result 1100.
            Log.logError();
            notifyResult(resultForRequest(105, requestId));
        }
    }

    /**
     * リストアの実行
     * @param context
     * @param requestId
     * @param reason リストアした理由
     */
    public final void restorePurchase (Context context, BillingRequestId requestId, Integer reason)
    {
        // While a restore is running, another request only marks RETRY_RESTORE, so just one
        // restore activity is started and extra requests collapse into a single rerun. The
        // requestId and reason of such a request are not used.
        if (restoreState == BillingManager.RestoreRequestState.RESTORING || restoreState == BillingManager.RestoreRequestState.RETRY_RESTORE)
        {
            restoreState = BillingManager.RestoreRequestState.RETRY_RESTORE;
        }
        else
        {
            restoreState = BillingManager.RestoreRequestState.RESTORING;
            launchPurchaseActivity(context, requestId, true, reason);
        }
    }

    /**
     * One-Time Commodityの購入要求（課金要求）を開始する
     * @param context
     * @param requestId
     */
    private void launchPurchase (Context context, BillingRequestId requestId)
    {
        launchPurchaseActivity(context, requestId, false, null);
    }

    /**
     *  課金処理要求を行うアクティビティを起動します。
     * @param isRestore リストア中か否か(true:リストア中）
     * @param reason リストアの理由
     */
    private void launchPurchaseActivity (Context context, BillingRequestId requestId, boolean isRestore, Integer reason)
    {
        // Throws ClassCastException for any non-Activity context before any intent is built.
        if (!(context instanceof Activity))
        {
            throw new ClassCastException("This context is not Activity context.");
        }
        Intent intent = new Intent(context, BillingPurchaseActivity.class);
        // The request, the restore flag and the optional reason travel as extras to
        // BillingPurchaseActivity; extra_restore_reason is added only when a reason is given.
        intent.putExtra("extra_product_id", requestId);
        intent.putExtra("extra_is_restart_billing", isRestore);
        if (reason != null)
        {
            intent.putExtra("extra_restore_reason", reason.intValue());
        }
        if (skuDetail != null)
        {
            // Keeps only the digits and dots of the display price, so "$1,234.50" becomes 1234.5.
            // A price with no digits leaves a string that Double.valueOf rejects with
            // NumberFormatException.
            intent.putExtra("extra_price", Double.valueOf(skuDetail.price.replaceAll("[^0-9.]", "")).doubleValue());
            intent.putExtra("extra_currency", skuDetail.currency);
        }
        context.startActivity(intent);
    }

    private boolean isLegacyVersion()
    {
        // True when the version code is at most 2002306, including the initial -1 before message
        // 10 has set it. For example, 2002306 is legacy and 2002307 is not.
        return this.billingVersionCode <= 2002306;
    }

    /**
     * 以前のトランザクションのリストアを行う
     */
    public final void restoreTransactions ()
    {
        billingService.restoreTransactions();
    }

    /**
     * 指定した条件をBillingServiceに通知する
     */
    public final void sendNotification(int reason, String notificationId)
    {
        // The handler calls this with a null id after a restore that was RESTORING finishes with
        // code 6 or 12.
        billingService.sendNotification(reason, notificationId);
    }

    public final void onPurchaseFinished ()
    {
        // Throws RuntimeException unless the call comes from BillingPurchaseActivity.
        String className = BillingPurchaseActivity.class.getName();
        checkCaller(className);
       // 次の購入を受け付けられるようにする
        firstPurchase = true;
    }

    /**
     * Walks the current stack from the top and skips frames whose class name contains
     * BillingManager's name, which covers this method and inner classes such as BillingManager$1.
     * The first other frame must contain name, or a RuntimeException is thrown. When
     * BillingPurchaseActivity calls onPurchaseFinished, the checkCaller and onPurchaseFinished
     * frames are skipped and the next frame matches. If every frame belongs to BillingManager, the
     * loop ends and the method returns.
     */
    static void checkCaller(String name)
    {
        StackTraceElement[] callStack = new Throwable().getStackTrace();
        int length = callStack.length;
        int index = 0;
loop:   while(index < length)
        {
            String callerName = callStack[index].getClassName();
            if (callerName.contains(BillingManager.class.getName()))
            {
                index++;
                continue loop;
            }
            else if (callerName.contains(name))
            {
                return;
            }
            else
            {
                throw new RuntimeException("Method can only be invoked from BillingPurchaseActivity class.");
            }
        }
    }

    protected final void notifyResult(BillingPurchaseResult result)
    {
        // Observable delivers only after setChanged, so the flag is raised for each result and
        // cleared after the synchronous delivery. A null result is dropped without notifying
        // anyone.
        if (result == null)
        {
            return;
        }
        setChanged();
        notifyObservers(result);
        clearChanged();
    }

    /**
     * 指定値を第1引数に持つPurchasedDataのリストからBillingPurchaseResultを生成する
     * @param resultCode
     * @param developerPayload
     */
    private BillingPurchaseResult buildResultFromString(int resultCode, String developerPayload)
    {
        // Puts the id in the first PurchasedData argument, or returns null data when the id is
        // null. buildResultFromPayload below does the same with the second argument.
        ArrayList<PurchasedData> purchasedData = null;
        if (developerPayload != null)
        {
            purchasedData = new ArrayList<PurchasedData>();
            purchasedData.add(new PurchasedData(developerPayload, null, -1, null, null));
        }
        return buildResult(resultCode, purchasedData);
    }

    private BillingPurchaseResult buildResultFromPayload(int resultCode, String payload)
    {
        ArrayList<PurchasedData> purchasedData = null;
        if (payload != null)
        {
            purchasedData = new ArrayList<PurchasedData>();
            purchasedData.add(new PurchasedData(null, payload, -1, null, null));
        }
        return buildResult(resultCode, purchasedData);
    }

    final BillingPurchaseResult resultForRequest (int resultCode, BillingRequestId requestId)
    {
        // SKU-based requests report their sku and others report their itemId, so observers get
        // back the identifier the request was built from. For example, code 105 with fromSkuDetail
        // false gives final result 1100, code 105 and one PurchasedData holding itemId.
        if (requestId.fromSkuDetail)
        {
            return buildResultFromPayload(resultCode, requestId.sku);
        }
        else
        {
            return buildResultFromString(resultCode, requestId.itemId);
        }
    }

    protected final BillingPurchaseResult buildResult (int resultCode, ArrayList<PurchasedData> purchasedData)
    {
        // Codes 4, 6 and 12 give 1000. Code 0 gives 1000, except on a legacy service whose last
        // activity result is ERROR, where the code is rewritten to 105 and the final result is
        // 1100. Every other code gives 1100. For example, 7 gives (1100, 7, data), and 0 with
        // billingVersionCode -1 and the default lastActivityResult gives (1100, 105, data).
        int finalResult = 1000;
        switch (resultCode)
        {
            case 4:
            case 6:
            case 12:
                finalResult = 1000;
                break;

            case 0:
                if (isLegacyVersion() && lastActivityResult.equals(BillingPurchaseActivity.ActivityResult.ERROR)) {
                    resultCode = 105;
                    finalResult = 1100;
                }
                break;

            default:
                finalResult = 1100;
                break;
        }
        return new BillingPurchaseResult(finalResult, resultCode, purchasedData);
    }

    /**
     * 商品詳細情報（価格など）の取得結果受取のインターフェース
     */
    public static interface BillingGetSkuDetailsListener
    {
        /**
         * 商品詳細情報（価格など）の取得結果をもらう
         */
        void onSkuDetailsReceived (BillingConsts.ResponseCodeV3Api responseCode, List<BillingSkuDetail> skuDetails);
    }

    /**
     * BillingServiceから届いたメッセージを処理し、結果をobserverに通知します。
     */
    final Handler handler = new Handler()
    {
        // msg.what selects the action. Depending on the case, msg.obj carries a result list, a job
        // to run against the server, or the PendingIntent of the purchase screen.
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg)
        {
            ArrayList<BillingPurchaseResult.PurchasedData> purchasedData = null;
            // Only an ArrayList obj is taken as purchase data. For any other object the list stays
            // null, and the job cases below cast obj themselves.
            if (msg.obj instanceof ArrayList)
            {
                purchasedData = (ArrayList<BillingPurchaseResult.PurchasedData>)msg.obj;
            }
            switch (msg.what)
            {
                // These result codes forward the delivered purchase list unchanged to observers.
                case 0:
                case 4:
                case 5:
                case 7:
                case 105:
                case 106:
                case 109:
                case 110:
                case 111:
                case 114:
                    BillingManager.this.notifyResult(BillingManager.this.buildResult (msg.what, purchasedData));
                    return;

                // These codes are reported without purchase data, even if obj holds a list.
                case 102:
                case 104:
                case 112:
                    BillingManager.this.notifyResult(BillingManager.this.buildResult (msg.what, null));
                    return;

                // Reported like the others, and it ends any restore state without a rerun, even if
                // one was requested.
                case 101:
                    BillingManager.this.notifyResult(BillingManager.this.buildResult (msg.what, null));
                    BillingManager.this.restoreState = RestoreRequestState.NOTHING_TO_DO;
                    return;

                case 6:
                case 12:
                    // Observers are notified before the restore state is handled. Without a
                    // pending retry, a restore that was RESTORING also sends BillingService a
                    // notification with this code and a null id. Either way the state returns to
                    // NOTHING_TO_DO unless a rerun starts.
                    BillingManager.this.notifyResult(BillingManager.this.buildResult (msg.what, purchasedData));
                    // リストア中に再要求があった場合はリストアをやり直す
                    if (BillingManager.this.restoreState == BillingManager.RestoreRequestState.RETRY_RESTORE) {
                        BillingManager.this.restoreState = RestoreRequestState.RESTORING;
                        BillingManager.this.restoreTransactions();
                    }
                    else
                    {
                        if (BillingManager.this.restoreState == RestoreRequestState.RESTORING)
                        {
                            BillingManager.this.sendNotification (msg.what, null);
                        }
                        BillingManager.this.restoreState = RestoreRequestState.NOTHING_TO_DO;
                    }
                    return;

                case 107:
                case 113:
                    // Same rerun rule as codes 6 and 12, but no notification is sent to
                    // BillingService.
                    BillingManager.this.notifyResult(BillingManager.this.buildResult(msg.what, purchasedData));
                    if (BillingManager.this.restoreState == RestoreRequestState.RETRY_RESTORE)
                    {
                        BillingManager.this.restoreState = RestoreRequestState.RESTORING;
                        BillingManager.this.restoreTransactions();
                        return;
                    }
                    BillingManager.this.restoreState = RestoreRequestState.NOTHING_TO_DO;
                    return;

                // 購入情報の検証を要求する
                case 2:
                    {
                        // obj must be the job here. It is kept final so the listener can answer it
                        // or hand it to handleSessionTimeout for a retry.
                        final IBillingPurchaseStateChangedJob stateChangedJob = (IBillingPurchaseStateChangedJob)msg.obj;
                        StringBuilder url = new StringBuilder(BillingManager.verifyUrl);
                        String signedData = stateChangedJob.getSignedData();
                        String signature = stateChangedJob.getSignature();

                        MGTaskManager.VerifyReceiptListener verifyListener = new MGTaskManager.VerifyReceiptListener()
                        {
                            @Override
                            public final void onReceiptVerified(int statusCode, String response, ArrayList<BillingPurchaseResult.PurchasedData> verifiedData)
                            {
                                if (statusCode == -5)
                                {
                                    // セッション切れのため再認証後にリトライする
                                    BillingManager.this.handleSessionTimeout(stateChangedJob);
                                    return;
                                }
                                stateChangedJob.onVerifyFinished(response, verifiedData);
                            }
                        };
                        // The task receives the URL, the signed data and the signature. On any
                        // status other than -5, the job receives the server response and the
                        // verified purchase list.
                        BillingManager.this.taskManager.new VerifyReceiptTask(verifyListener, signedData)
                                .execute(new String[]{url.toString(), signedData, signature});
                    }
                    return;

                // デベロッパーペイロードの生成を要求する
                case 11:
                    {
                        // pendingRequest must already be set. fromSkuDetail decides whether sku or
                        // itemId goes to the server, and the other is sent as null.
                        final IBillingGenerateDeveloperPayloadPostJob payloadJob = (IBillingGenerateDeveloperPayloadPostJob)msg.obj;
                        StringBuilder url = new StringBuilder(BillingManager.checkoutUrl);
                        String sku = (BillingManager.this.pendingRequest.fromSkuDetail) ? BillingManager.this.pendingRequest.sku : null;
                        String itemId = (BillingManager.this.pendingRequest.fromSkuDetail) ? null : BillingManager.this.pendingRequest.itemId;
                        String subscriptionId = BillingManager.this.pendingRequest.subscriptionId;
                        String currencyCode = BillingManager.this.pendingRequest.currencyCode;

                        MGTaskManager.CreateDeveloperPayloadTask dpTask = BillingManager.this.taskManager.new CreateDeveloperPayloadTask(
                                new MGTaskManager.CreateDeveloperPayloadListener()
                                {
                                    @Override
                                    public final void onPayloadCreated(int statusCode, String payload)
                                    {
                                        if (statusCode == -5)
                                        {
                                            // セッション切れのため再認証後にリトライする
                                            BillingManager.this.handleSessionTimeout(payloadJob);
                                        }
                                        else
                                        {
                                            payloadJob.onDeveloperPayloadGenerated(BillingManager.this.pendingRequest, BillingManager.this.pendingActivity, payload);
                                        }
                                        // Cleared after either outcome, so the next payload
                                        // message needs a freshly set pendingRequest.
                                        BillingManager.this.pendingRequest = null;
                                        BillingManager.this.pendingActivity = null;
                                    }
                                }
                        );

                        // The parameter order is URL, a fixed code string, item id, subscription
                        // id, currency code and sku.
                        dpTask.execute(new String[]{url.toString(), "SHXM04A", itemId, subscriptionId, currencyCode, sku});
                    }
                    return;

                // Google Playの課金サービスのバージョンを取得する
                case 10:
                    {
                        PackageManager pm = BillingManager.this.packageManagerRef.get();
                        if (pm != null) {
                            Intent serviceIntent = new Intent ("com.android.vending.billing.InAppBillingService.BIND");
                            serviceIntent.setPackage("com.android.vending");

                            // Resolves the Play billing bind intent. If no service answers, only a
                            // warning is logged and billingVersionCode keeps its value, so a -1
                            // keeps results on the legacy path.
                            ResolveInfo service = pm.resolveService(serviceIntent, 0);
                            if (service == null)
                            {
                                Log.logWarning();
                            }
                            else
                            {
                                try
                                {
                                    // Reads the version code of the package that hosts the
                                    // resolved service, which isLegacyVersion compares with
                                    // 2002306.
                                    BillingManager.this.billingVersionCode = pm.getPackageInfo(service.serviceInfo.packageName, 0).versionCode;
                                }
                                catch (PackageManager.NameNotFoundException e)
                                {
                                    new StringBuilder("(billing)").append(e.getClass().getName())
                                                                  .append(":")
                                                                  .append((e.getMessage() != null) ? e.getMessage() : "");
                                    Log.logWarning();
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    return;

                // 購入画面のPendingIntentを起動する
                case 3:
                    {
                        PendingIntent pendingIntent = (PendingIntent)msg.obj;
                        // setActivity must have stored an activity beforehand, because activityRef
                        // is dereferenced without a null check.
                        Activity activity = BillingManager.this.activityRef.get();
                        Intent fillIntent = new Intent();
                        int flagsValue = 0;

                        if (activity != null) {
                            Method startIntentSenderRequest = null;
                            try
                            {
                                // Looks up startIntentSenderForResult by reflection with the
                                // signature kept in startIntentSenderParamTypes. A failed lookup
                                // leads to the direct send below.
                                startIntentSenderRequest = activity.getClass().getMethod("startIntentSenderForResult", BillingManager.startIntentSenderParamTypes);
                            }
                            catch (SecurityException e)
                            {
                                e.printStackTrace();
                            }
                            catch (NoSuchMethodException e)
                            {
                                e.printStackTrace();
                            }

                            if (startIntentSenderRequest != null) {
                                try
                                {
                                    // Request code 999 identifies this purchase in the activity's
                                    // onActivityResult. The fill intent is empty and all three
                                    // flag arguments are 0. Invocation failures are only logged.
                                    startIntentSenderRequest.invoke(activity, new Object[] {pendingIntent.getIntentSender(), 999, fillIntent, flagsValue, flagsValue, flagsValue});
                                }
                                catch (Exception e)
                                {
                                    Log.logDebug();
                                }
                            }
                            else
                            {
                                // startIntentSenderForResult()が使えない場合はPendingIntentを直接送信する
                                try
                                {
                                    // Starts the purchase UI without a request code, so the
                                    // activity gets no onActivityResult for it.
                                    pendingIntent.send(activity, flagsValue , fillIntent);
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    Log.logDebug();
                                }
                            }

                            // The reference is dropped after each launch attempt, successful or
                            // not, so a later message 3 needs a new setActivity call.
                            BillingManager.this.activityRef.clear();
                            BillingManager.this.activityRef = null;
                        }
                    }
                    return;
            }
        }
    };

    /**
     * セッション切れの要求を再認証後にリトライする。再認証に失敗した場合は要求元へnullで通知する。
     */
    private void handleSessionTimeout(Object job)
    {
        // The job is wrapped in a handler message whose what matches the case that sent it, 2 for
        // verification and 11 for payload creation. A successful re-authentication therefore
        // replays that case with the same job.
        final ArrayList<Message> msgQueue = new ArrayList<Message>();
        int what = job instanceof IBillingPurchaseStateChangedJob ? 2
                : job instanceof IBillingGenerateDeveloperPayloadPostJob ? 11 : -1;
        msgQueue.add(handler.obtainMessage(what, job));
        if (msgQueue.size() > 1)
        {
            return;
        }
        accountManager.enqueueAuth(null, null, new MGAccountManager.AccountManagerAuthListener()
        {
            @Override
            public boolean onAuthError(int i, String s)
            {
                return false;
            }

            @Override
            public final void onAuthResult(boolean success, int statusCode, String error)
            {
                // The outcome is judged only by the code MGConnectionManager derives from the
                // error string; the success flag and status code are not read.
                int errorCode = MGConnectionManager.errorStringToCode(error);
                int i = 0;
                if (errorCode == 0)
                {
                    // On code 0, each queued message is resent after index times 500 ms, so the
                    // first goes at once and a second would follow 500 ms later.
                    for (; i < msgQueue.size(); i++)
                    {
                        Message msg = msgQueue.get(i);
                        handler.sendMessageDelayed(msg, i * 500);
                    }
                }
                else
                {
                    Activity activity = null;
                    if (sessionActivityRef != null)
                    {
                        activity = sessionActivityRef.get();
                    }
                    // Error -17 shows the version-up dialog and -24 shows the maintenance dialog,
                    // but only while the session activity is still alive. The jobs are failed in
                    // both cases.
                    if (activity != null && errorCode == -17)
                    {
                        MGDialogManager.showVersionUpDialog((Context) activity, (MGDialogManager.SingleBtnAlertDlgListener) null);
                    }
                    if (activity != null && errorCode == -24)
                    {
                        MGDialogManager.showMaintenanceDialog(activity, null);
                    }
                    // Each job is answered with null arguments after index times 500 ms, posted
                    // through a Handler on the callback thread's Looper, so callers must treat a
                    // null response or payload as failure.
                    for (; i < msgQueue.size(); i++)
                    {
                        final Message msg = msgQueue.get(i);
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (msg.obj instanceof IBillingPurchaseStateChangedJob)
                                {
                                    ((IBillingPurchaseStateChangedJob) msg.obj).onVerifyFinished(null, null);
                                    return;
                                }
                                if (msg.obj instanceof IBillingGenerateDeveloperPayloadPostJob)
                                {
                                    ((IBillingGenerateDeveloperPayloadPostJob) msg.obj).onDeveloperPayloadGenerated(null, null, null);
                                    return;
                                }
                                new RuntimeException("BillingManager.handleSessionTimeout(): Unknown interface object");
                            }
                        }, i * 500);
                    }
                }
                // Cleared after every message has been scheduled; the scheduled messages and
                // runnables no longer depend on this list.
                msgQueue.clear();
            }
        });
    }

    /**
     * Parameter types for the reflective startIntentSenderForResult lookup in message 3, in the
     * method's declared order.
     */
    final static Class[] startIntentSenderParamTypes = new Class[]
    {
        IntentSender.class, int.class, Intent.class, int.class, int.class, int.class
    };



}
