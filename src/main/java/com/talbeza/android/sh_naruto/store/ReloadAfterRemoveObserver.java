package com.talbeza.android.sh_naruto.store;

import java.util.Observable;
import java.util.Observer;

class ReloadAfterRemoveObserver implements Observer {

    final StoreWebView owner;
    private final String url;

    ReloadAfterRemoveObserver(final StoreWebView owner, final String url)
    {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public void update(final Observable obj, final Object arg) {
        owner.removeDirectoriesPending = false;
        owner.updateCachedContents(url);
    }

}
