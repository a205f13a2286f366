/*
 * Runs the app's network and file work off the main thread and hands each result back through a
 * listener interface. Keyed background threads come from getHandler, which creates one
 * HandlerThread per TaskType on demand; releaseHandler shuts it down again. AsyncTask subclasses
 * cover jar unpacking, downloads, authentication, payload creation and receipt verification, and
 * two Runnables perform order checks. The inner tasks read the outer instance's userId, deviceId,
 * fileManager and databaseManager, so those fields must be set before a task that uses them runs.
 * One CoverImageLoader thread drains a newest-first request list guarded by lock.
 */
package com.talbeza.android.sh_naruto.common;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.talbeza.android.sh_naruto.inapp_billing.BillingPurchaseResult;
import com.talbeza.android.sh_naruto.util.CoverUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MGTaskManager {
    /**
     * Keys for the per-task background threads; getHandler also uses each constant's name as the
     * name of its HandlerThread.
     */
    enum TaskType {
        AUTH,
        ADD_USER,
        GET_CONTENTS_LIST,
        CHECK_ORDER,
        LOOK_INSIDE_ORDER,
        DOWNLOAD,
        LOAD_COMBINDED_JAR_CONTENTS,
        LOAD_JAR_CONTENTS,
        CREATE_NONCE,
        VERIFY_RECEIPT,
    }

    /**
     * The jar and download tasks implement this by returning AsyncTask.isCancelled(), and they
     * pass themselves to unzipFileToDir and downloadFile as this argument.
     */
    public static interface Cancellable {
        boolean checkCancelled();
    }

    /**
     * Holds the live Handler for each task type. An entry exists only while its thread has not
     * been released, and this map and handlerThreads are changed together inside the synchronized
     * getHandler and releaseHandler.
     */
    private final Map<MGTaskManager.TaskType, Handler> handlers = new HashMap<MGTaskManager.TaskType, Handler>(TaskType.values().length);
    /**
     * Holds the thread behind each handler so that releaseHandler can quit it.
     */
    private final Map<MGTaskManager.TaskType, HandlerThread> handlerThreads = new HashMap<MGTaskManager.TaskType, HandlerThread>(TaskType.values().length);
    private final String deviceId;
    /**
     * Public monitor that guards CoverImageLoader's request list and the clearing of
     * coverImageLoader; any other code that synchronizes on it contends with the loader thread.
     */
    public final Object lock = new Object();

    public static interface ConnectionNotifyListener {
        public static class SubContent {
            public final String contentId;
            public final String title;
            public final String subtitle;

            /**
             * Leaves subtitle null.
             */
            public SubContent(String contentId, String title) {
                this.contentId = contentId;
                this.title = title;
                subtitle = null;
            }

            public SubContent(String contentId, String title, String subtitle) {
                this.contentId = contentId;
                this.title = title;
                this.subtitle = subtitle;
            }
        }

        public boolean onNotify(int state, int orderedToday, String notes, MGLightContentsListItem sourceItem, List<SubContent> contents);
    }

    /** IBオーダーチェック接続完了を通知を受け取るリスナー */
    public static interface CheckOrderConnectionListener {
        public void onOrderChecked(int errorCode, byte[] body, Date purchasedDate, String contentId, MGDownloadManager.DlReqInfo reqInfo);
    }

    /** コンテンツリスト取得接続完了を通知を受け取るリスナー */
    public static interface GetContentsListConnectionListener {
        public void onContentsListAcquired(int errorCode, String responceDateTime);
    }

    public static interface GetUserDependedDataConnectionListener {
        public void onUserDataAcquired(int errorCode, byte[] body, String relativePath);
    }

    public static interface AccountAuthConnectionInterface {
        public MGConnectionManager.MGResponse requestAuth();
    }

    public interface GetContentsAssessmentsConnectionListener {
    }

    /** コンテンツリストJSON取得接続完了を通知を受け取るリスナー */
    public static interface GetContentsListJsonListener{
        public void onContentsListJsonAcquired(int errorCode, String responseString, String drawerUrl);
    }

    /** 続刊コンテンツ取得接続完了を通知を受け取るリスナー */
    public static interface GetSequelContentsListListener {
    }

    /** リスビューの表紙画面処理用 */
    public static interface GetCoverImageListener {
        public void onCoverImageLoaded(String contentId, String errorCode);
    }

    public static interface VerifyReceiptListener {
        public void onReceiptVerified(int resultCode, String message, ArrayList<BillingPurchaseResult.PurchasedData> purchases);
    }

    public static interface CreateDeveloperPayloadListener {
        public void onPayloadCreated(int responseCode, String developerPayload);
    }

    public static interface DownloadConnectionListener {
        public void onDownloadResult(int responseCode);
    }

    public static interface ContentsAcquiringListener {
        public void onContentsAcquired(int errorCode, byte[] body);
    }

    public static interface AuthConnectionListener {
        public void onAuthResult(String errorCode);
    }

    public static interface LoadCombinedJarContentsListener {
    }

    public static interface LoadJarContentsListener {
        public void onJarLoaded(int responseCode);
    }

    public static interface LoadSdJarContentsListener {
    }

    final Context context;
    final String userId;

    /**
     * These collaborators are assigned after construction. The tasks below use fileManager and
     * databaseManager directly, so those two must be set before such a task starts.
     */
    public MGDownloadManager downloadManager;
    /**
     * The loader thread sets this back to null itself once its request list is empty.
     */
    public CoverImageLoader coverImageLoader = null;
    public LoadJarContentsTask loadJarContentsTask;
    public AuthConnectionTask authConnectionTask;
    public DownloadConnectionTask downloadConnectionTask;
    public MGFileManager fileManager = null;
    public MGDatabaseManager databaseManager = null;
    public PpvManager ppvManager = null;

    public MGTaskManager(Context context, String userId, String deviceId) {
        this.context = context;
        this.userId = userId;
        this.deviceId = deviceId;
    }

    /**
     * Returns the same Handler for a task type until releaseHandler removes it; otherwise it
     * starts a new background-priority thread. start() must come before getLooper(), because
     * getLooper() waits for the started thread's looper. For example, two calls with CHECK_ORDER
     * share one thread named CHECK_ORDER.
     */
    final synchronized Handler getHandler(TaskType taskType) {
        Handler handler = handlers.get(taskType);
        if (handler == null) {
            HandlerThread handlerThread = new HandlerThread(taskType.name(), Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.setPriority(Thread.MIN_PRIORITY);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
            handlers.put(taskType, handler);
            handlerThreads.put(taskType, handlerThread);
        }
        return handler;
    }

    /**
     * Quits and forgets the type's thread only when its Handler reports no queued message with
     * what value 0; otherwise the thread stays for the pending work. The lookup goes through
     * getHandler, so a type with no thread first gets one, which is then found empty and quit.
     */
    final synchronized void releaseHandler(TaskType taskType) {
        Handler handler = getHandler(taskType);
        if (handler == null) {
            return;
        }
        if (!handler.hasMessages(0)) {
            HandlerThread handlerThread = handlerThreads.get(taskType);
            // quit() discards whatever is still in the looper's queue, which is why the
            // hasMessages check comes first.
            handlerThread.quit();
            handlers.remove(taskType);
            handlerThreads.remove(taskType);
        }
    }

    /**
     * 指定されたJarコンテンツを展開するAsyncTask
     */
    public class LoadJarContentsTask extends AsyncTask<String, Void, Integer> implements Cancellable {
        private final LoadJarContentsListener listener;
        private final MGFileManager.FileCopyNotifycationListener copyListener;

        public LoadJarContentsTask(LoadJarContentsListener listener, MGFileManager.FileCopyNotifycationListener copyListener) {
            this.listener = listener;
            this.copyListener = copyListener;
        }

        @Override
        protected Integer doInBackground(String... params) {
            return loadJar(params);
        }

        private Integer loadJar(String... params) {
            // This -1001 is what is returned when unzipFileToDir throws IOException; otherwise its
            // own return value is passed through.
            int errorCode = -1001;
            try {
                // Needs at least two params, used in order as the first two arguments; a shorter
                // array throws ArrayIndexOutOfBoundsException, which is not caught here. The task
                // passes itself as the Cancellable.
                errorCode = fileManager.unzipFileToDir(params[0], params[1], true, copyListener, this);
            } catch (IOException e) {
                //展開失敗は正常系として処理する
            }
            return (Integer) errorCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread. A cancelled task does not reach this method; it reports
            // through onCancelled with -1002 instead.
            listener.onJarLoaded(result);
        }

        @Override
        protected void onCancelled() {
            listener.onJarLoaded(-1002);
        }

        //########## Implementation of the Cancellable interface ##########

        @Override
        public final boolean checkCancelled() {
            return isCancelled();
        }
    }

    /**
     * 結合JARコンテンツ用のAsyncTask
     */
    public class LoadCombinedJarContentsTask extends AsyncTask<Integer, Void, Boolean> {
        MGTaskManager taskManager;

        @Override
        protected Boolean doInBackground(Integer... params) {
            return loadCombinedJars(params);
        }

        /**
         * Each param indexes CombinedDelivery.deliveryCounts. A missing writable directory returns
         * FALSE before anything is deleted, and the first failure (a bad pattern) stops the loop, leaving
         * later entries untouched. An empty params array returns TRUE.
         */
        private Boolean loadCombinedJars(Integer... params) {
            // Resolved once before the loop, so every pattern is deleted from this same directory.
            String dir = MGFileManager.findWritableStorageDir();
            if (dir == null) {
                return Boolean.FALSE;
            }
            for (int i = 0; i < params.length; i++) {
                try {
                    // Each Integer is unboxed and used as an index into
                    // CombinedDelivery.deliveryNames. An out-of-range index or a null element
                    // throws a RuntimeException, which is caught below and also yields FALSE.
                    MGFileManager.deleteMatchingFiles(dir, CombinedDelivery.deliveryNames[params[i].intValue()]);
                } catch (RuntimeException ioe) {
                    return Boolean.FALSE;
                }
            }
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            result.booleanValue();
        }
    }

    /**
     * リストビューのカバー取得を行うためのクラス
     */
    public class CoverImageLoader extends Thread {
        /**
         * Pending requests, newest at index 0. The list is read and changed only while holding
         * lock, because enqueueRequest and run() may be on different threads.
         */
        private final ArrayList<RequestParam> requestParams = new ArrayList<RequestParam>();

        /**
         * Drops at most one earlier request with the same contentId and coverType, then inserts
         * the new one at the front so it is served next. For example, with [A, B] queued,
         * enqueuing B again gives [B', A]. contentId must be non-null because equals is called on
         * it.
         */
        public final void enqueueRequest(String requestUrl, String contentId, CoverUtils.CoverType coverType, long date, GetCoverImageListener listener) {
            synchronized (lock) {
                for (int i = 0; i < requestParams.size(); i++) {
                    RequestParam requestParam = requestParams.get(i);
                    if (contentId.equals(requestParam.contentId) && requestParam.coverType == coverType) {
                        requestParams.remove(requestParam);
                        break;
                    }
                }
                RequestParam requestParam = new RequestParam(requestUrl, contentId, coverType, date, listener);
                requestParams.add(0, requestParam); // 新しいリクエストは先頭に追加
            }
        }

        /**
         * Returns the front request without removing it, so the request stays visible to
         * enqueueRequest's duplicate check while it is downloaded.
         */
        private RequestParam peekRequest() {
            synchronized (lock) {
                if (requestParams.size() > 0) {
                    RequestParam requestParam = requestParams.get(0);
                    return requestParam;
                } else {
                    return null;
                }
            }
        }

        @Override
        public void run() {
            while (true) {
                RequestParam requestParam = peekRequest();
                MGConnectionManager.MGResponse response;
                // Each type is stored where CoverUtils reads it: tmp/, tmp/custom_image2/, tmp/custom_image1/.
                if (requestParam.coverType == CoverUtils.CoverType.COVER) {
                    response = MGConnectionManager.downloadTempFile(requestParam.url, requestParam.contentId, fileManager);
                } else if (requestParam.coverType == CoverUtils.CoverType.CUSTOM_IMAGE2) {
                    response = MGConnectionManager.downloadCustomImage2(requestParam.url, requestParam.contentId, fileManager);
                } else {
                    response = MGConnectionManager.downloadCustomImage1(requestParam.url, requestParam.contentId, fileManager);
                }
                // The stored stamp is updated only when a listener is present and the error string
                // maps to 0. When downloading returns no response, the listener gets a null error
                // string.
                if (requestParam.listener != null) {
                    if (response != null) {
                        // Success records requestParam.timestamp as the stamp for the image type
                        // just downloaded, matching the download branch chosen above.
                        if (0 == MGConnectionManager.errorStringToCode(response.errorCode)) {
                            if (requestParam.coverType == CoverUtils.CoverType.COVER) {
                                CoverUtils.updateStampA(requestParam.contentId, requestParam.timestamp, databaseManager);
                            } else if (requestParam.coverType == CoverUtils.CoverType.CUSTOM_IMAGE2) {
                                CoverUtils.updateStampC(requestParam.contentId, requestParam.timestamp, databaseManager);
                            } else {
                                CoverUtils.updateStampB(requestParam.contentId, requestParam.timestamp, databaseManager);
                            }
                        }
                        requestParam.listener.onCoverImageLoaded(requestParam.contentId, response.errorCode);
                    } else {
                        requestParam.listener.onCoverImageLoaded(requestParam.contentId, null);
                    }
                }

                // remove matches by identity because RequestParam does not override equals. If
                // enqueueRequest has already replaced this entry with a newer duplicate, nothing
                // is removed here, and the newer request is served on a later pass.
                synchronized (lock) {
                    if (requestParams.size() > 0) {
                        requestParams.remove(requestParam);
                    }
                }
                // The emptiness check and the clearing of coverImageLoader happen in one locked
                // section, so enqueueRequest cannot add a request between them.
                synchronized (lock) {
                    if (requestParams.size() == 0) {
                        synchronized (lock) {
                            coverImageLoader = null;
                        }
                        break;
                    }
                }
            }
        }

        class RequestParam {
            final String url;
            final String contentId;
            final CoverUtils.CoverType coverType;
            /**
             * Holds the date given to enqueueRequest; it is written to the database only after a
             * successful download.
             */
            final long timestamp;
            final GetCoverImageListener listener;

            RequestParam(String url, String contentId, CoverUtils.CoverType coverType, long timestamp, GetCoverImageListener listener) {
                this.url = url;
                this.contentId = contentId;
                this.listener = listener;
                this.coverType = coverType;
                this.timestamp = timestamp;
            }
        }
    }

    /**
     * コンテンツダウンロード用接続通信用のAsyncTask
     */
    public class DownloadConnectionTask extends AsyncTask<String, Void, MGConnectionManager.MGResponse> implements Cancellable {
        private final MGConnectionManager.DownloadProgressNotifycationListener progressListener;
        private final DownloadConnectionListener listener;

        public DownloadConnectionTask(DownloadConnectionListener listener,
                                      MGConnectionManager.DownloadProgressNotifycationListener progressListener) {
            this.listener = listener;
            this.progressListener = progressListener;
        }

        @Override
        protected MGConnectionManager.MGResponse doInBackground(String... params) {
            // Exactly four params are required. They go to downloadFile in order, together with
            // the progress listener, this task as Cancellable, and fileManager. Any other count
            // gives null, which onPostExecute reports as -4.
            if (4 != params.length) {
                return null;
            }
            return MGConnectionManager.downloadFile(params[0], params[1], params[2], params[3], progressListener, this, fileManager);
        }

        @Override
        protected void onPostExecute(MGConnectionManager.MGResponse result) {
            // Reports -4 when no response came back, the same value the order checks use. A
            // cancelled task never gets here; it reports -7 from onCancelled instead.
            if (result != null) {
                int responseCode = MGConnectionManager.errorStringToCode(result.errorCode);
                if (listener != null) {
                    listener.onDownloadResult(responseCode);
                }
            } else if (listener != null) {
                listener.onDownloadResult(-4);
            }
        }

        @Override
        protected void onCancelled() {
            if (listener != null) {
                listener.onDownloadResult(-7);
            }
        }

        //########## Implementation of the Cancellable interface ##########

        @Override
        public final boolean checkCancelled() {
            return isCancelled();
        }
    }

    /**
     * 認証用接続通信用のAsyncTask
     */
    public class AuthConnectionTask extends AsyncTask<String, Void, MGConnectionManager.MGResponse> {
        private final AuthConnectionListener listener;
        private String sessionId;

        public AuthConnectionTask(AuthConnectionListener listener) {
            this.listener = listener;
        }

        @Override
        protected MGConnectionManager.MGResponse doInBackground(String... params) {
            // Exactly five params are required. params[0] is kept as sessionId, and all five go to
            // connectAuth in order, followed by the outer userId and deviceId; any other count
            // gives a null response.
            if (5 != params.length) {
                return null;
            }
            sessionId = params[0];
            return MGConnectionManager.connectAuth(
                    sessionId, params[1],
                    params[2], params[3],
                    params[4], userId, deviceId);
        }

        @Override
        protected void onPostExecute(MGConnectionManager.MGResponse result) {
            if (listener != null) {
                // A missing response is passed on as a null error string rather than a code.
                // Cancellation reports the string L04 instead.
                listener.onAuthResult(result != null ? result.errorCode : null);
            }
        }

        @Override
        protected void onCancelled() {
            if (listener != null) {
                listener.onAuthResult("L04");
            }
        }
    }

    /**
     * アカウント認証用接続通信用のAsyncTask
     */
    public class AccountAuthRequest extends AsyncTask <Void, Void, MGConnectionManager.MGResponse> {
        /**
         * Must be assigned before execute(), since runAuth calls requestAuth on it.
         */
        AccountAuthConnectionInterface connectionInterface;

        @Override
        protected MGConnectionManager.MGResponse doInBackground(Void... params) {
            return runAuth();
        }

        @Override
        protected void onPostExecute( MGConnectionManager.MGResponse result ) {
            if (result != null) {
                MGConnectionManager.errorStringToCode( result.errorCode );
            }
        }

        /**
         * Any Exception thrown by requestAuth is printed and turned into a null response, which
         * onPostExecute ignores.
         */
        private MGConnectionManager.MGResponse runAuth() {
            if (connectionInterface == null) {
                new RuntimeException("\"AccountAuthConnectionInterface\" has been not set.");
            }
            MGConnectionManager.MGResponse response = null;
            try {
                response = connectionInterface.requestAuth();
            } catch( Exception e ) {
                e.printStackTrace();
            }
            return response;
        }
    }

    /**
     * LookInsideオーダーチェック接続用Runnable
     */
    static class LookInsideOrderConnectionRunnable implements Runnable {
        private final Context context;
        private final Handler handler;
        private final String contentId;
        private final String orderId;
        private final String userId;
        private final String deviceId;
        private final int retryCount;
        private final String token;
        private final CheckOrderConnectionListener listener;
        private boolean delayed = false;
        private final MGDownloadManager.DlReqInfo reqInfo;

        public LookInsideOrderConnectionRunnable(Context context, String contentId, boolean delayed, CheckOrderConnectionListener listener, MGDownloadManager.DlReqInfo reqInfo,
                                                 String orderId, String userId, String deviceId, int retryCount, String token) {
            this.context = context;
            this.listener = listener;
            this.delayed = delayed;
            this.contentId = contentId;
            this.reqInfo = reqInfo;
            // Created on whatever thread constructs the Runnable but bound to the main looper, so
            // results are always delivered on the main thread, whichever thread runs run().
            this.handler = new Handler(Looper.getMainLooper());
            this.orderId = orderId;
            this.userId = userId;
            this.deviceId = deviceId;
            this.retryCount = retryCount;
            this.token = token;
        }

        @Override
        public void run() {
            MGConnectionManager.MGResponse result = null;
            try {
                // If contentId, orderId or userId is null, no request is made, and the finally
                // block reports -4 with a null body.
                if (contentId != null && orderId != null && userId != null) {
                    try {
                        if (delayed) {
                            // With delayed set, the Runnable waits one second before connecting.
                            // An interrupt during the wait skips the request and is logged, and
                            // the listener then gets -4.
                            Thread.sleep(1000);
                        }
                        result = MGConnectionManager.connectContentsRequest(MGConnectionManager.lookInsidePath, context, contentId, orderId, userId, deviceId, retryCount, token);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.e("PUBLIS", "MGTaskManager:LookInsideOrderConnectionTask::receive exception, ret=" + result + " cid=" + contentId);
                    }
                }
            } finally {
                // Posting from finally means the listener is called once per run, even when the
                // connection throws an unchecked exception. On this path purchasedDate is always
                // null.
                final MGConnectionManager.MGResponse response = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (response != null) {
                            int responseCode = MGConnectionManager.errorStringToCode(response.errorCode);
                            if (listener != null) {
                                listener.onOrderChecked(responseCode, response.body, null, contentId, reqInfo);
                            }
                        } else if (listener != null) {
                            listener.onOrderChecked(-4, null, null, contentId, reqInfo);
                        }
                    }
                });
            }
        }
    }

    /**
     * IBオーダーチェック接続用Runnable
     */
    class CheckOrderConnectionRunnable implements Runnable {
        /**
         * Has no constructor: the creating code assigns these fields before run(), and taskManager
         * with its downloadManager must be non-null.
         */
        private boolean delayed = false;
        private MGTaskManager taskManager;
        private CheckOrderConnectionListener listener;
        private Context context;
        private String contentId;
        private MGDownloadManager.DlReqInfo reqInfo;
        private String orderId;
        private String userId;
        private String deviceId;
        private int retryCount;
        private String token;

        @Override
        public void run() {
            MGConnectionManager.MGResponse result = null;
            int responseCode = 0;
            try {
                if (contentId != null && orderId != null && userId != null) {
                    // Cancellation is checked before the wait, after it, and again in finally.
                    // These early returns still pass through finally, where
                    // handleDownloadCancelled reports -7 to the listener.
                    if (taskManager.downloadManager.isDownloadCanceled(contentId)) {
                        return;
                    }
                    try {
                        if (delayed) {
                            Thread.sleep(1000);
                        }
                        if (taskManager.downloadManager.isDownloadCanceled(contentId)) {
                            // Sleep中にcancelorderを受け取っていたときの考慮
                            return;
                        }
                        result = MGConnectionManager.connectUserContentsCheck(context, contentId, orderId, userId, deviceId, retryCount, token);
                    } catch (InterruptedException ignored) {
                    }
                }
            } finally {
                // Unlike the look-inside Runnable, this one calls the listener directly on the
                // thread running it, not on the main thread. The return inside finally ends run()
                // after -7 has been reported, so no second result follows.
                if (handleDownloadCancelled()) {
                    return;
                }
                // A null result reports -4 with no body or date. It comes from missing ids, an
                // interrupted wait, or a null return from connectUserContentsCheck.
                if (result != null) {
                    responseCode = MGConnectionManager.errorStringToCode(result.errorCode);
                    if (listener != null) {
                        listener.onOrderChecked(responseCode, result.body, result.purchasedDate, contentId, reqInfo);
                    }
                } else {
                    if (listener != null) {
                        listener.onOrderChecked(-4, null, null, contentId, reqInfo);
                    }
                }
            }
        }

        /**
         * When downloadManager marks contentId as cancelled, this reports -7 and returns true, so
         * the caller stops before sending any other result.
         */
        private boolean handleDownloadCancelled() {
            if (taskManager.downloadManager.isDownloadCanceled(contentId)) {
                if (listener != null) {
                    listener.onOrderChecked(-7, null, null, contentId, reqInfo);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * デベロッパーペイロード作成用のAsyncTask
     */
    public class CreateDeveloperPayloadTask extends AsyncTask<String, Void, MGConnectionManager.MGResponse> {
        private final CreateDeveloperPayloadListener listener;

        public CreateDeveloperPayloadTask(CreateDeveloperPayloadListener listener) {
            this.listener = listener;
        }

        @Override
        protected MGConnectionManager.MGResponse doInBackground(String... params) {
            return requestPayload(params);
        }

        private MGConnectionManager.MGResponse requestPayload(String... params) {
            // Exactly six params are required. params[0] and params[1] come before the fixed
            // version string 2.1.6 and userId, and params[2] to params[5] come after. A wrong
            // count or any Exception gives null, which is reported as -4.
            if( params.length != 6) {
               return null;
            }
            MGConnectionManager.MGResponse result = null;
            try {
                result = MGConnectionManager.connectCreateDeveloperPayload2(params[0], params[1], "2.1.6", userId, params[2], params[3], params[4], params[5]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(MGConnectionManager.MGResponse result) {
            String developerPayload = null;
            int responseCode;
            if( null != result ) {
                responseCode = MGConnectionManager.errorStringToCode( result.errorCode );
                // HTTP 200 replaces the mapped error code with 0, and the payload is read from the
                // body's developer_payload string. If that JSON cannot be read, the listener still
                // gets 0 but with a null payload.
                if( result.statusCode == 200 ) {
                    responseCode = 0;
                    try {
                       // The body bytes are decoded with the platform's default charset.
                       JSONObject jsonObject = new JSONObject(new String(result.body));
                       developerPayload = jsonObject.getString("developer_payload");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                responseCode = -4;
            }
            if( null != listener) {
               listener.onPayloadCreated(responseCode, developerPayload);
            }
        }
    }

    /**
     * VerifyReceiptの結果を取得ための構造体定義
     */
    class VerifyReceiptResult {
        /**
         * Carries the outcome from the worker thread to onPostExecute. purchases is null on every
         * path except an HTTP 200 reply.
         */
        public final int resultCode;
        public final String message;
        public final ArrayList<BillingPurchaseResult.PurchasedData> purchases;
        public VerifyReceiptResult(int resultCode, String message, ArrayList<BillingPurchaseResult.PurchasedData> purchases) {
            this.resultCode = resultCode;
            this.message = message;
            this.purchases = purchases;
        }
    }

    public class VerifyReceiptTask extends AsyncTask<String, Void, VerifyReceiptResult> {
        private final VerifyReceiptListener listener;
        /**
         * A JSON array of store purchases, used to match server results to order ids and tokens. A
         * null value gives an empty product map, so no purchase is reported.
         */
        private final String productJson;

        public VerifyReceiptTask(VerifyReceiptListener listener, String productJson) {
            this.listener = listener;
            this.productJson = productJson;
        }

        @Override
        protected VerifyReceiptResult doInBackground(String... params) {
            return verifyReceipt(params);
        }

        private VerifyReceiptResult verifyReceipt(String... params) {
            // Exactly three params are required, sent with userId and fixed device and version
            // strings. A wrong count, an Exception, a null response or a null body all give -1
            // with restore_data_error.
            if( params.length != 3 ) {
                return new VerifyReceiptResult( -1, "restore_data_error" , null);
            }

            MGConnectionManager.MGResponse result = null;
            try {
                result = MGConnectionManager.connectVerifyReceipt(params[0], params[1], params[2], userId, "SHXM04A", "2.1.6");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if( null != result && null != result.body) {
                int responseCode = MGConnectionManager.errorStringToCode( result.errorCode );
                // Only HTTP 200 parses the body. Even then resultCode stays the mapped error code;
                // it is not forced to 0 as in the payload task.
                if( result.statusCode == 200 ) {
                    ArrayList<BillingPurchaseResult.PurchasedData> purchases = new ArrayList <BillingPurchaseResult.PurchasedData>();
                    String message = parseReceiptResponse(result.body, purchases);
                    return new VerifyReceiptResult(responseCode, message, purchases);
                }
                return new VerifyReceiptResult(responseCode, "restore_data_error", null);
            }
            return new VerifyReceiptResult(-1, "restore_data_error" , null);
        }

        @Override
        protected void onPostExecute(VerifyReceiptResult result) {
            if( listener != null) {
                listener.onReceiptVerified(result.resultCode, result.message, result.purchases);
            }
        }

        class ProductData {
            public final String purchaseToken;
            public final String orderId;

            public ProductData(String orderId, String purchaseToken) {
                this.orderId = orderId;
                this.purchaseToken = purchaseToken;
            }
        }

        /**
         * Maps each store purchase's lowercased productId, with a trailing _1M removed, to its
         * orderId and purchaseToken. Entries without productId or purchaseToken are skipped, and
         * orderId may be null. For example, Coin_100_1M becomes the key coin_100, but coin_100_1m
         * is not shortened, because the suffix test runs before lowercasing. A later entry with
         * the same key replaces an earlier one.
         */
        private Map <String, ProductData> buildProductMap(String json) {
            Map <String, ProductData> ret = new HashMap<String, ProductData>();
            if( null == json ) {
               return ret;
            }
            try {
                JSONArray productArray = new JSONArray(json);
                for(int idx = 0; idx < productArray.length(); idx++) {
                    try {
                        JSONObject jsonObject = productArray.getJSONObject(idx);
                        if( jsonObject.has("productId")
                                && jsonObject.has("purchaseToken")) {
                            String orderId = null;
                            if( jsonObject.has("orderId")) {
                                orderId = jsonObject.getString("orderId");
                            }
                            String sku = jsonObject.getString("productId");
                            if(null != sku
                                    && sku.endsWith("_1M")) {
                                sku = sku.substring(0, sku.length() - 3);
                            }
                            String purchaseToken = jsonObject.getString("purchaseToken");
                            ret.put(sku.toLowerCase(Locale.US), new ProductData(orderId, purchaseToken));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ret;
        }

        /**
         * Fills purchases from successful, successfully_charged and already_charged, matching each
         * entry against the product map by lowercased id, and returns the message. All five arrays
         * must be present. A missing one throws JSONException, which is caught, so message and
         * purchases keep whatever was set before it. Content entries carry contentId and no token;
         * coin entries carry the sku and the store's token.
         */
        private String parseReceiptResponse(byte[] body, ArrayList<BillingPurchaseResult.PurchasedData> purchases) {
            String message = "restore_data_error";

            JSONTokener tokener = new JSONTokener(new String(body));
            try {
                JSONObject root = (JSONObject) tokener.nextValue();
                JSONArray successful = root.getJSONArray("successful");
                Map <String, ProductData> products = buildProductMap(productJson);
                // An entry sets restore_data_success unless continue skipped it for having no
                // matching product. An entry with a null content_id or purchaseState still sets
                // it.
                if (successful.length() > 0) {
                    message = "restore_data_error";
                    for (int i = 0; i < successful.length(); i++) {
                        JSONObject jso = successful.getJSONObject(i);
                        if (!jso.isNull("content_id") && !jso.isNull("purchaseState")) {
                            String contentId = jso.getString("content_id");
                            // content_id is lowercased only for the lookup; the result keeps the
                            // server's original case.
                            ProductData data = products.get(contentId.toLowerCase(Locale.US));
                            if( data == null ) {
                                 continue;
                            }
                            purchases.add(new BillingPurchaseResult.PurchasedData(contentId, null, jso.getInt("purchaseState"), data.orderId, null));
                        }
                        message = "restore_data_success";
                    }
                }

                JSONArray successfully_charged = root.getJSONArray("successfully_charged");
                if (successfully_charged.length() > 0) {
                    for (int i = 0; i < successfully_charged.length(); i++) {
                        JSONObject jso = successfully_charged.getJSONObject(i);
                        if (!jso.isNull("coin_product_id") && !jso.isNull("purchaseState")) {
                            // Coin ids are lowercased before the lookup so they match keys from
                            // buildProductMap, and this lowercased form is what goes into the
                            // result.
                            String sku = jso.getString("coin_product_id").toLowerCase(Locale.US);
                            ProductData data = products.get(sku);
                            if( data == null ) {
                                continue;
                            }
                            purchases.add(new BillingPurchaseResult.PurchasedData(null, sku, jso.getInt("purchaseState"), data.orderId, data.purchaseToken));
                        }
                        message = "restore_data_success";
                    }
                }

                JSONArray already_charged = root.getJSONArray("already_charged");
                if (already_charged.length() > 0) {
                    for (int i = 0; i < already_charged.length(); i++) {
                        JSONObject jso = already_charged.getJSONObject(i);
                        if (!jso.isNull("coin_product_id") && !jso.isNull("purchaseState")) {
                            // Same matching as successfully_charged, so an already charged coin is
                            // restored with the same fields.
                            String sku = jso.getString("coin_product_id").toLowerCase(Locale.US);
                            ProductData data = products.get(sku);
                            if( data == null ) {
                                continue;
                            }
                            purchases.add(new BillingPurchaseResult.PurchasedData(null, sku, jso.getInt("purchaseState"), data.orderId, data.purchaseToken));
                        }
                        message = "restore_data_success";
                    }
                }

                // rejected and then invalid are checked last and override any success. With one
                // matched purchase and one rejected entry the result is restore_data_reject, and
                // any invalid entry turns it back into restore_data_error.
                JSONArray rejected = root.getJSONArray("rejected");
                if (rejected.length() > 0) {
                    message = "restore_data_reject";
                }

                JSONArray invalid = root.getJSONArray("invalid");
                if (invalid.length() > 0) {
                    message = "restore_data_error";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return message;
        }
    }
}
