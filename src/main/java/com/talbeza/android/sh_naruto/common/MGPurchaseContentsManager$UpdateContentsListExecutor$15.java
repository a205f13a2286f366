/*
 * Resets V1PAGE to 0 for cached online items that have a nonzero count and no entry in
 * subscriptionItems, and also zeroes their in-memory count. Candidates are first gathered from the
 * cache's first map while subscriptionItemsLock is held. They are then written in batches of
 * MGPurchaseContentsManager.batchSize, each batch in its own content-list transaction. The method
 * returns the total number of items processed. The list argument is not read.
 */
package com.talbeza.android.sh_naruto.common;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class MGPurchaseContentsManager$UpdateContentsListExecutor$15 implements MGContentsManager.ContentsListOperationRunner {
    final MGPurchaseContentsManager.UpdateContentsListExecutor this$1;

    MGPurchaseContentsManager$UpdateContentsListExecutor$15(final MGPurchaseContentsManager.UpdateContentsListExecutor this$1) {
        this.this$1 = this$1;
    }

    @Override // com.talbeza.android.sh_naruto.common.MGContentsManager.ContentsListOperationRunner
    public final int run(final List<MGOnlineContentsListItem> list) {
        // Candidates are collected here and written later, so the database work runs outside
        // subscriptionItemsLock.
        final ArrayList<MGOnlineContentsListItem> list2 = new ArrayList<MGOnlineContentsListItem>();
        MGContentsManager.onlineItemCache.applyOperator(new OnlineContentsItemCache.CacheOperator() {
            @Override // com.talbeza.android.sh_naruto.common.OnlineContentsItemCache.CacheOperator
            public final void operate(final Map<String, MGOnlineContentsListItem> map, final Map<String, MGOnlineContentsListItem> map2) {
                synchronized (this$1.subscriptionItemsLock) {
                    for (final MGOnlineContentsListItem mgOnlineContentsListItem : map.values()) {
                        // Items whose count is already 0 are excluded, so a repeated run picks up
                        // only items that have not yet been reset.
                        if (!this$1.subscriptionItems.containsKey(mgOnlineContentsListItem.contentId) && mgOnlineContentsListItem.count != 0) {
                            list2.add(mgOnlineContentsListItem);
                        }
                    }
                }
            }
        });
        final int size = list2.size();
        int n = 0;
        // For example, with size 250 and batchSize 100, the batches are 0–100, 100–200 and
        // 200–250, and the result is 100 + 100 + 50 = 250.
        for (int i = 0; i < size; i += MGPurchaseContentsManager.batchSize) {
            final int n2 = Math.min(i + MGPurchaseContentsManager.batchSize, size);
            // Copies the batch start into a final local for the inner runner, since i keeps
            // changing.
            final int start = i;
            n += this.this$1.databaseManager.runInContentListTransaction(new MGDatabaseManager.WriteTransactinableRunner() {
                @Override // com.talbeza.android.sh_naruto.common.MGDatabaseManager.WriteTransactinableRunner
                public final int run(final SQLiteDatabase sqLiteDatabase) {
                    for (int j = start; j < n2; ++j) {
                        final MGOnlineContentsListItem mgOnlineContentsListItem = list2.get(j);
                        mgOnlineContentsListItem.count = 0;
                        final MGDatabaseManager databaseManager = this$1.databaseManager;
                        final String contentId = mgOnlineContentsListItem.contentId;
                        final MGContentListDatabaseManager contentListDatabaseManager = databaseManager.contentListManager;
                        final ContentValues values = new ContentValues();
                        values.put("V1PAGE", Integer.valueOf(0));
                        // Updates the primary table by CID. If no row matches, nothing changes,
                        // but the item still counts toward n2 - start.
                        sqLiteDatabase.update(contentListDatabaseManager.getPrimaryTableName(), values, "CID = ?", new String[]{contentId});
                    }
                    // Each batch is marked successful unconditionally once its loop completes.
                    sqLiteDatabase.setTransactionSuccessful();
                    return n2 - start;
                }
            });
        }
        return n;
    }
}
