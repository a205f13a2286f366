package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;

import java.util.List;

class SelectedSubContentsListView$11 implements MGPurchaseContentsManager.OnCheckOrderNotifyListener {

    final SelectedSubContentsListView view;

    SelectedSubContentsListView$11(SelectedSubContentsListView subContentsListView) {
        view = subContentsListView;
    }

    @Override
    public final boolean onCheckOrder(int result, MGPurchaseContentsManager.OnCheckOrderNotifyListener.CheckOrderType type, List<MGTaskManager.ConnectionNotifyListener.SubContent> list) {
        // Only a result of 0 with type PUBLIS_CHECK_ORDER or BILLING posts the task. Every other
        // type or result is ignored, and false is returned in all cases.
        if (!(type == MGPurchaseContentsManager.OnCheckOrderNotifyListener.CheckOrderType.PUBLIS_CHECK_ORDER || type == MGPurchaseContentsManager.OnCheckOrderNotifyListener.CheckOrderType.BILLING) || result != 0) {
            return false;
        }
        MGPurchaseContentsManager.postTask(view.refreshTask);
        return false;
    }
}
