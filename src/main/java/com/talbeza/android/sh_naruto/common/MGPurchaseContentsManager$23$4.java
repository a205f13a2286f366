package com.talbeza.android.sh_naruto.common;

import java.util.List;

/**
 * Receives the result of a single-item coin checkout started for contentId.
 */
class MGPurchaseContentsManager$23$4 implements MGPurchaseContentsManager.ConnectCoinCheckoutsListener {
    final  MGPurchaseContentsManager$23 parent;
    final  String contentId;

    MGPurchaseContentsManager$23$4(MGPurchaseContentsManager$23 parent, String contentId) {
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
