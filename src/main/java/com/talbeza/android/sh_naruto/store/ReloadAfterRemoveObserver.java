/*
 * Removal observer for the cache directory. When deletion ends, whatever the result, it clears
 * removeDirectoriesPending and starts the copy into the cache, using the lastModified captured at
 * creation.
 */
package com.talbeza.android.sh_naruto.store;

import java.util.Observable;
import java.util.Observer;

class ReloadAfterRemoveObserver implements Observer {

    final StoreWebView owner;
    private final String lastModified;

    ReloadAfterRemoveObserver(final StoreWebView owner, final String lastModified)
    {
        this.owner = owner;
        this.lastModified = lastModified;
    }

    @Override
    public void update(final Observable observable, final Object arg) {
        owner.removeDirectoriesPending = false;
        owner.updateCachedContents(lastModified);
    }

}
