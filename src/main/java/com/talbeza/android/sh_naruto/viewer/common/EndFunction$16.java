package com.talbeza.android.sh_naruto.viewer.common;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.PpvManager;

class EndFunction$16 implements PpvManager.DeletePpvRightsListener {
    final EndFunction this$0;
    final boolean val$retryable;

    EndFunction$16(EndFunction this$02, boolean z) {
        this.this$0 = this$02;
        this.val$retryable = z;
    }

    @Override
    public final void onPpvRightsDeleted(MGConnectionManager.MGResponse mgResponse) {
        // A null response is ignored. Code 0 means the rights were deleted, so purchase starts;
        // any other code shows the error dialog with the same retry flag.
        if (mgResponse != null) {
            int errorCode = MGConnectionManager.codeToErrorString(mgResponse.errorCode);
            if (errorCode != 0) {
                EndFunction.showErrorDialog(this.this$0, errorCode, this.val$retryable);
            } else {
                EndFunction.startPurchase(this.this$0, this.val$retryable);
            }
        }
    }
}
