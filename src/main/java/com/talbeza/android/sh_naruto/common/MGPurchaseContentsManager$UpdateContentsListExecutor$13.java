/*
 * Copies every cached item into the executor's list, without the auto-renewable filter; savedMap
 * is ignored.
 */
package com.talbeza.android.sh_naruto.common;

import java.util.List;
import java.util.Map;

class MGPurchaseContentsManager$UpdateContentsListExecutor$13
implements OnlineContentsItemCache.CacheOperator {
	final MGPurchaseContentsManager.UpdateContentsListExecutor executor;
	final List items;

	MGPurchaseContentsManager$UpdateContentsListExecutor$13(MGPurchaseContentsManager.UpdateContentsListExecutor executor, List list) {
		this.executor = executor;
		this.items = list;
	}

	@Override
	public final void operate(Map<String, MGOnlineContentsListItem> cachedMap, Map<String, MGOnlineContentsListItem> savedMap) {
		this.items.addAll(cachedMap.values());
	}
}
