package com.talbeza.android.sh_naruto.viewer.ibunko;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.PpvManager;

class ReaderActivity$58 implements PpvManager.DeletePpvRightsListener {
    final ReaderActivity this$0;

    ReaderActivity$58(ReaderActivity this$0) {
        this.this$0 = this$0;
    }

    /**
     * Deletion is fire-and-forget. The response, including any error, is ignored.
     */
    @Override
    public final void onPpvRightsDeleted(MGConnectionManager.MGResponse result) {
        // 結果は使用しない
    }
}
