package com.talbeza.android.sh_naruto.preference;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talbeza.android.sh_naruto.UriAction;
import com.talbeza.android.sh_naruto.widget.CustomProgressBarLayout;

/**
 * The web view client of SettingWebViewActivity: shows the progress bar while a page loads,
 * opens com-access-webview links in place, hands the app's own links to UriAction, and shows the
 * offline page when a page cannot be loaded.
 */
public class SettingWebViewClient extends WebViewClient {
    private final CustomProgressBarLayout progressLayout;
    private final SettingWebViewActivity activity;
    /** The page shown when loading fails; null for none. */
    String offlineUrl = null;

    public SettingWebViewClient(CustomProgressBarLayout progressLayout, SettingWebViewActivity activity) {
        this.progressLayout = progressLayout;
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if (uri.getScheme() != null && uri.getScheme().equals("com-access-webview")) {
            String webViewUrl = uri.getQueryParameter("url");
            if (webViewUrl != null) {
                view.loadUrl(webViewUrl);
            }
            return true;
        }
        UriAction uriAction = new UriAction(activity);
        if (uriAction.canHandle(url)) {
            return uriAction.handle(url);
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (progressLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (progressLayout != null) {
            progressLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (offlineUrl != null && !offlineUrl.equals(failingUrl)) {
            view.loadUrl(offlineUrl);
        }
    }
}
