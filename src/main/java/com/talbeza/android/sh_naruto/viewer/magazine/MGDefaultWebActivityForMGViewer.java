/*
 * Shows the default web screen over the magazine viewer and exposes an MGBrowserJSHandler to page
 * scripts as "AndroidMagazineViewer". A pause that does not finish the screen broadcasts that
 * another app took over and sets a flag. The next onResume then sends a restart-rendering
 * broadcast once and clears the flag. updateContentsInfo is fixed as a no-op.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.os.Bundle;

import com.talbeza.android.sh_naruto.DefaultWebActivity;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.WebViewWithFooter;
import com.talbeza.android.sh_naruto.viewer.common.ViewerUtil;

public class MGDefaultWebActivityForMGViewer extends DefaultWebActivity implements MGBrowser {
    private WebViewWithFooter webView2;
    private MGBrowserJSHandler browserJsHandler;

    //一時停止後、再開時にビューアへの通知が必要か
    private boolean needsViewerResume = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView2 = findViewById(R.id.default_webview_webview);
        browserJsHandler = new MGBrowserJSHandler(this);
        webView2.addJsInterface(browserJsHandler, "AndroidMagazineViewer");
    }

    @Override
    public void onResume() {
        super.onResume();
        //ビューア復帰時の処理
        if (needsViewerResume) {
            ViewerUtil.sendRestartRenderingBroadcast(this);
            needsViewerResume = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        //終了以外で一時停止された場合
        if (!isFinishing()) {
            ViewerUtil.sendOnChangeOtherAppBroadcast(this);
            needsViewerResume = true;
        }
    }

    @Override
    public final void updateContentsInfo() {
        // 何もしない
    }
}
