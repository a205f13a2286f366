/*
 * Shows a web page in an in-app WebView, loading the URL from the launching intent's "url" extra
 * and optionally going fullscreen from a flag in its "extra" bundle. An anonymous WebViewClient
 * drives the title-bar spinner, copies the page title into the activity title, and sends one
 * analytics screen view per navigation that finishes without a reported error. Back steps through
 * WebView history before closing, and the options menu offers close and reload. onPause and
 * onResume pair up through pausedByApp to broadcast leaving the screen and later a rendering
 * restart.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.viewer.common.ViewerUtil;
import com.talbeza.android.util.WindowUtil;

public class MGBrowserActivity extends CustomActivity implements MGBrowser {

    private WebView webView;
    private WebSettings webSettings;
    private MGBrowserJSHandler jsHandler;

    private String url;

    /**
     * Set in onPause only when the activity is not finishing and cleared in onResume after the
     * restart broadcast, so each leave notice is followed by at most one restart notice.
     */
    private boolean pausedByApp = false;

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        /* WebViewを使った時にプログレスダイアログを表示するため */
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Runs after requestWindowFeature, which Android requires before content is set; calling
        // it afterwards throws.
        setContentView(R.layout.browser);

        // Fullscreen is applied only when the "extra" bundle exists, and a missing "fullscreen"
        // key counts as false.
        Bundle bundle = getIntent().getBundleExtra("extra");
        if (bundle != null) {
            boolean fullscreen = bundle.getBoolean("fullscreen", false);
            WindowUtil.setFullscreen(this.getWindow(), fullscreen);
        }

        webView = (WebView)this.findViewById(R.id.browser);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient(){

            // Per-navigation flags: shouldOverrideUrlLoading resets both, onReceivedError sets
            // hasError, and onPageFinished reads them so the analytics hit goes out at most once
            // per navigation and never after a reported error.
            private boolean firstLoad = true;
            private boolean hasError = false;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                setProgressBarIndeterminateVisibility(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The spinner and title are updated before the error check, so a failed page still
                // changes the title.
                setProgressBarIndeterminateVisibility(false);
                String title = view.getTitle();
                setTitle(title);

                if(hasError) {
                    return;
                }

                if(!firstLoad) {
                    return;
                }
                AnalyticsConfig.getAnalyticsAction().sendScreenViewWithPage("webview", title, url);
                firstLoad = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                hasError = true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                firstLoad = true;
                hasError = false;
                // The superclass returns false, so the WebView loads the link itself; this
                // override only resets the flags.
                return super.shouldOverrideUrlLoading(view, url);
            }

        });
        webView.setWebChromeClient(new WebChromeClient());
        webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setDomStorageEnabled(true);
        // setDisplayZoomControls exists only from API 11, so older devices skip the call and keep
        // the on-screen zoom buttons.
        if(Build.VERSION.SDK_INT >= 11) {
            webSettings.setDisplayZoomControls(false);
        }

        // JS側からアクセスするスクリプト宣言
        jsHandler = new MGBrowserJSHandler(this);
        // Pages reach the handler through the global name AndroidMagazineViewer; on API 17 and
        // above only methods annotated with @JavascriptInterface are exposed to them.
        webView.addJavascriptInterface(jsHandler, "AndroidMagazineViewer");

        url = getIntent().getStringExtra("url");
        webView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes back on key down, so it is handled in onKeyUp. Other keys (menu, volume) get
        // the default handling.
        if(KeyEvent.KEYCODE_BACK == keyCode) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back goes one step back in WebView history, or closes when there is none. The menu key
     * returns false so the system can handle it, and every other key returns true and is consumed
     * here.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(KeyEvent.KEYCODE_BACK == keyCode) {
            if(webView.canGoBack()) {
                webView.goBack();
            } else {
                closeBrowser();
            }
            return true;
        } else if(isMenuKey(keyCode)) {
            return false;
        }
        return true;
    }

    /**
     * clearCache(false) clears only the in-memory cache and keeps disk files; the WebView itself
     * is destroyed later in onDestroy.
     */
    private void closeBrowser() {
        webView.stopLoading();
        webView.clearCache(false);
        webView.clearView();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.browser_menu, menu);
        return true;
    }

    /**
     * Always returns true, so items other than close and refresh are reported as handled without
     * any action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if(R.id.menu_browser_close == itemId) {
            closeBrowser();
        } else if(R.id.menu_broser_refresh == itemId) {
            webView.reload();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(pausedByApp) {
            ViewerUtil.sendRestartRenderingBroadcast(this);
            pausedByApp = false;
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        /* 終了以外で画面を離れるときはビューアへ通知する */
        if(!isFinishing()) {
            // Finishing covers closeBrowser and back, so only other kinds of pause send the leave
            // broadcast.
            ViewerUtil.sendOnChangeOtherAppBroadcast(this);
            pausedByApp = true;
        }
    }

    @Override
    public void onDestroy() {
        // webView stays null if onCreate did not reach the findViewById assignment.
        if(webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * メニューキーが押されたか判定します。
     * @param keyCode
     * @return
     */
    private static boolean isMenuKey(int keyCode) { return keyCode == KeyEvent.KEYCODE_MENU; }

}
