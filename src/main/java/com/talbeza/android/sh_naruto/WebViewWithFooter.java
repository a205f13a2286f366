/*
 * Wraps a WebView and a footer bar with reload, back, forward and close buttons in a LinearLayout.
 * The constructor inflates the layout, applies settings and wires the listeners.
 * ExtendWebViewClient is the client actually registered on the WebView. It updates the footer and
 * the shared loading and errorPageShown flags, then forwards each callback to the optional client
 * given to setWebViewClient. A failed load is first retried cache-first; after that it shows a
 * local error page and an optional dialog. Special URLs start a camera capture that hands a Base64
 * image to page JavaScript, download an image to the album, or check the page host against a
 * configured list.
 */
package com.talbeza.android.sh_naruto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.coin.CoinConfig;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_naruto.news.NewsListActivity;
import com.talbeza.android.sh_naruto.permission.PermissionConfig;
import com.talbeza.android.sh_naruto.util.DownloadImageToAlbumUtils;
import com.talbeza.android.sh_naruto.util.PermissionUtils;
import com.talbeza.android.util.BitmapUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * JavaScript is switched on for every page in the constructor, which is what this lint suppression
 * covers.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewWithFooter extends LinearLayout {
    /**
     * Settings of the inner WebView, left public so callers can adjust them after construction.
     */
    public WebSettings webSettings;
    /**
     * True from onPageStarted until onPageFinished or a final onReceivedError; the reload button
     * ignores touches while it is set.
     */
    private boolean loading;
    /**
     * Off by default, so showErrorDialog returns without showing anything until
     * setShowErrorDlg(true) is called.
     */
    private boolean showErrorDialogEnabled = false;
    /**
     * Prevents a second dialog while one is up; the OK button and dismissal both clear it.
     */
    private boolean errorDialogShowing = false;
    /**
     * Set when the local error page finishes loading; the next onPageFinished clears history, and
     * clearHistory resets this flag.
     */
    private boolean errorPageShown = false;
    /**
     * Read from resources; compared with the current URL to block reloads and to keep the reload
     * icon in its off look.
     */
    private final String errorUrl;
    /**
     * Static directory for HTML expanded from .gz files, shared by every instance and emptied by
     * the first constructor run in the process.
     */
    private final static String cacheDir = MGFileManager.getFilePath("webview_with_footer_cache");

    /**
     * Container of the footer buttons; hideFooter and setFooterVisibility change its visibility.
     */
    private final FrameLayout footerBackground;
    private ImageView reloadButton;
    private ImageView closeButton;
    // 戻るボタンと進むボタンのImageViewフィールドも作っておく
    private ImageView backwardButton;
    private ImageView forwardButton;
    /**
     * Set to null by destroyWebView; getUrl, reloadPage, freeWebViewMemory and
     * setOnTouchListenerToWebView check for that.
     */
    protected WebView webView;
    /**
     * Optional client that ExtendWebViewClient forwards to; volatile so a value set on another
     * thread is seen by the callbacks.
     */
    private volatile WebViewClient webViewClient;

    /**
     * Created on the constructing thread's looper; used only to show the WebView again after a
     * delay.
     */
    private final Handler handler = new Handler();

    /**
     * When false, onReceivedError skips the error page and dialog and just shows the WebView
     * again.
     */
    private boolean errorActionEnabled = true;

    // カメラ撮影画像の保存先パス
    String cameraImagePath;

    // カメラ撮影画像の縮小サイズ
    ScaleParams scaleParams;

    public WebViewWithFooter(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Stored first, because the error URL, the inflater and the dialogs and toasts below all
        // read this field.
        this.context = context;

        errorUrl = this.context.getString(R.string.webview_local_error_url);

        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; createWebView then attaches it to this layout at full size.
        final View wrappedView = inflater.inflate(R.layout.webview_with_footer, null);
        webView = createWebView(wrappedView);
        ExtendWebViewClient client = new ExtendWebViewClient(this.context);
        // WebViewに直接登録するのはExtendWebViewClientで、
        // setWebViewClient(client)でセットしたWebViewClientにはそこから通知が転送される。
        webView.setWebViewClient(client);
        setWebChromeClient(new WebChromeClient());

        webSettings = webView.getSettings();
        webSettings.setLightTouchEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);

        // ユーザーエージェントの指定
        String userAgent = webSettings.getUserAgentString();
        // Appends a fixed token to the platform's default user agent and keeps the rest unchanged.
        userAgent += " mSyncWeb";
        webSettings.setUserAgentString(userAgent);

        // キャッシュ機能の有効化
        updateCacheMode();

        // HTML5のアプリケーションキャッシュの有効化
        webSettings.setAppCacheEnabled(true);

        // HTML5のアプリケーションキャッシュの出力先の指定
        String cachedir = MGFileManager.getFilePathWithLookup("cache", true);
        MGFileManager.ensureResolvedPath(cachedir, true);

        webSettings.setAppCachePath(cachedir);

        //HTML5のDOM Storageを有効に設定
        webSettings.setDomStorageEnabled(true);

        this.setScrollBarStyle(SCROLLBARS_OUTSIDE_INSET);
        this.setClickable(true);
        // Clears both memory and disk cache each time a view is constructed.
        webView.clearCache(true);
        webView.setVerticalScrollbarOverlay(true);
        webView.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);

        // OnLoadで頁幅いっぱいに拡大して表示されるようにする
        webSettings.setUseWideViewPort(true);
        // JavaScriptInterfaceの登録
        webView.addJavascriptInterface(new JSHandler(), "JSHandler");
        // Android3.0以上なら、ズームコントロールを表示しない
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(false);
        }

        reloadButton = (ImageView) wrappedView.findViewById(R.id.webview_with_footer_reload_btn);
        // Returns false in every branch, so the touch event still reaches the ImageView's own
        // handling.
        reloadButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                String currentPage = getUrl();
                boolean isOnErrorPage = currentPage != null && currentPage.equals(errorUrl);
                // Reloads only when no page is loading and the local error page is not the current
                // page.
                if (!loading && !isOnErrorPage) {
                    reloadPage();
                    return false;
                } else {
                    // Loading中やエラーページ表示中はリロードしない
                    return false;
                }
            }
        });

        backwardButton = (ImageView) wrappedView.findViewById(R.id.webview_with_footer_backward_btn);
        backwardButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The button images are refreshed later by onPageStarted, not here.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                return false;
            }
        });

        forwardButton = (ImageView) wrappedView.findViewById(R.id.webview_with_footer_forward_btn);
        forwardButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
                return false;
            }
        });
        footerBackground = (FrameLayout) wrappedView.findViewById(R.id.footer_background);
        closeButton = (ImageView) wrappedView.findViewById(R.id.webview_with_footer_close_btn);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close acts like the Back key of the hosting activity; any other context type
                // gets no action.
                if (WebViewWithFooter.this.context instanceof NewsListActivity) {
                    ((NewsListActivity) WebViewWithFooter.this.context).onKeyDown(KeyEvent.KEYCODE_BACK, null);
                } else if (WebViewWithFooter.this.context instanceof DefaultWebActivity) {
                    ((DefaultWebActivity) WebViewWithFooter.this.context).onBackPressed();
                }
            }

        });

        // The static flag makes only the first instance in the process delete files expanded from
        // .gz loads by an earlier run.
        if (cacheDirCleanupPending) {
            MGFileManager.deleteRecursively(cacheDir);
            cacheDirCleanupPending = false;
        }
    }

    // レイアウトをこのViewに追加し、その中のWebViewを返す
    protected WebView createWebView(View wrappedView) {
        // Overridable. The base version adds the inflated layout to this view at full size and
        // looks the WebView up by id.
        addView(wrappedView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        WebView inWebView = (WebView) wrappedView.findViewById(R.id.webview_with_footer_webview);
        return inWebView;
    }

    /**
     * WebViewの幅・高さを親に合わせる
     */
    public void setRawWebViewLayout() {
        webView.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * WebViewの高さを内容に合わせる
     */
    public void setWebViewHeightWrapContent() {
        webView.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * WebViewの戻るボタンの表示を更新する
     * (canGoBackが「戻れない状態」を報告しているときは、無効表示にする)
     */
    private void updateBackButton() {
        // Chooses the enabled or the off image from the WebView's current history.
        if (webView.canGoBack()) {
            backwardButton.setImageResource(R.drawable.webview_backward_btn);
        } else {
            backwardButton.setImageResource(R.drawable.webview_backward_off_btn);
        }
    }

    /**
     * WebViewの進むボタンの表示を更新する
     * (canGoForwardが「進めない状態」を報告しているときは、無効表示にする)
     */
    private void updateForwardButton() {
        if (webView.canGoForward()) {
            forwardButton.setImageResource(R.drawable.webview_forward_btn);
        } else {
            forwardButton.setImageResource(R.drawable.webview_forward_off_btn);
        }
    }

    public final void addJsInterface(Object jsObject, String interfaceName) {
        // Makes the given object callable from page JavaScript under the given name, next to the
        // JSHandler registered in the constructor.
        webView.addJavascriptInterface(jsObject, interfaceName);
    }

    /**
     * Path of the HTML expanded by the last .gz load, or null; it is deleted before every load and
     * in destroyWebView.
     */
    private String tempFilePath = null;

    public final void loadUrl(String url) {
        // 以前に展開した一時ファイルを削除
        deleteTempFile();
        // .gz付きのURLは.gz形式で圧縮されていると考えて展開する。
        if (url.endsWith(".gz")) {
            // gzip解凍が可能なのはローカルファイルだけ
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                if (MGFileManager.ensureDirectory(cacheDir, true)) {
                    // 中継する一時ファイルのパス作成
                    String fileName = UUID.randomUUID().toString() + ".html";
                    String absoluteFileName = cacheDir + File.separatorChar + fileName;

                    // 一時ファイルへ展開する
                    if (!MGFileManager.extractGZipFile(url, absoluteFileName)) {
                        absoluteFileName = null;
                    }
                    tempFilePath = absoluteFileName;
                }
                url = "file://" + tempFilePath;
            }
            // オンラインのgzipファイルは展開方法を未実装なので、失敗させる。
            else {
                throw new IllegalArgumentException("WebViewWithFooter:Online gzip file has not been supported yet");
            }
        }
        // Picks cache-first or default caching from the connection state before every load.
        updateCacheMode();
        this.webView.loadUrl(url);

        // Reflects the history at call time; onPageStarted and onPageFinished refresh the buttons
        // again as the load goes on.
        updateBackButton();
        updateForwardButton();

    }

    boolean cameraCapturing = false;

    public void setShowErrorDlg(boolean enabled) {
        showErrorDialogEnabled = enabled;
    }

    /**
     * Shows at most one dialog at a time, and nothing unless enabled through setShowErrorDlg.
     */
    public final void showErrorDialog(String msg) {

        if (errorDialogShowing) {
            // エラーを表示しているので
            return;
        }
        if (!showErrorDialogEnabled) {
            // エラーダイアログを表示しない設定なのでreturnする
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(null)
                .setMessage(msg)
                .setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                errorDialogShowing = false;
                            }
                        }).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                errorDialogShowing = false;
            }
        });
        // Gives the dialog to the app's dialog manager for back-key handling and context
        // registration before it is shown.
        MGDialogManager.setBackKeyListener(dialog);
        MGDialogManager.registerDialogContext(dialog, context);
        // Set before show, so any call that arrives while the dialog is up returns early.
        errorDialogShowing = true;
        dialog.show();

    }

    /**
     * Registered with page JavaScript as JSHandler in the constructor; it declares no methods.
     */
    class JSHandler {
        public JSHandler() {
        }

    }

    /**
     * WebViewからの通知を処理し、setWebViewClientで設定されたWebViewClientへ転送する
     */
    public class ExtendWebViewClient extends WebViewClient {

        /**
         * Any URL that contains this text starts a camera capture in shouldOverrideUrlLoading.
         */
        private static final String INPUT_FILE = "input://file";
        /**
         * Kept from construction and used for error strings, analytics-free paths and downloads;
         * the camera code uses the outer view's context instead.
         */
        private final Context context;

        public ExtendWebViewClient(final Context c) {
            super();
            this.context = c;

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // リロードボタンを無効表示にする
            reloadButton
                    .setImageResource(R.drawable.webview_reload_off_icon);

            // Blocks footer reloads until the page finishes or fails.
            loading = true;

            // フッターのボタンを更新
            updateBackButton();
            updateForwardButton();
            // 設定されたWebViewClientへ通知
            if (webViewClient != null) {
                webViewClient.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // The reload icon stays in its off look while the local error page is shown.
            if (!url.equals(errorUrl)) {
                reloadButton.setImageResource(R.drawable.webview_reload_icon);
            }

            loading = false;

            // フッターのボタンを更新
            updateBackButton();
            updateForwardButton();

            // A load that finishes after the error page clears history, so Back cannot return to
            // the error page. clearHistory resets errorPageShown; it is set again only if this
            // load is the error page itself.
            if (errorPageShown || url.equals(errorUrl)) {
                // エラーページのURLは履歴に残さない
                clearHistory();

                // ローカルのエラーページが表示された場合はフラグを立てる
                if (url.equals(errorUrl)) {
                    errorPageShown = true;

                }
            }

            // 設定されたWebViewClientへ通知
            if (webViewClient != null) {
                webViewClient.onPageFinished(view, url);
            }

            // onReceivedError hides the WebView, so each finished load shows it again after 500
            // ms.
            if (webView != null) {

                // 以前の待ち合わせメッセージをキャンセル
                if (handler.hasMessages(0)) {
                    handler.removeMessages(0);
                }

                // 少し待ってからWebViewを表示する
                final int wait = 500;

                handler.postDelayed(new Runnable() {
                    public void run() {
                        // The view may have been destroyed during the delay.
                        if (webView == null) {
                            return;
                        }
                        webView.setVisibility(View.VISIBLE);

                    }
                }, wait);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Stays hidden until a later finish or the delayed show below makes it visible.
            webView.setVisibility(View.INVISIBLE);
            // キャッシュを使用するモードでなければ、キャッシュモードを変更してリロードする
            if (webView.getSettings().getCacheMode() != WebSettings.LOAD_CACHE_ELSE_NETWORK) {
                WebSettings settings = webView.getSettings();
                settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                webView.reload();
                // 後続の処理は行わず、キャッシュの有効を期待したリロードを優先する
                return;
            }

            // Cleared only here on the final failure, because the cache retry above keeps loading.
            loading = false;

            if (webViewClient != null) {
                webViewClient.onReceivedError(view, errorCode, description, failingUrl);
            }
            if (!errorActionEnabled) {
                // エラーアクションが無効化されていれば、エラーを表示せずそのまま読み込んだ状態でwebviewを表示する。
                if (webView != null) {

                    // 以前の待ち合わせメッセージをキャンセル
                    if (handler.hasMessages(0)) {
                        handler.removeMessages(0);
                    }

                    // 少し待ってからWebViewを表示する
                    final int wait = 500;

                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (webView == null) {
                                return;
                            }
                            webView.setVisibility(View.VISIBLE);
                        }
                    }, wait);
                }

                return;
            }

            // Its onPageFinished sets errorPageShown and clears history.
            webView.loadUrl(errorUrl);
            // エラーダイアログを表示
            String errorMessage =
                    new String(String.format(context.getString(R.string.contents_downloading_error), errorCode));
            showErrorDialog(errorMessage);
        }

        /**
         * Checks run in this order: camera capture, coin host check, image download, forwarded
         * client, other schemes. Returns true when one of them consumed the URL; otherwise it
         * returns what ExtensionSchemeUtils.canHandleUri reports.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // ファイルアクセス時は除外します
            if (!url.startsWith("file:///data/data/")) {
                // WebviewのリンククリックAnalytics
                AnalyticsConfig.getAnalyticsAction().sendEvent(
                        "webview",
                        "link",
                        view.getUrl(),
                        view.getTitle(),
                        url, null);
            }
            if (url.contains(INPUT_FILE)) {
                PermissionUtils.requestPermission(WebViewWithFooter.this.context, PermissionConfig.PERMISSION_CAMERA, new PermissionUtils.CheckPermissionListener() {
                    @Override
                    public final void onGranted() {
                        // A second grant while a capture is running is ignored.
                        if (cameraCapturing) {
                            return;
                        }

                        cameraCapturing = true;

                        // パラメータの取り出し
                        scaleParams = parseScaleParams(url);
                        if (scaleParams.scaleX <= 0 || scaleParams.scaleY <= 0) {
                            // get size fail
                            showToast(getResources().getString(R.string.camera_message_error));
                            cameraCapturing = false;
                            return;
                        }

                        if (!(Camera.getNumberOfCameras() > 0)) {              //カメラが見つかりませんでした時のエラー処理
                            showToast(getResources().getString(R.string.camera_message_error));
                            cameraCapturing = false;
                            return;
                        }

                        // Kept in a field so the receiver below can read it; it is created before
                        // the capture activity starts.
                        cameraImagePath = createCameraImageFile();

                        if (TextUtils.isEmpty(cameraImagePath)) {
                            // 撮影画像の保存先ファイルを作成できなかった
                            showToast(getResources().getString(R.string.camera_message_error));
                            cameraCapturing = false;
                            return;
                        }

                        // 撮影結果を受け取るBroadcastReceiverの登録
                        IntentFilter filter = CaptureImageActivity.createIntentFilter();
                        WebViewWithFooter.this.context.registerReceiver(new BroadcastReceiver() {
                            @Override
                            public void onReceive(final Context context, Intent intent) {
                                // Unregisters on the first broadcast, so each capture handles
                                // exactly one result.
                                context.unregisterReceiver(this);
                                // A missing extra gives 0, which equals Activity.RESULT_CANCELED
                                // and is treated as failure.
                                final int resultCode = intent.getIntExtra("WebViewWithFooter#CAPTURE_IMAGE_RESULT_CODE_EXTRA", 0);
                                // Copied to a local before the background task starts using it.
                                final String capturedFilePath = cameraImagePath;

                                if (resultCode != Activity.RESULT_OK) {
                                    // カメラで失敗したので作成したファイルを削除してreturn
                                    MGFileManager.deleteRecursively(capturedFilePath);
                                    cameraCapturing = false;
                                    return;
                                }
                                // 画像の縮小とBase64変換は別スレッドで行う
                                new AsyncTask() {

                                    @Override
                                    protected Object doInBackground(Object[] params) {
                                        return captureToBase64();
                                    }

                                    @Override
                                    protected void onPostExecute(Object result) {
                                        String base64 = (String) result;
                                        super.onPostExecute(base64);
                                        // Cleared before the result is checked, so a failed encode
                                        // still allows a new capture.
                                        cameraCapturing = false;
                                        if (TextUtils.isEmpty(base64)) {
                                            showToast(getResources().getString(R.string.camera_message_error));
                                            return;
                                        }

                                        // 撮影画像をJavaScriptへ渡す
                                        if (webView != null) {
                                            // Hands the image to a page-side callback as a PNG
                                            // data URL; the page must define that function.
                                            webView.loadUrl("javascript:msync.callback.imageCaptured('data:image/png;base64," + base64 + "')");
                                        }
                                    }

                                    // Decodes the photo scaled to scaleX by scaleY and deletes the
                                    // file whatever the outcome. Returns Base64, or null if
                                    // decoding threw IOException or ran out of memory.
                                    private String captureToBase64() {
                                        Bitmap bitmap = null;
                                        try {
                                            bitmap = BitmapUtils.decodeScaledFile(capturedFilePath, scaleParams.scaleX, scaleParams.scaleY);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        } catch (OutOfMemoryError e) {
                                            e.printStackTrace();
                                        }

                                        MGFileManager.deleteRecursively(capturedFilePath);

                                        if (bitmap != null) {
                                            String base64 = BitmapUtils.encodeToBase64(bitmap);
                                            // Recycled only after encoding has finished.
                                            bitmap.recycle();
                                            return base64;
                                        }

                                        return null;
                                    }
                                }.execute();
                            }

                        }, filter);

                        Uri fileUri = Uri.parse("file://" + cameraImagePath);
                        Intent intent = new Intent(WebViewWithFooter.this.context, CaptureImageActivity.class);
                        // The file URI of the prepared empty image file goes to the capture
                        // activity as intent data.
                        intent.setData(fileUri);
                        WebViewWithFooter.this.context.startActivity(intent);
                    }

                    @Override
                    public final void onDenied() {

                    }
                });
                // Consumed whether or not permission is granted, so the WebView never navigates to
                // the input URL itself.
                return true;
            }
            // Coin notification links are checked only when the excluded-host list is non-empty;
            // the host comes from the page's original URL.
            if (url.startsWith("com-access-coin://notifyevent")
                    && (!CoinConfig.excludedHosts.isEmpty())) {
                Uri origUri = Uri.parse(view.getOriginalUrl());
                String hostName = origUri.getHost();
                boolean correspond = false;
                for (String host : CoinConfig.excludedHosts) {
                    if (isSameOrSubdomain(hostName, host)) {
                        correspond = true;
                        break;
                    }
                }
                // 指定のドメインに対応していない場合はWarningを出します.
                if (!correspond) {
                    // The link is swallowed and only a warning is logged.
                    Log.w("PUBLIS",
                            "WebViewWithFooter:shouldOverrideUrlLoading(). It did not correspond to specify a valid domain. host="
                                    + hostName);
                    // 対応していないのでurlの解析は行いません
                    return true;
                }

            }
            // The image path comes in the url query parameter and is resolved against the page's
            // original URL.
            if (url.startsWith("com-access-img-dl://")) {
                Uri uri = Uri.parse(url);
                String imageUrl = uri.getQueryParameter("url");
                if (imageUrl == null) {
                    return true;
                }
                Uri loadedUri = Uri.parse(view.getOriginalUrl());
                String lastPath = loadedUri.getLastPathSegment();

                // 絶対パスの作成
                Uri.Builder builder = loadedUri.buildUpon();
                String absoluteImageUrl;
                if (loadedUri.toString().endsWith("/")) {
                    absoluteImageUrl = builder.appendEncodedPath(imageUrl).toString();
                } else {
                    String path = loadedUri.getEncodedPath();
                    String dirPath = path == null ? "" : path.substring(0, path.lastIndexOf('/') + 1);
                    absoluteImageUrl = builder.encodedPath(dirPath).appendEncodedPath(imageUrl).toString();
                }
                DownloadImageToAlbumUtils.downloadImageToAlbum(context, absoluteImageUrl, imageUrl);
                return true;
            }
            // The forwarded client is asked only after the built-in schemes above.
            if (null != webViewClient
                    && webViewClient.shouldOverrideUrlLoading(view, url)) {
                // 外部からセットされたWebViewClientが処理した
                return true;

            }
            // その他の拡張スキームの処理
            return ExtensionSchemeUtils.canHandleUri(context, url);
        }

        /**
         * フォームの再送信を求められた場合は常に再送信する
         */
        @Override
        public void onFormResubmission(WebView view, Message dontResend,
                                       Message resend) {
            resend.sendToTarget();

        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                                              HttpAuthHandler handler, String host, String realm) {
            // 設定されたWebViewClientへ通知
            if (null != webViewClient) {
                // When a forwarded client is set, it takes over HTTP auth completely; otherwise
                // the default WebViewClient behaviour applies.
                webViewClient.onReceivedHttpAuthRequest(view, handler, host, realm);
                return;
            }

            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

    }

    /**
     * Target width and height for the captured photo; 0 means missing or unparsable.
     */
    class ScaleParams {
        public int scaleX = 0;
        public int scaleY = 0;
    }

    final void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * カメラ撮影で写真を保存するファイルを作成する。
     *
     * @return 作成した写真ファイルのパス
     */
    static String createCameraImageFile() {
        // The file is named by the current time in milliseconds inside the camera directory; the
        // method returns null if createNewFile throws IOException.
        String cameraImageFilePath = null;
        File dir = new File(MGFileManager.getFilePathWithLookup("camera", true));
        if (!dir.exists()) {
            // mkdir creates only the last directory level.
            dir.mkdir();
        }
        String filename = System.currentTimeMillis() + ".png";
        File file = new File(dir, filename);
        try {
            file.createNewFile();
            cameraImageFilePath = file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cameraImageFilePath;
    }

    /**
     * With a leading dot, the entry matches the bare domain or any host ending with it. Otherwise
     * it matches the exact host or a suffix that starts with a dot, so notexample.com does not
     * match example.com.
     */
    private static boolean isSameOrSubdomain(String hostName, String host) {
        if (hostName == null || host == null || host.isEmpty()) {
            return false;
        }
        if (host.startsWith(".")) {
            return hostName.endsWith(host) || hostName.equals(host.substring(1));
        }
        return hostName.equals(host) || hostName.endsWith("." + host);
    }

    /**
     * For example, scale=640x480 gives 640 and 480, and 640x leaves both at 0. 640xabc sets only
     * scaleX, which the caller still rejects because scaleY stays 0.
     */
    final ScaleParams parseScaleParams(String aUrl) {
        Uri uri = Uri.parse(aUrl);
        ScaleParams params = new ScaleParams();
        String scale = uri.getQueryParameter("scale");
        if (scale == null) return params;
        String[] wh = scale.split("x");
        if (wh.length != 2) return params;
        try {
            params.scaleX = Integer.parseInt(wh[0]);     //"x"で区切ってる
            params.scaleY = Integer.parseInt(wh[1]);
        } catch (NumberFormatException e) {
            Log.e("PUBLIS", "WebViewWithFooter: getScaleParams url format is not correct: " + aUrl);
        }
        return params;
    }

    public final void pauseWebView() {
        // WebView.onPause and onResume are public only from API 11, which this check matches.
        if (Build.VERSION.SDK_INT > 10) {
            webView.onPause();
        }
    }

    public final void resumeWebView() {
        if (Build.VERSION.SDK_INT > 10) {
            webView.onResume();
        }
    }

    /**
     * A second call repeats only the temp-file deletion and then returns at the null check.
     */
    public final void destroyWebView() {

        // tempFileにgz解凍したファイルが展開されていれば削除します
        deleteTempFile();

        // すでにdestroyが呼ばれている場合は何もしない
        if (webView == null) {
            return;
        }

        // メッセージを殺してメモリーリーク防止
        handler.removeMessages(0);

        webView.stopLoading();

        // Detaching both clients stops further callbacks into this view before destroy.
        webView.setWebViewClient(null);
        webView.freeMemory();
        webView.clearCache(false);
        setWebChromeClient(null);
        webView.destroy();

        // Null marks the view as destroyed for the checks in the other methods.
        webView = null;

    }

    public final String getUrl() {
        if (webView != null) {
            return webView.getUrl();
        }
        return null;
    }

    public final void reloadPage() {
        if (webView != null) {
            // Re-evaluates the cache mode, so the cache-first mode set by an earlier error is
            // dropped once the device is online.
            updateCacheMode();
            webView.reload();
        }
    }

    public final void freeWebViewMemory() {
        // webViewがClose済みなら何もしない
        if (webView == null) {
            return;
        }

        webView.freeMemory();
    }

    public final void stopLoading() {
        webView.stopLoading();
    }

    public final void clearWebViewCache() {
        webView.clearCache(false);
    }

    public final void clearHistory() {
        // Also refreshes the footer to the emptied history and resets errorPageShown.
        webView.clearHistory();

        updateBackButton();
        updateForwardButton();

        errorPageShown = false;

    }

    private void enableCacheMode() {
        WebSettings settings = webView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    private void disableCacheMode() {
        WebSettings settings = webView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    private void updateCacheMode() {
        // Offline: cached content first, otherwise network. Online: default caching.
        if (MGConnectionManager.isOffline()) {
            enableCacheMode();
        } else {
            disableCacheMode();
        }
    }

    private void deleteTempFile() {
        if (tempFilePath != null) {
            // キャッシュファイルを削除
            MGFileManager.deleteRecursively(tempFilePath);

            tempFilePath = null;
        }
    }

    // hides the footer
    public final void hideFooter() {
        footerBackground.setVisibility(View.GONE);
    }

    /**
     * Static, so the cleanup in the constructor happens only once per process.
     */
    private static boolean cacheDirCleanupPending = true;

    protected Context context;

    public void setEnableErrorAction(boolean enableErrorAction) {
        this.errorActionEnabled = enableErrorAction;
    }

    private void setWebChromeClient(WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    /**
     * API 11以降利用時に用いるsetLayerType
     */
    @Override
    public void setLayerType(int layerType, Paint paint) {
        // Applies the layer type to the inner WebView only, not to this layout.
        webView.setLayerType(layerType, paint);
    }

    @Override
    public void setFocusable(boolean focusable) {
        // Applies the setting to both the WebView and this layout.
        webView.setFocusable(focusable);
        super.setFocusable(focusable);
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        webView.setFocusableInTouchMode(focusableInTouchMode);
        super.setFocusableInTouchMode(focusableInTouchMode);
    }

    public void setInitialScale(int value) {
        webView.setInitialScale(value);
    }

    /**
     * 独自の処理を追加するためのWebViewClientを設定する
     */
    public void setWebViewClient(WebViewClient webViewClientForOverride) {
        // May be null, in which case only the built-in handling in ExtendWebViewClient runs.
        webViewClient = webViewClientForOverride;
    }

    /**
     * フッターを表示／非表示にする
     *
     * @param visibility Viewの表示状態に関する定数を渡す
     */
    public void setFooterVisibility(int visibility) {
        // Looked up by id each time; this finds the same view held in footerBackground.
        View v = this.findViewById(R.id.footer_background);
        v.setVisibility(visibility);
    }

    public void setOnTouchListenerToWebView(View.OnTouchListener l) {
        if (this.webView != null) {

            this.webView.setOnTouchListener(l);
        }
    }
}
