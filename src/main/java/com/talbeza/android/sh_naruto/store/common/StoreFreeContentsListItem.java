/*
 * Declares a free-content list item on top of MGLightContentsListItem; its protected constructor
 * passes null to the parent.
 */
package com.talbeza.android.sh_naruto.store.common;

import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;

/**
 * <pre>無料コンテンツリスト保持クラス</pre>
 */
public class StoreFreeContentsListItem extends MGLightContentsListItem {
    protected StoreFreeContentsListItem() {
        super(null);
    }
}
