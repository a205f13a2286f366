/*
 * Receives the answer to the warning dialog shown by UnreadPpvWarningRunnable. A true result
 * continues to onContentPurchased with the looked-up item and its fixed result code. A false
 * result, which cancelling also produces, shows ads and hands the lookup's ids to
 * checkRentalRights.
 */
package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.viewer.common.ViewerUtil;

class UnreadPpvWarningListener implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {
    final UnreadPpvWarningRunnable runnable;

    UnreadPpvWarningListener(UnreadPpvWarningRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void onCancel() {
        this.onResult(false);
    }

    @Override
    public final void onResult(boolean confirmed) {
        if (confirmed) {
            this.runnable.lookup.outer.onContentPurchased(
                    this.runnable.item, this.runnable.lookup.resultCode);
        } else {
            ViewerUtil.showAdvertisement(this.runnable.lookup.outer.database);
            this.runnable.lookup.outer.checkRentalRights(this.runnable.lookup.contentId, this.runnable.lookup.parentId, this.runnable.lookup.titleOverride, this.runnable.lookup.requestCode);
        }

    }
}
