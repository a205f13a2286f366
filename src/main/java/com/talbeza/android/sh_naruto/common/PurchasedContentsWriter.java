/*
 * Resets the purchase state of contents the server's user list no longer backs, inside one
 * database transaction. For each listed content it takes the shared cached item and skips it when
 * dependedItems still covers it or when it holds no purchase state. Otherwise it clears the item's
 * subscribed, lastUpdated, parent, status, aggregated and multi-part fields and writes its row.
 * The number of reset items is returned, and those items can also be collected into resetItems.
 */
package com.talbeza.android.sh_naruto.common;

import android.database.sqlite.SQLiteDatabase;

import com.talbeza.android.sh_naruto.common.util.UserContentsJsonTools;

import java.util.List;
import java.util.Map;

class PurchasedContentsWriter implements MGContentsManager.ContentsListOperationRunner {
    final ContentsManagerSyncTools syncTools;
    final Map<String, UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem> dependedItems;
    /**
     * When true, each reset item is put into resetItems under its content id, so resetItems must
     * then be non-null.
     */
    final boolean collectResetItems;
    final Map<String, MGOnlineContentsListItem> resetItems;

    @Override
    public final int run(List<MGOnlineContentsListItem> list) {
        return this.syncTools.manager.databaseManager.runInContentListTransaction(new MGDatabaseManager.WriteTransactinableRunner() {
            @Override
            public final int run(SQLiteDatabase database) {
                // i counts the rows written and is the return value.
                int i = 0;
                for (MGOnlineContentsListItem listItem : list) {
                    // The shared item from onlineItemCache is changed, not the list entry. Ids
                    // missing from the map are skipped.
                    MGOnlineContentsListItem item = MGContentsManager.onlineItemCache.getCurrentItem(listItem.contentId);
                    if (item != null) {
                        // Other contents named in dependedItems are kept. Auto-renewing contents are
                        // kept only when their entry exists and its subscription has not expired,
                        // so a missing entry means they are reset.
                        if (!PurchasedContentsWriter.this.dependedItems.containsKey(item.contentId) || item.isAutoRenewable()) {
                            if (item.isAutoRenewable()) {
                                UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem userContentsDependedItem = PurchasedContentsWriter.this.dependedItems.get(item.contentId);
                                if (userContentsDependedItem != null && !MGPurchaseContentsManager.isSubscriptionExpired(userContentsDependedItem.subscribeExpiresDate)) {
                                    continue;
                                }
                            }
                            // Nothing to reset for contents that carry no purchase state
                            if (!item.subscribed && item.lastUpdated == null) {
                                continue;
                            }
                            // The in-memory fields are cleared first because the statement is
                            // fed from the item's getters.
                            item.subscribed = false;
                            item.lastUpdated = null;
                            item.setParentId("PARENT_ID_NONE");
                            item.updateStatus(ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED);
                            item.aggregated = false;
                            item.multiPart = false;
                            // The row is written from the cleared item's getters, so the database
                            // and the cache hold the same reset values.
                            PurchasedContentsWriter.this.syncTools.manager.databaseManager.bindAndExecuteContentStatement(item.contentId, false, item.getLastUpdated(), item.getKind(), item.getCode(), item.getPrice(), item.getExtraText(), item.getFreeFlagText(), item.getParentId(), item.isAggregated(), item.multiPart);
                            i++;
                            if (PurchasedContentsWriter.this.collectResetItems) {
                                PurchasedContentsWriter.this.resetItems.put(item.contentId, item);
                            }
                        }
                    }
                }
                // The transaction is marked successful only when at least one row was written.
                // Example: three listed items, two covered by dependedItems and one reset, return
                // 1 and commit.
                if (i > 0) {
                    database.setTransactionSuccessful();
                }
                return i;
            }
        });
    }

    PurchasedContentsWriter(ContentsManagerSyncTools syncTools, Map<String, UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem> dependedItems, boolean collectResetItems, Map<String, MGOnlineContentsListItem> resetItems) {
        this.syncTools = syncTools;
        this.dependedItems = dependedItems;
        this.collectResetItems = collectResetItems;
        this.resetItems = resetItems;
    }
}
