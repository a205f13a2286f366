/*
 * Collects auto-renewable items from the cache into a list supplied by the executor, leaving
 * savedMap untouched.
 */
package com.talbeza.android.sh_naruto.common;

import java.util.List;
import java.util.Map;

class MGPurchaseContentsManager$UpdateContentsListExecutor$11
implements OnlineContentsItemCache.CacheOperator {
	final MGPurchaseContentsManager.UpdateContentsListExecutor executor;
	final List items;

	MGPurchaseContentsManager$UpdateContentsListExecutor$11(MGPurchaseContentsManager.UpdateContentsListExecutor executor, List list) {
		this.executor = executor;
		this.items = list;
	}

	@Override
	public final void operate(Map<String, MGOnlineContentsListItem> cachedMap, Map<String, MGOnlineContentsListItem> savedMap) {
		// Items are appended without clearing the list first, so a list that already holds entries
		// keeps them and can end up with repeats.
		for (MGOnlineContentsListItem item : cachedMap.values()) {
			if (!item.isAutoRenewable()) continue;
			this.items.add(item);
		}
	}
}
