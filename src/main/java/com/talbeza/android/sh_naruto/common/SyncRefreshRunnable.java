/*
 * Asks the sync tools' manager to announce that the contents list was received, with fixed flags
 * and a code of 0.
 */
package com.talbeza.android.sh_naruto.common;

class SyncRefreshRunnable implements Runnable {
    final ContentsManagerSyncTools sync;

    SyncRefreshRunnable(final ContentsManagerSyncTools sync) {
        this.sync = sync;
    }

    @Override
    public void run() {
        this.sync.manager.notifyContentsListReceived(true, true, false, false, 0);
    }
}
