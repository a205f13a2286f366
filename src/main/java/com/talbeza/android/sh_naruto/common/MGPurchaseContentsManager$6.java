/*
 * Forwards each cover-loaded callback to the static handleCoverLoaded, passing along the manager
 * captured at construction.
 */
package com.talbeza.android.sh_naruto.common;

class MGPurchaseContentsManager$6 implements MGPurchaseContentsManager.coverLoadedListener {
    final  MGPurchaseContentsManager manager;

    MGPurchaseContentsManager$6(MGPurchaseContentsManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public final void onCoverLoaded() {
        MGPurchaseContentsManager.handleCoverLoaded(this.manager);
    }
}
