/*
 * Removal observer that, once deletion ends, loads the owner's pageUrl through
 * StoreWebView.loadUrl and ignores the result.
 */
package com.talbeza.android.sh_naruto.store;

import java.util.Observable;
import java.util.Observer;

class ReloadObserver implements Observer {

    final StoreWebView owner;

    ReloadObserver(final StoreWebView owner)
    {
        this.owner = owner;
    }

    @Override
    public void update(final Observable observable, final Object arg) {
        owner.loadUrl(owner.pageUrl);
    }

}
