package com.talbeza.android.sh_naruto.common;

/**
 * Starts a cover task only when coverTask is null. Otherwise the run does nothing.
 */
class MGPurchaseContentsManager$7 implements Runnable {
    final  MGPurchaseContentsManager manager;

    MGPurchaseContentsManager$7(MGPurchaseContentsManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void run() {
        if(this.manager.coverTask == null) {
            MGPurchaseContentsManager.startCoverTask(this.manager);
        }
    }
}
