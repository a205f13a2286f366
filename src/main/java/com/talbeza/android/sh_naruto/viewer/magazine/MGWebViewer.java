/*
 * Activity that shows web content in full screen and opens magazine articles from links inside it.
 * onCreate picks up the app's managers, installs ExtendWebViewClient and a JavaScript interface,
 * then records a last-read entry for the CONTENT_ID passed in the intent extras. A link with the
 * com-access-webview scheme and both url and id parameters starts one GetContentsListItemTask,
 * which checks the item off the UI thread behind a cancelable progress dialog. On success, start
 * marks the item read and launches another MGWebViewer on the target url. Other links and page
 * events go to the webViewClient field.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.talbeza.android.sh_naruto.DefaultWebActivity;
import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.LastReadContentInfo;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.store.StoreConfig;
import com.talbeza.android.sh_naruto.store.StoreUtils;
import com.talbeza.android.sh_naruto.sync.SyncManager;

public class MGWebViewer extends DefaultWebActivity implements MGBrowser {
    private MGFileManager               fileManager2;
    MGDatabaseManager                   databaseManager2;
    private MGPurchaseContentsManager         purchaseManager;
    private MGDownloadManager           downloadManager2;
    private MGDownloadServiceManager    downloadServiceManager2;
    private MGTaskManager               taskManager2;
    private MGAccountManager            accountManager2;
    private SyncManager                 syncManager2;
    private CoinManager coinManager3;
    private NetworkConnection             networkConnection20   = null;

    private MGBrowserJSHandler jsHandler;

    /**
     * Links with this scheme are handled here; their url and id query parameters name the page to
     * open and the content to check.
     */
    private static final String MOBILE_VIEWER_SCHEME = "com-access-webview"; //$NON-NLS-1$

    private static final String GET_PARAMETER_NAME_URL = "url"; //$NON-NLS-1$
    private static final String GET_PARAMETER_NAME_ID = "id";       //$NON-NLS-1$

    /**
     * Intercepts only links with MOBILE_VIEWER_SCHEME; every other link and every page callback is
     * passed to webViewClient unchanged.
     */
    class ExtendWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            // A link with no scheme counts as a normal link.
            if ((null == uri.getScheme())
                    || (!uri.getScheme().equals(MOBILE_VIEWER_SCHEME))) {
                return webViewClient.shouldOverrideUrlLoading(view, url);
            }
            final String targetUrl = uri.getQueryParameter(GET_PARAMETER_NAME_URL);
            final String contentId = uri.getQueryParameter(GET_PARAMETER_NAME_ID);

            // URLかIDが無い場合は通常の処理に任せる
            if ((null == targetUrl) || (targetUrl.isEmpty())
                    || (null == contentId) || (contentId.isEmpty())) {
                return webViewClient.shouldOverrideUrlLoading(view, url);
            }
            // Only one lookup runs at a time: while currentTask is set, further app links are
            // consumed and ignored.
            if (currentTask !=null) {
                return true;
            }
            // Each listener callback clears currentTask so the next link is accepted; onLoaded
            // first opens the target through start.
            currentTask = new GetContentsListItemTask(MGWebViewer.this, contentId, purchaseManager, new GetContentsListItemListener() {
                public final void onCancelled() {
                    currentTask = null;
                }
                public final void onFailed() {
                    currentTask = null;
                }
                public final void onLoaded(final MGOnlineContentsListItem item) {
                    start(MGWebViewer.this, item, databaseManager2, targetUrl);
                    currentTask = null;
                }
            });
            // Runs on the thread pool executor; the single null argument matters because
            // doInBackground fails when it gets no params.
            currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
            return true;
        }
        @SuppressWarnings("synthetic-access")
        public ExtendWebViewClient() {
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            webViewClient.onPageStarted(view, url, favicon);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            webViewClient.onPageFinished(view, url);
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            webViewClient.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * Looks up and checks one content id off the UI thread and reports to the listener on the UI
     * thread; the results are -1 for failed, 0 for success and 1 for cancelled.
     */
    static class GetContentsListItemTask extends AsyncTask<Void, Void, Long> {
        private final long resultCancelled;  // キャンセルされた
        private final long resultFailed;     // 何かしらの理由でcontentListItemが見つからない
        private final long resultSuccess;    // 無事にcontentListItemが見つかった

        private final Activity activity;
        private final String contentId;
        private final MGPurchaseContentsManager purchaseManager;
        private final GetContentsListItemListener listener;

        /**
         * Created in onPreExecute and dismissed in onPostExecute.
         */
        private ProgressDialog progressDialog;
        /**
         * Set only on success and read by onPostExecute.
         */
        private MGOnlineContentsListItem loadedItem = null;

        public GetContentsListItemTask(Activity activity, String contentId, MGPurchaseContentsManager purchaseManager, GetContentsListItemListener listener) {
            this.resultFailed = -1;
            this.resultSuccess = 0;
            this.resultCancelled = 1;
            this.activity = activity;
            this.contentId = contentId;
            this.purchaseManager = purchaseManager;
            this.listener = listener;
        }

        @Override
        protected Long doInBackground(Void... params) {
            if (isCancelled()) {
                return resultCancelled;
            }

            // Callers must pass at least one argument, even a null one, or the lookup is skipped.
            if (params.length == 0) {
                return resultFailed;
            }

            MGOnlineContentsListItem item = purchaseManager.getOnlineItem(contentId); //ContentsIdを指定してContentsListItemを取得
            // isCancelled is checked again after the lookup, so a cancel during it stops the
            // remaining checks.
            if ((item == null) || isCancelled()) {
                return resultFailed;
            }

            // 取得したcontentIdが意図したものか確認する。もし異なる場合には以降の処理を実行しない。
            if (!contentId.equals(item.contentId)) {
                return resultFailed;
            }

            // The item passes only if it is displayable, not free, not waiting for a download
            // while not ready, and visible; every other case fails.
            if (item != null
                    && StoreUtils.isDisplayable(item)
                    && !item.isFree()
                    && !(item.isDownloadWaiting()
                    && !item.isReady())
            ) {
                // 選択された記事の状態をチェック
                if (!item.isVisible()) {
                    return resultFailed;
                }
            } else {
                return resultFailed;
            }

            loadedItem = item;

            return resultSuccess;
        }


        @Override
        protected void onCancelled() {
            if (null != listener) {
                listener.onCancelled();
            }
        }

        @Override
        protected void onPostExecute(Long result) {
            // The dialog is dismissed first, even when the activity is finishing.
            progressDialog.dismiss();

            if (activity.isFinishing()) {
                // activity is already finished, do nothing
                return;
            }

            // result is unboxed here, so this compares the numeric values.
            if (result == resultFailed) {
                Toast.makeText(activity, activity.getString(R.string.end_function_error_fail_content_load), Toast.LENGTH_LONG).show();

                if (null != listener) {
                    listener.onFailed();
                }

                return;
            }

            if (null != listener) {
                listener.onLoaded(loadedItem);
            }
        }

        @Override
        protected void onPreExecute() {
            // Cancelling the dialog calls cancel(true), which interrupts the background thread and
            // ends the task through onCancelled.
            progressDialog = MGDialogManager.createCancelableProgressDialog(activity, activity.getString(R.string.now_loading), true, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    MGWebViewer.GetContentsListItemTask.this.cancel(true);
                }
            });

            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }


    /** ContentsListItemの取得結果を通知する。 */
    static interface GetContentsListItemListener {
        /**
         * コンテンツが送られてきたときに実行される。
         * @param item
         */
        void onLoaded(MGOnlineContentsListItem item);

        /**
         * コンテンツへの参照がとれなかったときに呼ばれる。
         */
        void onFailed();

        /**
         * 表示の途中でリクエストがキャンセルされたときに呼ばれる。
         */
        void onCancelled();
    }

    /**
     * 指定されたコンテンツをWebViewerで表示する。
     * @param item
     */
    public static void start(Context context, MGOnlineContentsListItem item, MGDatabaseManager dbManager, String url) {
        // A null item is ignored. Otherwise the item may be cached, is recorded as read once, and
        // MGWebViewer is started on url with full-screen and extended-interface flags and the
        // content id.
        if (item == null) {
            return;
        }
        // An item whose type name is LightContentsListItem, and which has no saved item for its
        // id, is placed in the contents manager cache through replaceCachedItem.
        if (item.getItemTypeName().equals("LightContentsListItem")) {
            final MGOnlineContentsListItem savedItem = MGContentsManager.getSavedItemLocked(item.contentId);
            if (null == savedItem) {
                MGContentsManager.replaceCachedItem(item);
            }
        }

        // 既読カテゴリに登録する。
        if (dbManager.queryAlreadyReadContentIds(item.contentId).size() == 0) {
            // The entry is saved only when no read entry exists yet, so repeated opens add no
            // duplicates.
            dbManager.saveAlreadyReadContent(item.contentId, item.getDetailText());
        }
        Intent intent = new Intent();
        intent.setClass(context, MGWebViewer.class);
        intent.setData(Uri.parse(url));
        Bundle bundleExtra = new Bundle();
        // onCreate reads CONTENT_ID from this bundle under the key extra.
        bundleExtra.putBoolean("useExtInterface", true);
        bundleExtra.putBoolean("fullscreen", true);
        bundleExtra.putString("CONTENT_ID", item.contentId);
        intent.putExtra("extra", bundleExtra);
        context.startActivity(intent);
    }

    /**
     * Wires up the managers and the web view client before reading the extras. A missing bundle or
     * an empty CONTENT_ID finishes the activity, while a missing item, detail text or first
     * keyword only skips saving the last-read entry and leaves the page open.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        
        PBApplication ap = (PBApplication)getApplication();

        fileManager2 = ap.getFileManager();
        databaseManager2 = ap.getDatabaseManager();
        purchaseManager = ap.getContentsManager();
        downloadManager2 = ap.getDownloadManager();
        downloadServiceManager2 = ap.getDownloadServiceManager();
        taskManager2 = ap.getTaskManager();
        accountManager2 = ap.getAccountManager();
        syncManager2 = ap.getSyncManager();
        coinManager3 = ap.getCoinManager();
        networkConnection20 = ap.getNetworkConnection();

        // Replaces the web view client so that app links reach ExtendWebViewClient.
        webView.setWebViewClient(new ExtendWebViewClient());

        jsHandler = new MGBrowserJSHandler(this);
        // Pages can call jsHandler from JavaScript under the name AndroidMagazineViewer.
        webView.addJsInterface(jsHandler, "AndroidMagazineViewer");

        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle == null) {
            finish();
            return;
        } else {
            final String contentId = bundle.getString("CONTENT_ID");

            if (contentId == null || contentId.isEmpty()) {
                finish();
                return;
            } else {
                final MGOnlineContentsListItem item;
                MGOnlineContentsListItem onlineItem = MGContentsManager.getOnlineItem(contentId);
                if (null == onlineItem) {
                    return;
                } else {
                    item = onlineItem;
                }
                String detailText;
                if ((item == null)
                        || (detailText = item.getDetailText()) == null
                        || detailText.isEmpty()) {

                    return;
                } else if ((item.getKeywords() == null)
                        || (item.getKeywords().length <= 0)) {

                    return;
                }
                // The first keyword is used as the last-read page id.
                String lastReadPageId = item.getKeywords()[0];
                if ((lastReadPageId == null)
                        || (lastReadPageId.isEmpty())) {

                    return;
                }
                LastReadContentInfo lastReadContentInfo = new LastReadContentInfo(detailText, 0, contentId, false, lastReadPageId);
                databaseManager2.saveLastReadContent(lastReadContentInfo);
            }
        }
    }

    /**
     * Non-null while a lookup runs; it is read and reset only on the UI thread, by the client and
     * by the listener callbacks.
     */
    GetContentsListItemTask currentTask = null;
}
