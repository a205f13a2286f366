/*
 * Opens the viewer for currentItem once onContentPurchased has fetched the PPV rights, passing on
 * the request code this listener was built with. A null rights array closes the viewer instead,
 * while an empty array still counts as received.
 */
package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.PpvManager;
import com.talbeza.android.sh_naruto.common.PpvRights;

class RentalRightsFetchListener implements PpvManager.GetPpvRightsListener {
    final SeriesCommon seriesCommon;
    final int code;

    RentalRightsFetchListener(SeriesCommon seriesCommon, int requestCode) {
        this.seriesCommon = seriesCommon;
        this.code = requestCode;
    }

    @Override
    public final void onPpvRightsReceived(MGConnectionManager.MGResponse response, PpvRights[] result) {
        if (result != null) {
            this.seriesCommon.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (seriesCommon.activity.isFinishing()) {
                        return;
                    }

                    // The open is moved to the UI thread and skipped if the activity is finishing.
                    seriesCommon.openViewer(seriesCommon.currentItem, code);
                }
            });
        } else {
            this.seriesCommon.notifyViewerClosed();
        }
    }
}
