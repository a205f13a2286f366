/*
 * Re-applies the status of each item in the given map through the manager's updateItemStatus,
 * ignoring the list argument and always returning 0.
 */
package com.talbeza.android.sh_naruto.common;

import java.util.List;
import java.util.Map;

class ItemRefreshRunner implements MGContentsManager.ContentsListOperationRunner {
    final UserDataCallback callback;
    final Map<String, MGOnlineContentsListItem> items;

    ItemRefreshRunner(final UserDataCallback callback, final Map<String, MGOnlineContentsListItem> items) {
        this.callback = callback;
        this.items = items;
    }

    @Override
    public final int run(final List<MGOnlineContentsListItem> list) {
        // The static contents write lock is held across the whole loop and released in finally,
        // even if an update throws.
        MGContentsManager.contentsWriteLock.lock();
        try {
            for (final MGOnlineContentsListItem mgOnlineContentsListItem : this.items.values()) {
                this.callback.sync.manager.updateItemStatus(mgOnlineContentsListItem, true, false);
            }
        } finally {
            MGContentsManager.contentsWriteLock.unlock();
        }
        return 0;
    }
}
