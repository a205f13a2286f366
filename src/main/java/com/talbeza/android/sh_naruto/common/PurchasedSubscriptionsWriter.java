/*
 * Within a database transaction, brings the stored subscription rows in line with the parsed user
 * items in two passes. First, rows whose content id is no longer a key in dependedItems are
 * deleted. Then a row is saved for each auto-renewable cached item that has both an original
 * purchase date and an expiry date. The transaction is marked successful only if some delete or
 * save reported success, and 0 is returned either way.
 */
package com.talbeza.android.sh_naruto.common;

import android.database.sqlite.SQLiteDatabase;

import com.talbeza.android.sh_naruto.common.util.UserContentsJsonTools;

import java.util.Iterator;

/**
 * 定期購読コンテンツ情報をDBに保存します。
 */
class PurchasedSubscriptionsWriter implements MGDatabaseManager.WriteTransactinableRunner {
    final UserDataListOperation operation;

    PurchasedSubscriptionsWriter(final UserDataListOperation operation) {
        this.operation = operation;
    }

    @Override
    public final int run(final SQLiteDatabase sqLiteDatabase) {
        boolean updated = false;
        final Iterator<PurchasedSubscriptionInfo> iterator = this.operation.callback.sync.manager.databaseManager.queryPurchasedSubscriptions(sqLiteDatabase).iterator();
        while (iterator.hasNext()) {
            final String contentsId = iterator.next().contentId;
            if (!this.operation.dependedItems.containsKey(contentsId)) {
                final MGDatabaseManager databaseManager = this.operation.callback.sync.manager.databaseManager;
                if (!MGDatabaseManager.deletePurchasedSubscription(sqLiteDatabase, contentsId)) {
                    continue;
                }
                updated = true;
            }
        }
        for (final String s : this.operation.dependedItems.keySet()) {
            final UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem dependedItem = this.operation.dependedItems.get(s);
            // A null value returns -1 before setTransactionSuccessful, so deletions already made
            // in the first pass are not marked for commit.
            if (dependedItem == null) {
                return -1;
            }
            final MGOnlineContentsListItem online = MGContentsManager.onlineItemCache.getCurrentItem(dependedItem.contentId);
            // Dependents synthesized by UserDataCallback carry null subscription dates and are
            // always skipped here.
            if (online == null || !online.isAutoRenewable() || dependedItem.subscribeOriginalPurchaseDate == null || dependedItem.subscribeExpiresDate == null) {
                continue;
            }
            if (!this.operation.callback.sync.manager.databaseManager.savePurchasedSubscription(sqLiteDatabase, new PurchasedSubscriptionInfo(online.contentId, dependedItem.subscribeOriginalPurchaseDate, dependedItem.subscribeExpiresDate, false))) {
                continue;
            }
            updated = true;
        }
        if (updated) {
            sqLiteDatabase.setTransactionSuccessful();
        }
        return 0;
    }
}
