/*
 * Reconciles the slice of online content items from startIndex up to endIndex with the user's
 * purchase records, updating each in-memory item and its database row inside one write
 * transaction. Items licensed online are skipped. An item with a record that is not an expired
 * auto-renewable subscription is marked purchased and filled from the record. Any other item has
 * its purchase fields cleared. Items already in the target state are skipped, so the returned
 * count is the number of rows written, and the transaction is marked successful only when that
 * count is above zero.
 */
package com.talbeza.android.sh_naruto.common;

import android.database.sqlite.SQLiteDatabase;

import com.talbeza.android.sh_naruto.common.util.UserContentsJsonTools;

import java.util.List;

class MGPurchaseContentsManager$UpdateContentsListExecutor$14 implements MGDatabaseManager.WriteTransactinableRunner {
    final MGPurchaseContentsManager.UpdateContentsListExecutor this$1;
    /**
     * Exclusive upper bound into val$items; val$startIndex is the inclusive lower bound.
     */
    final int val$endIndex;
    final List val$items;
    final int val$startIndex;

    MGPurchaseContentsManager$UpdateContentsListExecutor$14(final MGPurchaseContentsManager.UpdateContentsListExecutor this$1, final int val$startIndex, final int val$endIndex, final List val$items) {
        this.this$1 = this$1;
        this.val$startIndex = val$startIndex;
        this.val$endIndex = val$endIndex;
        this.val$items = val$items;
    }

    @Override // com.talbeza.android.sh_naruto.common.MGDatabaseManager.WriteTransactinableRunner
    public final int run(final SQLiteDatabase database) {
        // Counts only the items whose row was rewritten; it becomes the return value and decides
        // whether the transaction is marked successful.
        int n = 0;
        for (int i = this.val$startIndex; i < this.val$endIndex; ++i) {
            boolean licensedOnline = false;
            final MGOnlineContentsListItem mgOnlineContentsListItem = (MGOnlineContentsListItem)this.val$items.get(i);
            UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem value;
            // userDependedItems is read under userItemsLock, the same lock other runners use to
            // read it, and the lock is held only for this lookup.
            synchronized (this.this$1.userItemsLock) {
                value = (UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem)this.this$1.userDependedItems.get(mgOnlineContentsListItem.contentId);
            }
            // Content licensed online is left as it is and is not counted.
            if (MGContentsManager.isLicensedOnline(mgOnlineContentsListItem.contentId)) {
                licensedOnline = true;
            }
            if (licensedOnline) {
                continue;
            }
            // An item takes the purchased branch when a record exists and it is either not
            // auto-renewable or its subscription has not expired. An auto-renewable item whose
            // record has an expired subscribeExpiresDate falls through to the else branch and is
            // cleared like an unpurchased item.
            if (value != null && (!mgOnlineContentsListItem.isAutoRenewable() || (mgOnlineContentsListItem.isAutoRenewable() && !MGPurchaseContentsManager.isSubscriptionExpired(value.subscribeExpiresDate)))) {
                // The item is skipped when every mirrored field already matches the record:
                // subscribed, purchase date, parent id, aggregated flag, code text and price text.
                // A null lastUpdated, code text or price text always forces a rewrite.
                if (mgOnlineContentsListItem.subscribed && mgOnlineContentsListItem.lastUpdated != null && mgOnlineContentsListItem.lastUpdated.equals(value.contentPurchasedDate) && mgOnlineContentsListItem.getParentIdText().equals(value.parentId) && mgOnlineContentsListItem.aggregated == value.purchaseInExternalStore && mgOnlineContentsListItem.getCodeText() != null && mgOnlineContentsListItem.getCodeText().equals(value.contentPrice) && mgOnlineContentsListItem.getPriceText() != null && mgOnlineContentsListItem.getPriceText().equals(value.coinPrice)) {
                    continue;
                }
                mgOnlineContentsListItem.subscribed = true;
                // Kind, code and price are copied to the item only for records that are not
                // issued. The database row below still receives the record's own values for these
                // fields either way.
                if (!value.issued) {
                    mgOnlineContentsListItem.kind = value.currencyType;
                    mgOnlineContentsListItem.setCodeText(value.contentPrice);
                    mgOnlineContentsListItem.setPriceText(value.coinPrice);
                }
                mgOnlineContentsListItem.lastUpdated = value.contentPurchasedDate;
                mgOnlineContentsListItem.setParentId(value.parentId);
                mgOnlineContentsListItem.aggregated = value.purchaseInExternalStore;
                mgOnlineContentsListItem.multiPart = value.issued;
                // The row is written from the record, including rewardCoinOfReading and
                // priceInCoinForPpv, which are not copied onto the item here.
                this.this$1.databaseManager.bindAndExecuteContentStatement(mgOnlineContentsListItem.contentId, true, value.contentPurchasedDate, value.currencyType, value.contentPrice, value.coinPrice, value.rewardCoinOfReading, value.priceInCoinForPpv, value.parentId, value.purchaseInExternalStore, value.issued);
            }
            else {
                // The item is already unpurchased with no date, so there is nothing to clear and
                // nothing is counted.
                if (!mgOnlineContentsListItem.subscribed && mgOnlineContentsListItem.lastUpdated == null) {
                    continue;
                }
                mgOnlineContentsListItem.subscribed = false;
                mgOnlineContentsListItem.lastUpdated = null;
                mgOnlineContentsListItem.setParentId("PARENT_ID_NONE");
                mgOnlineContentsListItem.updateStatus(ContentsListStatus.ContentsStatus.NOPURCHASED_NODOWNLOADED);
                mgOnlineContentsListItem.aggregated = false;
                mgOnlineContentsListItem.multiPart = false;
                // The row is written from the cleared item's own getters, so the database matches
                // what is now held in memory.
                this.this$1.databaseManager.bindAndExecuteContentStatement(mgOnlineContentsListItem.contentId, false, mgOnlineContentsListItem.getLastUpdated(), mgOnlineContentsListItem.getKind(), mgOnlineContentsListItem.getCode(), mgOnlineContentsListItem.getPrice(), mgOnlineContentsListItem.getExtraText(), mgOnlineContentsListItem.getFreeFlagText(), mgOnlineContentsListItem.getParentId(), mgOnlineContentsListItem.isAggregated(), mgOnlineContentsListItem.multiPart);
            }
            ++n;
        }
        if (n > 0) {
            database.setTransactionSuccessful();
        }
        return n;
    }
}
