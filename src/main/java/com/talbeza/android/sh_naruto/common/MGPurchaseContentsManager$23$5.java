package com.talbeza.android.sh_naruto.common;

import java.util.List;

/**
 * Receives the result of a bulk coin checkout. contentId is the item that triggered it, not the
 * joined id list.
 */
class MGPurchaseContentsManager$23$5 implements MGPurchaseContentsManager.ConnectCoinCheckoutsListener {
    final  MGPurchaseContentsManager$23 parent;
    final  String contentId;

    MGPurchaseContentsManager$23$5(MGPurchaseContentsManager$23 parent, String contentId) {
        this.parent = parent;
        this.contentId = contentId;
    }

    @Override
    public final void onCoinCheckoutResult(MGConnectionManager.MGResponse result, List<MGLightContentsListItem> checkoutitems) {
        int errorCode = MGConnectionManager.mapErrorStringToCode(result.errorCode);
        MGPurchaseContentsManager$23.access$8400(parent, errorCode, contentId, checkoutitems);
        if((parent.manager).coinInfoView != null) {
            (parent.manager).coinInfoView.loadCoinInfo(true);
        }
    }
}
