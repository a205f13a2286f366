/*
 * Holds the MGBrowser passed to its constructor.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

public class MGBrowserJSHandler {

    /* Activityのインターフェース */
    private MGBrowser browser;

    public MGBrowserJSHandler(MGBrowser browser) {
        this.browser = browser;
    }
}
