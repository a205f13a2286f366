/*
 * Continues the content-id branch of checkRentalRights. Once the server has deleted the PPV rights
 * named by the request code, it restarts SeriesCommon.startBillingFlow for the parent id with no
 * episode and no retry id. A null response is replaced by an empty MGResponse, and a nonzero code
 * shows the error dialog instead.
 */
package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.PpvManager;
import com.talbeza.android.sh_naruto.common.WorksInfo;

class RentalRightsDeleteCallback implements PpvManager.DeletePpvRightsListener {
    final SeriesCommon seriesCommon;
    final String parentId;

    RentalRightsDeleteCallback(SeriesCommon seriesCommon, String parentId) {
        this.seriesCommon = seriesCommon;
        this.parentId = parentId;
    }

    @Override
    public final void onPpvRightsDeleted(MGConnectionManager.MGResponse response) {
        MGConnectionManager.MGResponse safeResponse = response != null ? response : new MGConnectionManager.MGResponse();
        int error = MGConnectionManager.errorStringToCode(safeResponse.errorCode);
        if (error != 0) {
            this.seriesCommon.showErrorDialog(error);
        } else {
            this.seriesCommon.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (seriesCommon.activity.isFinishing()) {
                        return;
                    }

                    // With no episode passed, showBillingConfirm takes the episode number and
                    // subtitle from the item's name.
                    seriesCommon.startBillingFlow(parentId, (WorksInfo.EpisodeData)null, (String)null);
                }
            });
        }
    }
}
