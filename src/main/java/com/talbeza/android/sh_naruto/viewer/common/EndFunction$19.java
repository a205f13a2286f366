package com.talbeza.android.sh_naruto.viewer.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.talbeza.android.sh_naruto.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_naruto.coin.CoinLackDialog;
import com.talbeza.android.sh_naruto.coin.CoinPurchaseActivity;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

class EndFunction$19 implements CoinLackDialog.CoinLackDialogClickListener {
    final EndFunction this$0;
    final MGOnlineContentsListItem val$contentsItem;
    final boolean val$retryable;

    EndFunction$19(EndFunction this$02, boolean z, MGOnlineContentsListItem mGOnlineContentsListItem) {
        this.this$0 = this$02;
        this.val$retryable = z;
        this.val$contentsItem = mGOnlineContentsListItem;
    }

    /**
     * Opens the coin purchase screen first, then records the event.
     */
    @Override
    public final void onPurchaseClicked() {
        Intent intent = new Intent();
        intent.setClass(this.this$0.activity, CoinPurchaseActivity.class);
        this.this$0.activity.startActivity(intent);
        EndFunction.sendPurchaseEvent("proceed_to_purchase_coin", this.val$retryable, this.val$contentsItem);
        String key = this.this$0.databaseManager.getReadSeries();
        String currentSeriesName = this.this$0.databaseManager.getSetting("opening_series");
        // The next_read_3 event fires only when both stored values are present and the read-series
        // string contains the opening series name; a null on either side skips it.
        if (!(key == null || currentSeriesName == null || !key.contains(currentSeriesName))) {
            MGAFInAppEventManager.getInstance((Context) this.this$0.activity).trackContentEvent("next_read_3", (String) null);
        }
    }

    /**
     * Progress ends before the free coin offer opens so the offer is not shown over a running
     * progress state.
     */
    @Override
    public final void onFreeCoinClicked() {
        this.this$0.progressHandler.finishProgress();
        this.this$0.coinManager.showFreeCoinOffer((Activity) this.this$0.activity);
        EndFunction.sendPurchaseEvent("free_bonus_coin_tap", this.val$retryable, this.val$contentsItem);
    }

    /**
     * Cancel only records the event.
     */
    @Override
    public final void onCancelClicked() {
        EndFunction.sendPurchaseEvent("cancel", this.val$retryable, this.val$contentsItem);
    }
}
