/*
 * Removes cached online items that are not licensed online and have no entry in userDependedItems
 * or subscriptionItems. Each one is dropped from the cache's first map and deleted from the
 * database inside a single content-list transaction. The method returns the number deleted, or -1
 * as soon as a given item has no cache entry.
 */
package com.talbeza.android.sh_naruto.common;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class MGPurchaseContentsManager$UpdateContentsListExecutor$16 implements MGContentsManager.ContentsListOperationRunner {
    final MGPurchaseContentsManager.UpdateContentsListExecutor this$1;

    MGPurchaseContentsManager$UpdateContentsListExecutor$16(final MGPurchaseContentsManager.UpdateContentsListExecutor this$1) {
        this.this$1 = this$1;
    }

    @Override // com.talbeza.android.sh_naruto.common.MGContentsManager.ContentsListOperationRunner
    public final int run(final List<MGOnlineContentsListItem> items) {
        return this.this$1.databaseManager.runInContentListTransaction(new MGDatabaseManager.WriteTransactinableRunner() {
            @Override // com.talbeza.android.sh_naruto.common.MGDatabaseManager.WriteTransactinableRunner
            public final int run(final SQLiteDatabase sqLiteDatabase) {
                // Snapshots the keys of both maps, each under its own lock, so the loop can test
                // membership without holding either lock.
                final ArrayList list = new ArrayList();
                synchronized (this$1.userItemsLock) {
                    list.addAll(this$1.userDependedItems.keySet());
                }
                synchronized (this$1.subscriptionItemsLock) {
                    list.addAll(this$1.subscriptionItems.keySet());
                }
                final ArrayList<String> list2 = new ArrayList<String>();
                for (final MGOnlineContentsListItem mgOnlineContentsListItem : items) {
                    // Membership checks use the cached instance for this contentId, not the passed
                    // item.
                    final MGOnlineContentsListItem onlineContentsListItem = MGContentsManager.onlineItemCache.get((Object) mgOnlineContentsListItem.contentId);
                    if (onlineContentsListItem == null) {
                        // Returns -1 before any database delete or success mark. Items already
                        // removed from the cache earlier in this loop stay removed.
                        return -1;
                    }
                    if (MGContentsManager.isLicensedOnline(onlineContentsListItem.contentId) || list.contains(onlineContentsListItem.contentId)) {
                        continue;
                    }
                    final String s = onlineContentsListItem.contentId;
                    // The removal touches only the first map the cache operator receives.
                    MGContentsManager.onlineItemCache.applyOperator(new OnlineContentsItemCache.CacheOperator() {
                        @Override // com.talbeza.android.sh_naruto.common.OnlineContentsItemCache.CacheOperator
                        public final void operate(final Map<String, MGOnlineContentsListItem> map, final Map<String, MGOnlineContentsListItem> map2) {
                            map.remove(s);
                        }
                    });
                    list2.add(s);
                }
                final int size = list2.size();
                // With nothing to delete, the method returns 0 and the transaction is not marked
                // successful.
                if (size > 0) {
                    this$1.databaseManager.deleteContentListItems(sqLiteDatabase, list2);
                    sqLiteDatabase.setTransactionSuccessful();
                }
                return size;
            }
        });
    }
}
