/*
 * Syncs stored purchased subscriptions with the executor's current user contents inside a write
 * transaction. Stored rows whose content id is no longer in userContents are deleted. Each given
 * item whose user contents has both an original purchase date and an expiry date is saved.
 */
package com.talbeza.android.sh_naruto.common;

import android.database.sqlite.SQLiteDatabase;

import com.talbeza.android.sh_naruto.common.util.UserContentsJsonTools;

import java.util.List;

class MGPurchaseContentsManager$UpdateContentsListExecutor$12
implements MGDatabaseManager.WriteTransactinableRunner {
	final MGPurchaseContentsManager.UpdateContentsListExecutor executor;
	final List items;

	MGPurchaseContentsManager$UpdateContentsListExecutor$12(MGPurchaseContentsManager.UpdateContentsListExecutor executor, List list) {
		this.executor = executor;
		this.items = list;
	}

	@Override
	public final int run(SQLiteDatabase db) {
		int result = 0;
		List<PurchasedSubscriptionInfo> currentSubcriptions = this.executor.databaseManager.queryPurchasedSubscriptions(db);
		for (PurchasedSubscriptionInfo subcription : currentSubcriptions) {
			boolean found;
			// userContents is read under userContentsLock, and the lock is released before any
			// database call.
			synchronized (this.executor.userContentsLock) {
				found = this.executor.userContents.containsKey(subcription.contentId);
			}
			if (found) continue;
			if (this.executor.databaseManager.deletePurchasedSubscription(db, subcription.contentId)) {
				++result;
			}
		}
		for (MGOnlineContentsListItem item : (List<MGOnlineContentsListItem>) this.items) {
			UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem uc;
			synchronized (this.executor.userContentsLock) {
				uc = (UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem) this.executor.userContents.get(item.contentId);
			}
			// An item is skipped if it has no user-contents entry or is missing either date; a
			// failed save is not counted.
			if (uc == null || uc.subscribeOriginalPurchaseDate == null || uc.subscribeExpiresDate == null || !this.executor.databaseManager.savePurchasedSubscription(db, new PurchasedSubscriptionInfo(item.contentId, uc.subscribeOriginalPurchaseDate, uc.subscribeExpiresDate, false))) continue;
			++result;
		}
		// The transaction is marked successful only if something changed. For example, one
		// deletion plus two saves gives 3 and is committed, while 0 leaves it unmarked.
		if (result > 0) {
			db.setTransactionSuccessful();
		}
		return result;
	}
}
