/*
 * WebView that loads an HTML ad's URL with JavaScript on, file access off and no scroll bars.
 */
package com.talbeza.netad;

import android.content.Context;
import android.webkit.WebView;

class NetAdHtmlAdView extends WebView {
    private String url;
        
    public NetAdHtmlAdView(Context context, Ad ad) {
        super(context);
        url = ad.url;

        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(false);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        loadUrl(url);
    } 
}
