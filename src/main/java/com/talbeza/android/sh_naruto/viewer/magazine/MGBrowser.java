/*
 * Empty interface that MGBrowserActivity implements and MGBrowserJSHandler takes.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

interface MGBrowser {
}
