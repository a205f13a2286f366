/*
 * Wraps a scroll-aware WebView, inflated from a layout, in a LinearLayout and sets up JavaScript,
 * zoom, DOM storage and app cache. The cache mode follows network state before the first load and
 * before each later load or reload. loadUrl first extracts local .gz pages to a temporary HTML
 * file. An inner WebViewClient passes callbacks on to an optional outside client. When a load
 * fails, it first retries from cache, then loads a local error page, can show a dialog, and clears
 * history around that page. An optional fixed height is applied while the error page is shown and
 * restored from a delayed task posted after a page finishes.
 */
package com.talbeza.android.sh_naruto.store.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_naruto.util.DownloadImageToAlbumUtils;
import com.talbeza.android.widget.ScrollChangeCatchableWebView;

import java.io.File;
import java.util.UUID;

public class StoreSimpleWebView extends LinearLayout {

	/**
	 * Public so callers can reach the wrapped view directly, but its WebViewClient must stay the
	 * inner ExtendWebViewClient, or error handling and forwarding stop working.
	 */
	public ScrollChangeCatchableWebView webView;
	public WebSettings webSettings;

    Context context;

    /**
     * Guards against stacking a second error dialog while one is open; cleared by the dialog's OK
     * and cancel handlers.
     */
    boolean dialogShowing = false;

    boolean showErrorDialog = false;

    /**
     * Set to true when the local error page has finished loading, so that
     * the history is cleared in the next onPageFinished.
     */
    private boolean clearHistoryOnLoad = false;

    private final Handler handler = new Handler();

    /**
     * When false, a failed load does not open the error page; the view is only made visible again
     * after 500 ms.
     */
    private boolean errorActionEnabled = true;

    private boolean customErrorPage = false;

    /**
     * Outside client that receives forwarded callbacks; it is never installed on the WebView
     * itself.
     */
    private volatile WebViewClient callbackClient;

    /**
     * Path of the page extracted from the last .gz load, kept so the next load can delete it.
     */
    private String tempFilePath = null;

    /**
     * Compared with equals against the URL reported in onPageFinished, so it must match that
     * string exactly.
     */
    private String localErrorPageUrl;

    private static final String cacheDir = MGFileManager.getFilePath("store_simple_webview_cache");

    @SuppressLint("SetJavaScriptEnabled")
    public StoreSimpleWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		localErrorPageUrl = this.context.getString(R.string.webview_local_error_url);

        // 専用xmlファイルからレイアウトをinflateする
		LayoutInflater factory = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null root, the layout's own layout_ attributes are not applied, so addView gives
		// the view this container's default params.
		webView = (ScrollChangeCatchableWebView) factory.inflate(R.layout.store_simple_webview, null);

		addView(webView);

        // WebViewClientを設定する
		ExtendWebViewClient wc = new ExtendWebViewClient(this.context);
		// All WebView callbacks pass through this client; outside clients are set through
		// setWebViewClient instead.
		webView.setWebViewClient(wc);

        // WebChromeClientを設定する
		WebChromeClient cc = new WebChromeClient();
		webView.setWebChromeClient(cc);

        // WebViewの細かな設定を行う
		webSettings = webView.getSettings();
		webSettings.setLightTouchEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        updateCacheMode();

        webSettings.setAppCacheEnabled(true);
        String cachePath = MGFileManager.getFilePathWithLookup("cache", true);
        MGFileManager.ensureResolvedPath(cachePath, true);
        webSettings.setAppCachePath(cachePath);

        webSettings.setDomStorageEnabled(true);

        // add overlay scroll bar
        setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        setClickable(true);
        // invalidate the cache on creation
        webView.clearCache(true);
        webView.setVerticalScrollbarOverlay(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webSettings.setUseWideViewPort(true);

        // JavaScriptから呼ばれるメソッドを追加する
        JSHandler jsHandler = new JSHandler();
        // JSHandler declares no methods, so scripts get an object named JSHandler with nothing
        // callable on it.
        webView.addJavascriptInterface(jsHandler, "JSHandler");
	}

    public void setLocalErrorPageUrl(String url) {
        localErrorPageUrl = url;
    }

    public void setWebViewLayoutToMatchParent() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
    }

    /**
     * A value of 0 or less turns off the height override used while the error page is shown.
     */
    public void setDefaultHeight(int param){
        defaultHeight=param;
    }

    int defaultHeight=0;

    LinearLayout.LayoutParams tmpParam =null;

    /**
     * Stores the view's current params in tmpParam only when none are stored yet, so repeated
     * errors keep the first original. For example, defaultHeight 300 gives a full-width view 300
     * px high.
     */
    public void setLayoutForDefaultHeight(){
        if(defaultHeight>0 && tmpParam==null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.height = defaultHeight;
            tmpParam = (LinearLayout.LayoutParams) webView.getLayoutParams();
            webView.setLayoutParams(params);
        }
    }

    class JSHandler {
		public JSHandler(){

		}
	}

	/**
	 * Any earlier extracted file is deleted first, so each view keeps at most one temporary page.
	 */
	public final void loadUrl(String url) {
        deleteTempFile();

        if (url.endsWith(".gz")) {
            if (isHttpUrl(url)) {
                throw new IllegalArgumentException("StoreSimpleWebView:Online gzip file has not been supported yet");
            } else {
                tempFilePath = copyToTempFile(url);
                url = "file://" + tempFilePath;
            }
        }

        // Offline loads read from cache before the network; online loads use the default policy.
        updateCacheMode();
		webView.loadUrl(url);
	}

    public void setShowErrorDlg(boolean show){
        showErrorDialog=show;
    }

    public void setWebViewClient(WebViewClient client) {
        callbackClient = client;
    }

    public final String getUrl() {
        if (webView != null) {
            return webView.getUrl();
        } else {
            return null;
        }
    }

    public final void reload() {
        if (webView != null) {
            updateCacheMode();
            webView.reload();
        }
    }

    /**
     * Clear the history of the wrapped WebView. Any delayed clearHistory() request
     * will be cancelled.
     */
    public final void clearHistory() {
        // Resetting the flag cancels the extra clear that onPageFinished would do on the next
        // page.
        webView.clearHistory();
        clearHistoryOnLoad = false;
    }

    public void setOnScrollChangedListener(ScrollChangeCatchableWebView.OnScrollChangedListener listener) {
        if (webView != null) {
            webView.setOnScrollChangedListener(listener);
        }
    }

    /**
     * Besides choosing the cache policy, this mode marks that a cache retry is under way;
     * onReceivedError checks for it.
     */
    private void enableCacheMode() {
        WebSettings settings = webView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    private void disableCacheMode() {
        WebSettings settings = webView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    /**
     * Selects the cache mode depending on current network status.
     */
    private void updateCacheMode() {
        if (MGConnectionManager.isOffline()) {
            enableCacheMode();
        } else {
            disableCacheMode();
        }
    }

    static boolean isHttpUrl(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /**
     * Returns null if the directory cannot be made or extraction fails.
     */
    private static String copyToTempFile(String url) {
        if (!MGFileManager.ensureDirectory(cacheDir, true)) {
            return null;
        }

        String fileName = UUID.randomUUID().toString() + ".html";
        String tempPath = cacheDir + File.separatorChar + fileName;
        if (MGFileManager.extractGZipFile(url, tempPath)) {
            return tempPath;
        } else {
            return null;
        }
    }

    private void deleteTempFile() {
        if (tempFilePath != null) {
            MGFileManager.deleteRecursively(tempFilePath);
            tempFilePath = null;
        }
    }

    class ExtendWebViewClient extends WebViewClient {
        private final Context context;

        public ExtendWebViewClient(Context context) {
            super();
            this.context = context;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (callbackClient != null) {
                callbackClient.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            // The history is cleared when the error page finishes. The flag then asks for one more
            // clear on the next finished page, so Back cannot go to the error page or to what came
            // before it.
            boolean load = clearHistoryOnLoad || url.equals(localErrorPageUrl);
            if (load) {
                clearHistory();

                if (url.equals(localErrorPageUrl)) {
                    clearHistoryOnLoad = true;
                }
            }

            if (callbackClient != null) {
                callbackClient.onPageFinished(view, url);
            }
            if (webView != null) {
                if (handler.hasMessages(0)) {
                    handler.removeMessages(0);
                }
                // Shows the view again 500 ms after the page finishes. It also restores the saved
                // params once the current URL is not http(s), which includes a file-based error
                // page.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (webView == null) {
                            return;
                        }
                        if (defaultHeight > 0 && tmpParam != null && !isHttpUrl(webView.getUrl())) {
                            webView.setLayoutParams(tmpParam);
                            tmpParam = null;
                        }
                        webView.setVisibility(View.VISIBLE);
                    }
                }, 500);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
            // The view stays hidden until a later onPageFinished, or the delayed task below, makes
            // it visible again.
            webView.setVisibility(View.INVISIBLE);

            // The first failure on a network-mode load switches to the cache-first mode and
            // retries. A failure in cache mode, or any failure when the custom error page is used,
            // falls through to the handling below.
            boolean load = (webView.getSettings().getCacheMode() == WebSettings.LOAD_CACHE_ELSE_NETWORK) || customErrorPage;
            if (!load) {
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                // When a fixed height is configured, the retry loads the error page at that height
                // instead of reloading the failed URL.
                if (defaultHeight > 0) {
                    webView.loadUrl(localErrorPageUrl);
                    setLayoutForDefaultHeight();
                } else {
                    webView.reload();
                }
                return;
            }

            if (callbackClient != null) {
                callbackClient.onReceivedError(view, errorCode, description, failingUrl);
            }

            if (! errorActionEnabled) {
                if (webView != null) {
                    if (handler.hasMessages(0)) {
                        handler.removeMessages(0);
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (webView == null) {
                                return;
                            }
                            if (defaultHeight > 0 && tmpParam != null && !isHttpUrl(webView.getUrl())) {
                                webView.setLayoutParams(tmpParam);
                                tmpParam = null;
                            }
                            webView.setVisibility(View.VISIBLE);
                        }
                    },500);
                }
                return;
            }


            // false clears only the in-memory cache and keeps the cache files on disk.
            if (customErrorPage) {
                webView.clearCache(false);
            }

            webView.loadUrl(localErrorPageUrl);
            setLayoutForDefaultHeight();

            // The message resource takes the numeric WebView error code as its format argument.
            String message = new String(String.format(context.getString(R.string.contents_downloading_error), errorCode));
            if (!dialogShowing && showErrorDialog) {
                AlertDialog.Builder adb = new AlertDialog.Builder(StoreSimpleWebView.this.context);
                adb.setTitle(null).setMessage(message)
                        .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialogShowing = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                dialogShowing = false;
                            }
                        });
                AlertDialog d = adb.create();
                MGDialogManager.setBackKeyListener(d);
                MGDialogManager.registerDialogContext(d, StoreSimpleWebView.this.context);
                // Set before show so a second error arriving while the dialog is visible does not
                // build another one.
                dialogShowing = true;
                d.show();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links to the app's own local files are not sent to analytics.
            if (!url.startsWith("file:///data/data/")) {
                // WebView内のリンク遷移をアナリティクスに送る
                AnalyticsConfig.getAnalyticsAction().sendEvent("webview", "link", view.getUrl(), view.getTitle(), url, null);
            }

            // In offline fixed-height mode, http(s) links are swallowed so the error page stays in
            // place.
            if(defaultHeight>0 && MGConnectionManager.isOffline() && isHttpUrl(url)){
                return true;
            }

            // スキームがcom-access-img-dlのURLは画像ダウンロード依頼とみなし、
            // 画像をアルバムにダウンロードする
            if (url.startsWith("com-access-img-dl://")) {
                // The decoded url query value is appended as encoded path segments to the page's
                // original URL, then saved to the album under that value.
                Uri request = Uri.parse(url);
                String imageUrlParam = request.getQueryParameter("url");
                if (imageUrlParam != null) {
                    Uri baseUrl = Uri.parse(view.getOriginalUrl());
                    Uri.Builder builder = baseUrl.buildUpon();
                    builder.appendEncodedPath(imageUrlParam);
                    String imageUrl = builder.build().toString();

                    DownloadImageToAlbumUtils.downloadImageToAlbum(context, imageUrl, imageUrlParam);
                }
                return true;
            }

            // The outside client is asked only after the image scheme, so it never sees
            // com-access-img-dl links.
            if (callbackClient != null && callbackClient.shouldOverrideUrlLoading(view, url)) {
                // ユーザがコールバックで処理することを選択したので何もせずにtrue
                return true;
            }

            if (ExtensionSchemeUtils.canHandleUri(context, url)) {
                return true;
            }

            // Any other scheme is swallowed when no handler took it, so the WebView never tries to
            // load it.
            if (!isHttpUrl(url) && !url.startsWith("file://")) {
                // http(s)でもfileでもないURLはWebViewで読み込まない
                return true;
            }

            // Returning false lets the WebView load http(s) and file URLs itself.
            return false;
        }

        /**
         * フォームを常に再送信する。
         */
        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            resend.sendToTarget();
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Without an outside client, the default WebViewClient handling answers the request.
            if (callbackClient != null) {
                callbackClient.onReceivedHttpAuthRequest(view, handler, host, realm);
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }
    }

    public void setEnableErrorAction(boolean enable) {
        errorActionEnabled = enable;
    }

    /**
     * When enabled, a load error skips the cached retry and the local
     * error page is loaded directly.
     * @param use - set to true for showing custom error page
     */
    public void setUseCustomErrorPage(boolean use) {
        customErrorPage = use;
    }

    @Override
    public void setFocusable(boolean focusable) {
        // Focus settings go to both the inner WebView and this container so key focus reaches the
        // page.
        webView.setFocusable(focusable);
        super.setFocusable(focusable);
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        webView.setFocusableInTouchMode(focusableInTouchMode);
        super.setFocusableInTouchMode(focusableInTouchMode);
    }

    public void setInitialScale(int scaleInPercent) {
        webView.setInitialScale(scaleInPercent);
    }
}
