/*
 * Holds a manager and a list for a contents-list operation, but its run returns 0 whatever list it
 * is given.
 */
package com.talbeza.android.sh_naruto.common;

import java.util.List;

class MGPurchaseContentsManager$5 implements MGContentsManager.ContentsListOperationRunner {
    final  MGPurchaseContentsManager manager;
    final  List list;

    MGPurchaseContentsManager$5(MGPurchaseContentsManager manager, List list) {
        super();
        this.manager = manager;
        this.list = list;
    }

    @Override
    public final int run(List<MGOnlineContentsListItem> contentsList) {
        return 0;
    }
}
