package com.talbeza.android.sh_naruto.viewer.common;

import android.content.Context;

import com.talbeza.android.sh_naruto.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_naruto.store.view.CoinConsumptionDialog;

class EndFunction$EndFunctionPrepareTask$6 implements CoinConsumptionDialog.DialogOnClickListener {
    final EndFunction.EndFunctionPrepareTask this$1;

    EndFunction$EndFunctionPrepareTask$6(EndFunction.EndFunctionPrepareTask this$12) {
        this.this$1 = this$12;
    }

    /**
     * getPrice() must be integer text, or parseInt throws before the viewer opens. The spend event
     * records that price.
     */
    @Override
    public final void onPositiveClick() {
        EndFunction.trackPurchaseResult("read_by_coin", this.this$1.targetItem.getContentId(), this.this$1.targetItem.getName(), true);
        MGAFInAppEventManager.getInstance((Context) this.this$1.this$0.activity).trackEventWithIntParam("flower_spend", "flower_consumption", Integer.parseInt(this.this$1.targetItem.getPrice()));
        EndFunction.proceedToViewer(this.this$1.this$0, this.this$1.targetItem, this.this$1.this$0.shouldShowDialog);
    }

    /**
     * Cancel records the result and ends progress; the viewer is not opened.
     */
    @Override
    public final void onNegativeClick() {
        EndFunction.trackPurchaseResult("cancel", this.this$1.targetItem.getContentId(), this.this$1.targetItem.getName(), true);
        this.this$1.this$0.progressHandler.finishProgress();
    }
}
