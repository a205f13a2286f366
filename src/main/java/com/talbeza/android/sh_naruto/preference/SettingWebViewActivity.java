/*
 * Shows a single web page in a WebViewWithFooter, taking its address, an optional offline page and
 * its title from the launching intent. onCreate pulls the application-wide managers from
 * PBApplication, reads the intent and loads the page. onResume loads it again and, when the
 * extension interface is enabled, builds ImplExtendActionInterfaceWebView once and registers
 * extendUriAction with UriAction, which onPause unregisters. The extension listener can either
 * overlay one store screen on the web layout or start another activity for a requested url. The
 * activity stays registered with ActivitySettingUtils from onCreate until it is finishing or
 * destroyed.
 */
package com.talbeza.android.sh_naruto.preference;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.ExtendUriAction;
import com.talbeza.android.sh_naruto.ImplExtendActionInterfaceWebView;
import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.UriAction;
import com.talbeza.android.sh_naruto.WebViewWithFooter;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_naruto.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_naruto.store.StoreConfig;
import com.talbeza.android.sh_naruto.store.StoreScreenBaseView;
import com.talbeza.android.sh_naruto.store.StoreViewBuilder;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.widget.CustomProgressBarLayout;
import com.talbeza.android.util.AnimationUtils;
import com.talbeza.android.util.WindowUtil;

public class SettingWebViewActivity extends CustomActivity {
    WebViewClient webViewClient;
    private MGFileManager fileManager;
    private MGDatabaseManager databaseManager;
    WebViewWithFooter webView;
    private MGPurchaseContentsManager contentsManager;
    private MGDownloadManager downloadManager;
    private MGDownloadServiceManager downloadServiceManager;
    private NetworkConnection networkConnection = null;
    private MGAccountManager accountManager;
    private MGTaskManager taskManager;
    private SyncManager syncManager;
    private CoinManager coinManager;
    CustomProgressBarLayout progressLayout;
    private ExtendUriAction extendUriAction;
    private String offlineUrl = null;
    private String url = null;
    private boolean useExtInterface = false;
    private ViewGroup webViewLayout = null;
    private View storeView = null;
    private ImplExtendActionInterfaceWebView extendActionInterface = null;
    /**
     * Callbacks from the extension interface; the listener is attached to that interface in
     * onResume.
     */
    private final ImplExtendActionInterfaceWebView.ExtendActionWebViewListener extendActionListener = new ImplExtendActionInterfaceWebView.ExtendActionWebViewListener() {
        public final void showScreen(StoreConfig.StoreScreenType screenType, StoreViewBuilder.BuildViewInfo buildViewInfo) {
            // Only one store screen is ever added; later requests are ignored once storeView is
            // set.
            if (storeView != null)
                return;
            FrameLayout layout = findViewById(R.id.setting_webview_layout);
            StoreScreenBaseView view = StoreViewBuilder.getInstance().createView(screenType,buildViewInfo);
            LinearLayout.LayoutParams layoutParams =  new LinearLayout.LayoutParams(-1, -2);
            layoutParams.weight = 1.0F;

            // The store view fills the frame layout, and slideAndHide then animates between
            // webViewLayout and the new view.
            layout.addView(view, new FrameLayout.LayoutParams(-1, -1));
            storeView = view;
            AnimationUtils.slideAndHide(webViewLayout, storeView);
        }

        public final void onUrlRequested(String url) {
            Intent intent = ExtensionSchemeUtils.createLauncherIntentWithFlags(SettingWebViewActivity.this, url);
            startActivity(intent);
        }
    };

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingwebview);

        // The managers are only handed on to the extension objects built in onResume.
        PBApplication app = (PBApplication)getApplication();
        databaseManager = app.getDatabaseManager();
        fileManager= app.getFileManager();
        contentsManager = app.getContentsManager();
        downloadManager = app.getDownloadManager();
        downloadServiceManager = app.getDownloadServiceManager();
        networkConnection = app.getNetworkConnection();
        accountManager = app.getAccountManager();
        taskManager = app.getTaskManager();
        syncManager = app.getSyncManager();
        coinManager = app.getCoinManager();

        ActivitySettingUtils.addActivity(this);

        Uri intentUri = getIntent().getData();
        // getExtras() is used without a null check, so the launching intent must carry extras.
        int intentResId = getIntent().getExtras().getInt("data", -1);
        useExtInterface = getIntent().getBooleanExtra("useExtInterface", false);
        extendUriAction = new ExtendUriAction(this);
        Bundle extraBundle = getIntent().getBundleExtra("extra");
        if (extraBundle != null) {
            // An "extra" bundle overrides the top-level flag. Bundle.getBoolean defaults to false,
            // so a bundle without this key turns the interface off even when the top-level extra
            // was true.
            useExtInterface = extraBundle.getBoolean("useExtInterface");

            boolean fullscreen = extraBundle.getBoolean("fullscreen", false);
            WindowUtil.setFullscreen(getWindow(), fullscreen);
            // Orientation is changed only when the bundle names one; fullscreen is applied either
            // way, defaulting to off.
            if (extraBundle.containsKey("screenOrientation")) {
                int orientation = extraBundle.getInt("screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                this.setRequestedOrientation(orientation);
            }
        }

        // The url comes from the first of these: a positive string-resource id under "data", the
        // intent's data URI, or a string under "data". Example: when "data" holds a string, getInt
        // returns the default -1 on the type mismatch, so the first branch is skipped.
        if (intentResId > 0) {
            url = getResources().getString(intentResId);
        } else if (intentUri != null) {
            url = intentUri.toString();
        } else {
            url = getIntent().getExtras().getString("data");
        }

        // The offline page can only be given as a string-resource id, and the web view client gets
        // its own copy.
        intentResId = getIntent().getExtras().getInt("offline", -1);
        if (intentResId > 0) {
            offlineUrl = new String(getResources().getString(intentResId));
        }

        progressLayout = findViewById(R.id.settingwebview_progress);
        webViewLayout = findViewById(R.id.setting_webview_webview_layout);
        webViewClient = new SettingWebViewClient(progressLayout, this);
        SettingWebViewClient settingWebViewClient = (SettingWebViewClient)webViewClient;
        if(offlineUrl != null)
            settingWebViewClient.offlineUrl = new String(offlineUrl);
        webView = findViewById(R.id.settingwebview);
        webView.setFooterVisibility(View.GONE);
        webView.setWebViewClient(webViewClient);

        // The offline page is loaded when isOffline() is true and one was given. Otherwise
        // the main url is loaded.
        if (MGConnectionManager.isOffline() && offlineUrl != null)
            webView.loadUrl(offlineUrl);
        else {
            webView.loadUrl(url);
        }

        TextView title = findViewById(android.R.id.title);
        int resId = getIntent().getExtras().getInt("title", -1);
        // The title prefers a positive resource id under "title" over a string stored under the
        // same key.
        title.setText(resId > 0 ? getString(resId) : getIntent().getExtras().getString("title"));
        findViewById(R.id.settingwebview_back_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The back button behaves exactly like the system back action.
                onBackPressed();
            }
        });
    }

    public void onResume() {
        super.onResume();

        // This also runs right after onCreate, so the first display loads the page twice. The
        // offline page is used only while offline, and the url only while online; otherwise, as
        // when offline with no offline page, the current page is reloaded.
        if (MGConnectionManager.isOffline() && offlineUrl != null)
            webView.loadUrl(offlineUrl);
        else if(!MGConnectionManager.isOffline() && url != null)
            webView.loadUrl(url);
        else
            webView.reloadPage();

        if (useExtInterface) {
            // The extension interface is built once and reused on later resumes, while
            // registration with UriAction happens on every resume.
            if(extendActionInterface == null) {
                extendActionInterface = new ImplExtendActionInterfaceWebView(this,
                        fileManager, contentsManager, databaseManager, downloadManager, downloadServiceManager,
                        taskManager, networkConnection, accountManager, syncManager, coinManager);
                extendActionInterface.listener = extendActionListener;
                extendUriAction.setManagers(contentsManager, databaseManager, downloadManager,downloadServiceManager, fileManager,
                        accountManager, syncManager, coinManager);
                extendUriAction.extendActionInterface = extendActionInterface;
            }
            UriAction.addExtendInterface(extendUriAction);
        }
    }

    public void onPause() {
        super.onPause();
        // Undoes the onResume registration.
        if (useExtInterface)
            UriAction.removeExtendInterface(extendUriAction);
        // The web view is stopped and its cache and memory released on every pause, not only when
        // finishing; onResume loads the page again.
        webView.stopLoading();
        webView.clearWebViewCache();
        webView.clearDisappearingChildren();
        webView.destroyDrawingCache();
        webView.freeWebViewMemory();

        if(isFinishing())
            ActivitySettingUtils.removeActivity(this);
    }

    public void onDestroy() {
        super.onDestroy();
        // This also covers destruction where onPause saw isFinishing() as false.
        ActivitySettingUtils.removeActivity(this);
        webView.destroyWebView();
        webView = null;
    }

    public void finish() {
        super.finish();
        // The close animation is used only when the "title" extra is a string equal to
        // mypage_latest_info_label. A title given as a resource id reads back as null here,
        // because getString returns null on a type mismatch, so no animation is set.
        String title = getIntent().getExtras().getString("title");
        if (title != null && title.equals(this.getString(R.string.mypage_latest_info_label)))
            overridePendingTransition(0, R.anim.webview_close_animation);
    }
}
