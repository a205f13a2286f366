/*
 * Runs inside a database write transaction and copies purchase data from the parsed user items
 * onto the cached online items and their database rows. Items missing from the cache are skipped,
 * and so are auto-renewable ones whose subscription expired; the rest are written only when their
 * purchase fields differ. The number of written items is returned, and the transaction is marked
 * successful only when that number is positive. With forceUpdate, the written items are collected
 * in the operation's addedItems for a later UI refresh.
 */
package com.talbeza.android.sh_naruto.common;

import android.database.sqlite.SQLiteDatabase;

import com.talbeza.android.sh_naruto.common.util.UserContentsJsonTools;

/**
 * ユーザデータ情報を追加・更新します。
 */
class ContentsItemUpdater implements MGDatabaseManager.WriteTransactinableRunner {
    final UserDataListOperation operation;

    ContentsItemUpdater(final UserDataListOperation operation) {
        this.operation = operation;
    }

    @Override
    public final int run(final SQLiteDatabase sqLiteDatabase) {
        int n = 0;
        for (final String s : this.operation.dependedItems.keySet()) {
            final UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem dependedItem = this.operation.dependedItems.get(s);
            // A key mapped to null aborts with -1 before setTransactionSuccessful, so no row
            // written so far in this run is marked for commit.
            if (dependedItem == null) {
                return -1;
            }
            final MGOnlineContentsListItem online = MGContentsManager.onlineItemCache.getCurrentItem(dependedItem.contentId);
            if (online == null) {
                continue;
            }

            // Auto-renewing items whose subscription has expired are neither marked
            // purchased nor written.
            if (online.isAutoRenewable() && MGPurchaseContentsManager.isSubscriptionExpired(dependedItem.subscribeExpiresDate)) {
                continue;
            }

            // 購入情報が変わった場合のみ更新する
            if (!online.subscribed || online.lastUpdated == null || !online.lastUpdated.equals(dependedItem.contentPurchasedDate) || !online.getParentIdText().equals(dependedItem.parentId) || online.aggregated != dependedItem.purchaseInExternalStore) {
                online.subscribed = true;
                // Price fields are copied to the item only for entries that are not issued. The DB
                // call below always receives the new price values.
                if (!dependedItem.issued) {
                    online.kind = dependedItem.currencyType;
                    online.setCodeText(dependedItem.contentPrice);
                    online.setPriceText(dependedItem.coinPrice);
                }
                // Setting lastUpdated, the parent id and aggregated here, with subscribed above,
                // feeds the change test on the next run for this item.
                online.lastUpdated = dependedItem.contentPurchasedDate;
                online.setParentId(dependedItem.parentId);
                online.aggregated = dependedItem.purchaseInExternalStore;
                online.multiPart = dependedItem.issued;
                // DBを更新
                this.operation.callback.sync.manager.databaseManager.bindAndExecuteContentStatement(online.contentId, true, dependedItem.contentPurchasedDate, dependedItem.currencyType, dependedItem.contentPrice, dependedItem.coinPrice, dependedItem.rewardCoinOfReading, dependedItem.priceInCoinForPpv, dependedItem.parentId, dependedItem.purchaseInExternalStore, dependedItem.issued);

                ++n;
                if (this.operation.callback.forceUpdate) {
                    // UI更新用アイテムとして保持しておく
                    this.operation.addedItems.put(online.contentId, online);
                }
            }
        }
        // Example: three items in the map with none changed leave n at 0, so the transaction is
        // not marked successful and 0 is returned.
        if (n > 0) {
            sqLiteDatabase.setTransactionSuccessful();
        }
        return n;
    }
}
