/*
 * Runs two database transactions in order for one sync. PurchasedSubscriptionsWriter first
 * reconciles the stored subscriptions, then ContentsItemUpdater writes changed purchase data. The
 * second transaction's result is what run returns.
 */
package com.talbeza.android.sh_naruto.common;

import com.talbeza.android.sh_naruto.common.util.UserContentsJsonTools;

import java.util.List;
import java.util.Map;

class UserDataListOperation implements MGContentsManager.ContentsListOperationRunner {
    final UserDataCallback callback;
    final Map<String, UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem> dependedItems;
    final Map<String, MGOnlineContentsListItem> addedItems;

    UserDataListOperation(final UserDataCallback callback, final Map<String, UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem> dependedItems, final Map<String, MGOnlineContentsListItem> addedItems) {
        super();
        this.callback = callback;
        this.dependedItems = dependedItems;
        this.addedItems = addedItems;
    }

    @Override
    public final int run(final List<MGOnlineContentsListItem> list) {
        // 定期購読情報をDBに反映してから、各コンテンツの購入情報を更新する
        this.callback.sync.manager.databaseManager.runInTransaction(new PurchasedSubscriptionsWriter(this));
        return this.callback.sync.manager.databaseManager.runInContentListTransaction(new ContentsItemUpdater(this));
    }
}
