package com.talbeza.android.sh_naruto.viewer.common;

import com.talbeza.android.sh_naruto.common.PpvManager;
import com.talbeza.android.sh_naruto.common.PpvRentalRight;

import java.util.List;

class EndFunction$EndFunctionPrepareTask$8 implements PpvManager.GetPpvRentalRightListener {
    final boolean val$retryable;
    final EndFunction.EndFunctionPrepareTask this$1;

    EndFunction$EndFunctionPrepareTask$8(EndFunction.EndFunctionPrepareTask this$12, boolean z) {
        this.this$1 = this$12;
        this.val$retryable = z;
    }

    /**
     * Does no work here. The result code and list go unchanged to a runnable posted to
     * progressHandler, which handles them.
     */
    @Override
    public final void onRentalRightsReceived(int i, List<PpvRentalRight> list) {
        this.this$1.this$0.progressHandler.post(new EndFunction$EndFunctionPrepareTask$8$1(this, i, list));
    }
}
