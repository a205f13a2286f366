/*
 * Runs a contents update for an UpdateContentsListExecutor, calling prepareContentsUpdate before
 * runContentsUpdate. It returns runContentsUpdate's result and does not use the list it is passed.
 */
package com.talbeza.android.sh_naruto.common;

import java.util.List;

class MGPurchaseContentsManager$UpdateContentsListExecutor$10
implements MGContentsManager.ContentsListOperationRunner {
	final MGPurchaseContentsManager.UpdateContentsListExecutor executor;

	MGPurchaseContentsManager$UpdateContentsListExecutor$10(MGPurchaseContentsManager.UpdateContentsListExecutor executor) {
		this.executor = executor;
	}

	@Override
	public final int run(List<MGOnlineContentsListItem> contentsList) {
		// Preparation must come first, because the update runs against the state it sets up.
		MGPurchaseContentsManager.UpdateContentsListExecutor.prepareContentsUpdate(executor);
		return MGPurchaseContentsManager.UpdateContentsListExecutor.runContentsUpdate(this.executor);
	}
}
