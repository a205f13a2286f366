/*
 * Runs after checkRentalRights has deleted the downloaded files of the current PPV rights. It then
 * deletes that content's downloads a second time with no listener, so no further callback follows.
 */
package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.PpvRights;

class DeleteDownloadAfterRightsListener implements MGPurchaseContentsManager.DeleteDownloadContentsListener {
    final SeriesCommon seriesCommon;
    final PpvRights rightsItem;

    DeleteDownloadAfterRightsListener(SeriesCommon seriesCommon, PpvRights rightsItem) {
        this.seriesCommon = seriesCommon;
        this.rightsItem = rightsItem;
    }

    @Override
    public void onDeleted() {
        this.seriesCommon.purchaseManager.deleteDownloadContents(this.rightsItem.contentId, (MGPurchaseContentsManager.DeleteDownloadContentsListener)null);
    }
}
