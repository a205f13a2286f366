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
            if (dependedItem == null) {
                // Returning -1 leaves the transaction unmarked, so DB writes for earlier items
                // roll back. Fields already changed on in-memory items stay changed.
                return -1;
            }
            final MGOnlineContentsListItem online = MGContentsManager.onlineItemCache.get(dependedItem.contentsId);
            if (online == null) {
                continue;
            }

            // Subscriptions for which access$14000 holds on the end date are neither marked
            // purchased nor written.
            if (online.isSubscription() && MGPurchaseContentsManager.access$14000(dependedItem.subscriptionEndDate)) {
                continue;
            }

            // 購入情報が変わった場合のみ更新する
            if (!online.subscribed || online.getShortId() == null || !online.getShortId().equals(dependedItem.productId) || !online.getRelatedContentsId().equals(dependedItem.relatedContentsId) || online.deviceType != dependedItem.deviceType) {
                online.subscribed = true;
                // Discount fields are copied to the item only while the subscription has not
                // ended. The DB call below always receives the new discount values.
                if (!dependedItem.subscriptionEnded) {
                    online.discountBeginningAt = dependedItem.discountBeginningAt;
                    online.setDiscountPrice(dependedItem.discountPrice);
                    online.setDiscountEndingAt(dependedItem.discountEndingAt);
                }
                online.getShortId() = dependedItem.productId;
                online.setRelatedContentsId(dependedItem.relatedContentsId);
                online.deviceType = dependedItem.deviceType;
                online.subscriptionEnded = dependedItem.subscriptionEnded;
                // DBを更新
                this.operation.callback.sync.manager.databaseManager.updateUserContentsInfo(online.contentId, true, dependedItem.productId, dependedItem.discountBeginningAt, dependedItem.discountPrice, dependedItem.discountEndingAt, dependedItem.period, dependedItem.periodStartingAt, dependedItem.relatedContentsId, dependedItem.deviceType, dependedItem.subscriptionEnded);

                // n counts changed items. It decides the commit and is the return value.
                ++n;
                // addedItems is filled only under forceUpdate, so the caller's refresh map is
                // empty otherwise.
                if (this.operation.callback.forceUpdate) {
                    // UI更新用アイテムとして保持しておく
                    this.operation.addedItems.put(online.contentId, online);
                }
            }
        }
        if (n > 0) {
            sqLiteDatabase.setTransactionSuccessful();
        }
        return n;
    }
}
