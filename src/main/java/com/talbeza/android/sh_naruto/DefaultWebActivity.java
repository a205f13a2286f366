/*
 * Hosts a WebView-based in-app browser. Pages can also slide a store screen in over the WebView.
 * onCreate pulls the shared managers from PBApplication and reads layout, orientation and domain
 * options from the optional "extra" bundle. It then loads the intent's URI unless a subclass
 * defers loading. A custom WebViewClient decides which links stay in the WebView, go to streaming
 * playback or open an external app. It also sends one analytics screen view per navigation. When
 * useExtInterface is set, onResume builds an extension interface and registers an ExtendUriAction
 * with UriAction, and onPause unregisters it. The interface's listener can then place a store
 * screen view above the WebView, which the back key unwinds child by child before closing the
 * activity.
 */
package com.talbeza.android.sh_naruto;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.coin.CoinAdstirVideo;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.ContentsInfo;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_naruto.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_naruto.main.MainActivity;
import com.talbeza.android.sh_naruto.store.ContentsDetailView;
import com.talbeza.android.sh_naruto.store.StoreConfig;
import com.talbeza.android.sh_naruto.store.StoreScreenBaseView;
import com.talbeza.android.sh_naruto.store.StoreViewBuilder;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.widget.CustomProgressBarLayout;
import com.talbeza.android.util.AnimationUtils;
import com.talbeza.android.util.ImageViewUtil;
import com.talbeza.android.util.WindowUtil;

public class DefaultWebActivity extends CustomActivity {
    /**
     * Protected so subclasses can drive the same WebView, for example to load a page themselves
     * when isDelayLoadUri is set.
     */
    protected WebViewWithFooter webView;
    /**
     * Assigned in onCreate and used by subclasses such as CaRewardActivity, so it is null until
     * super.onCreate has run.
     */
    protected MGDatabaseManager databaseManager;
    private MGFileManager fileManager;
    private MGPurchaseContentsManager contentsManager2;
    private MGDownloadManager downloadManager;
    private MGDownloadServiceManager downloadServiceManager;
    private NetworkConnection networkConnection2 = null;
    private MGAccountManager accountManager;
    private MGTaskManager taskManager;
    private SyncManager syncManager;
    private CoinManager coinManager;
    private TextView titleView = null;
    private CustomProgressBarLayout progressBarLayout = null;

    /**
     * Null when the intent carries no data, which is the case for subclasses that load their page
     * themselves.
     */
    private Uri uri;
    private boolean useExtInterface = false;
    private ExtendUriAction extendUriAction;
    private ImplExtendActionInterfaceWebView extendActionInterface;

    private ViewGroup webViewLayout = null;
    /**
     * The store screen currently laid over the WebView, or null when only the WebView is shown. At
     * most one exists at a time, because showScreen returns early while it is set.
     */
    private View storeScreenView = null;
    /**
     * Set to true only when the extra bundle supplies an invalidLaunchBrowserDomains array;
     * invalidLaunchDomains is then non-null.
     */
    private boolean invalidLaunchEnabled = false;
    private String[] invalidLaunchDomains = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.default_webview_activity);

        PBApplication application = (PBApplication) getApplication();

        databaseManager = application.getDatabaseManager();
        fileManager = application.getFileManager();
        contentsManager2 = application.getContentsManager();
        downloadManager = application.getDownloadManager();
        downloadServiceManager = application.getDownloadServiceManager();
        networkConnection2 = application.getNetworkConnection();
        accountManager = application.getAccountManager();
        taskManager = application.getTaskManager();
        syncManager = application.getSyncManager();
        coinManager = application.getCoinManager();

        // Registered here and removed in onPause when finishing, or in onDestroy.
        ActivitySettingUtils.addActivity(this);
        Intent intent = getIntent();
        uri = intent.getData();
        useExtInterface = intent.getBooleanExtra("useExtInterface", false);
        extendUriAction = new ExtendUriAction(this);
        boolean withoutHeader = false;
        boolean withoutFooter = false;
        boolean layerTypeHardware = false;
        boolean showBackButton = false;

        Bundle extra = intent.getBundleExtra("extra");
        if (extra != null) {
            // A present extra bundle overrides the intent-level useExtInterface flag. If the
            // bundle lacks the key, the result is false even when the intent said true.
            useExtInterface = extra.getBoolean("useExtInterface");

            // フルスクリーン表示
            WindowUtil.setFullscreen(getWindow(), extra.getBoolean("fullscreen", false));

            // 画面の向き
            if (extra.containsKey("screenOrientation")) {
                // Orientation changes only when the key is present; portrait is the fallback if
                // the stored value cannot be read as an int.
                setRequestedOrientation(extra.getInt("screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
            }

            if (extra.getStringArray("invalidLaunchBrowserDomains") != null) {
                invalidLaunchEnabled = true;
                invalidLaunchDomains = extra.getStringArray("invalidLaunchBrowserDomains");
            }

            withoutHeader = extra.getBoolean("withoutHeader", false);
            withoutFooter = extra.getBoolean("withoutFooter", false);
            layerTypeHardware = extra.getBoolean("layerTypeHardware", false);
            showBackButton = extra.getBoolean("showBackButton", false);
        }

        webViewLayout = (ViewGroup) findViewById(R.id.default_webview_webview_layout);
        titleView = (TextView)findViewById(R.id.default_webview_title);
        progressBarLayout = (CustomProgressBarLayout)findViewById(R.id.default_webview_progress_bar);
        webView = (WebViewWithFooter) findViewById(R.id.default_webview_webview);
        webView.setShowErrorDlg(false);
        // The client set here is a separate instance from the public webViewClient field below, so
        // its analytics and error flags are the ones that matter for this WebView.
        webView.setWebViewClient(new ExtendWebViewClint());
        // EnqueteActivity and other subclasses pass isDelayLoadUri and no data, and load their page
        // themselves.
        if (!intent.getBooleanExtra("isDelayLoadUri", false)) {
            // Without isDelayLoadUri the intent must carry data, because uri is dereferenced here.
            webView.loadUrl(uri.toString());
        }

        if (withoutHeader) {
            findViewById(R.id.default_webview_title_background).setVisibility(View.GONE);
        }

        if (withoutFooter) {
            webView.hideFooter();
        }

        if (layerTypeHardware) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        // 戻るボタンの表示とその処理
        if(showBackButton) {
            Button back_btn = (Button) findViewById(R.id.back_btn);
            back_btn.setVisibility(View.VISIBLE);
            back_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Network monitoring and the contents manager are started with the activity's visible
        // lifetime and paused and resumed alongside it.
        networkConnection2.start();
        contentsManager2.onActivityStart();
        if(storeScreenView != null) {
            if(storeScreenView instanceof StoreScreenBaseView)
                ((StoreScreenBaseView)storeScreenView).resumeView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs before the managers resume, so subclasses overriding updateContentsInfo set the
        // current contents first.
        updateContentsInfo();

        networkConnection2.resume();
        syncManager.resume();
        webView.resumeWebView();

        if (useExtInterface) {
            // The extension interface and the managers on extendUriAction are set up only on the
            // first resume. Later resumes just register extendUriAction again.
            if (extendActionInterface == null) {
                // A cached interface is reused when present instead of constructing a new one with
                // all the managers.
                if(extendActionInterfaceCache == null) {
                    extendActionInterface =
                        new ImplExtendActionInterfaceWebView(this, fileManager, contentsManager2, databaseManager, downloadManager, downloadServiceManager, taskManager, networkConnection2, accountManager, syncManager, coinManager);
                } else {
                    extendActionInterface = extendActionInterfaceCache;
                }
                extendActionInterface.listener = extendActionListener;
                extendUriAction.setManagers(contentsManager2, databaseManager, downloadManager, downloadServiceManager, fileManager, accountManager, syncManager, coinManager);
                extendUriAction.extendActionInterface = extendActionInterface;
            }
            // Paired with removeExtendInterface in onPause, so extension URIs are routed to this
            // activity only while it is in the foreground.
            UriAction.addExtendInterface(extendUriAction);
        }
        if(storeScreenView != null) {
            if(storeScreenView instanceof StoreScreenBaseView)
                ((StoreScreenBaseView)storeScreenView).pauseView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pages loaded by a subclass (isDelayLoadUri) have no data.
        if (uri != null && uri.toString().equalsIgnoreCase(getString(R.string.minigame_url))) {
            CoinAdstirVideo.enabled = true;
        }

        networkConnection2.pause();
        // Sync is paused by setting the flag directly, while onResume calls syncManager.resume().
        syncManager.paused = true;
        webView.pauseWebView();

        if (useExtInterface) {
            UriAction.removeExtendInterface(extendUriAction);
        }

        // The WebView cache is cleared on every pause, not only when the activity finishes.
        webView.clearWebViewCache();
        if(storeScreenView != null) {
            if(storeScreenView instanceof StoreScreenBaseView)
                ((StoreScreenBaseView)storeScreenView).destroyView();
        }

        // Removal happens here only when finishing, so an activity that is merely backgrounded
        // stays registered; onDestroy removes it in any case.
        if (this.isFinishing()) {
            ActivitySettingUtils.removeActivity(this);
        }
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before super.onDestroy, while the view hierarchy still exists.
        webView.destroyWebView();
        if (storeScreenView != null) {
            if (storeScreenView instanceof StoreScreenBaseView) {
                ((StoreScreenBaseView)storeScreenView).releaseImages();
            }
        }
        ActivitySettingUtils.removeActivity(this);
        super.onDestroy();
    }

    @Override
    public void finish () {
        super.finish();

        // 画面遷移処理
        overridePendingTransition(0, R.anim.webview_close_animation);
    }

    /**
     * バックキー押下時の処理を行います。
     * 子画面が表示されている場合、子画面を1つずつ戻っていきます。
     */
    @Override
    public void onBackPressed() {
        if (storeScreenView != null) {
            boolean isActionbarHided = false ;
            // Both views being visible at once is treated as a slide transition in progress, since
            // onAnimationStart hides the WebView layout.
            if (storeScreenView.getVisibility() == View.VISIBLE && webViewLayout.getVisibility() == View.VISIBLE) {
                isActionbarHided = true;
            }
            if (isActionbarHided) {
                return; //処理中なので無視
            } else if (storeScreenView instanceof ContentsDetailView) {
                ContentsDetailView detailView = (ContentsDetailView)storeScreenView;
                if (detailView.canPop()) {
                    detailView.popChildView();
                    return;
                }
            } else if (storeScreenView instanceof StoreScreenBaseView){
                StoreScreenBaseView baseView = (StoreScreenBaseView)storeScreenView;
                if(baseView.canPop()){
                    baseView.popChildView();
                    return;
                }
            }
            // Reached when the store screen has no child left to pop. The whole store screen is
            // removed, its images are released and the WebView is shown again; the next back press
            // then closes the activity.
            FrameLayout contentsLayout = (FrameLayout)this.findViewById(R.id.default_webview_layout);
            contentsLayout.removeView(storeScreenView);
            if(storeScreenView instanceof ViewGroup) {
                ImageViewUtil.releaseImageViews((ViewGroup)storeScreenView);
            }
            storeScreenView = null;
            webViewLayout.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Clears the manager's current contents on each resume; subclasses can override it to set
     * their own.
     */
    protected void updateContentsInfo() {
        if (contentsManager2 == null) {
            return;
        }
        contentsManager2.setCurrentContents((ContentsInfo) null);
    }

    /**
     * Decides where each link the WebView follows is handled. It keeps two flags so analytics are
     * sent once per navigation and skipped when the load reports an error.
     */
    class ExtendWebViewClint extends WebViewClient {
        /**
         * Starts true so the first page loaded from onCreate is reported, even though loadUrl
         * there does not pass through shouldOverrideUrlLoading.
         */
        private boolean analyticsPending = true;
        private boolean errorOccurred = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);

            // scheme is "com-access-webview://?url=" format
            if (uri.getScheme() != null && uri.getScheme().equals("com-access-webview")) {
                // url parameter
                String urlParameter = uri.getQueryParameter("url");
                if (urlParameter != null) {
                    analyticsPending = true;
                    errorOccurred = false;
                    view.loadUrl(urlParameter);
                }
                return true;
            }

            // m3u8の場合はストリーミング再生する
            if (url.endsWith(".m3u8")) {
                Intent intent = new Intent(getApplicationContext(), StreamingViewActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
                return true;
            }

            if (invalidLaunchEnabled) {
                // 指定ドメイン以外は外部ブラウザで開く
                boolean validLaunchDomain = true;
                for (String invalidDomain : invalidLaunchDomains) {
                    if (uri.getHost() != null && uri.getHost().endsWith(invalidDomain)) {
                        validLaunchDomain = false;
                        break;
                    }
                }

                if (validLaunchDomain) {
                    view.stopLoading();
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    view.getContext().startActivity(intent);
                    return true;
                }
            }

            // Links the WebView loads itself start a new navigation, so analytics are armed again
            // and any earlier error is forgotten.
            analyticsPending = true;
            errorOccurred = false;

            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBarLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String urlStr) {
            progressBarLayout.setVisibility(View.INVISIBLE);
            String title = view.getTitle();
            // The header title is updated even for failed loads, before the error and analytics
            // checks.
            DefaultWebActivity.this.titleView.setText(title);
            if (errorOccurred) {
                return;
            }

            // Redirects and repeated finish callbacks within one navigation are not reported again
            // once a screen view has been sent.
            if (!analyticsPending) {
                return;
            }

            AnalyticsConfig.getAnalyticsAction().sendScreenViewWithPage(
                    "webview",
                    title,
                    urlStr
            );
            analyticsPending = false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            errorOccurred = true;
        }
    }
    /**
     * A separate client instance; the WebView itself uses the one set in onCreate.
     */
    public final WebViewClient webViewClient = new ExtendWebViewClint();

    private ImplExtendActionInterfaceWebView extendActionInterfaceCache = null;
    /**
     * Receives callbacks from the extension interface. showScreen slides a store screen over the
     * WebView, and onUrlRequested launches an outside app for a URL.
     */
    private final ImplExtendActionInterfaceWebView.ExtendActionWebViewListener extendActionListener = new ImplExtendActionInterfaceWebView.ExtendActionWebViewListener() {

        @Override
        public final void showScreen(StoreConfig.StoreScreenType screenType, StoreViewBuilder.BuildViewInfo buildViewInfo) {
            // A second request while a store screen is shown is ignored, which keeps
            // storeScreenView the only overlay.
            if (storeScreenView != null) {
                return;
            }
            FrameLayout contentsLayout = (FrameLayout)findViewById(R.id.default_webview_layout);
            StoreScreenBaseView view = StoreViewBuilder.getInstance().createView(screenType,buildViewInfo);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 1.0f;
            FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            contentsLayout.addView(view, clp);

            // Assigned before the animation starts, so onBackPressed and the animation callbacks
            // already see the new view.
            DefaultWebActivity.this.storeScreenView = view;

            Animation.AnimationListener  animationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (webViewLayout != null) {
                        // The WebView layout is hidden when the slide begins. Until then both
                        // layouts may be visible, which onBackPressed reads as a transition in
                        // progress.
                        webViewLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (storeScreenView != null) {
                        storeScreenView.setVisibility(View.VISIBLE);
                    }
                    // 遷移の完了したタイミングでロックを解除する
                    MainActivity.releaseLockCreateNewScreen();
                }
            };
            // Slides from the WebView layout to the store screen over 300 ms. The listener then
            // shows the store view and releases MainActivity's new-screen lock only once the slide
            // ends.
            AnimationUtils.slideTransition(webViewLayout, DefaultWebActivity.this.storeScreenView, 300, animationListener);
        }

        @Override
        public void onUrlRequested(String url) {
            //ブラウザを起動する
            Intent intent = ExtensionSchemeUtils.createLauncherIntentWithFlags(DefaultWebActivity.this, url);
            // The intent is built by ExtensionSchemeUtils from the URL and started directly, with
            // no catch for a missing target activity.
            startActivity(intent);
        }
    };
}
