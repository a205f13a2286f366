/*
 * Keyed by a plain content id. Once the first deletion reports done, the downloads of that id are
 * deleted again without a listener, which ends the chain.
 */
package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;

class DeleteDownloadCallback implements MGPurchaseContentsManager.DeleteDownloadContentsListener {
    final SeriesCommon seriesCommon;
    final String contentId;

    DeleteDownloadCallback(SeriesCommon seriesCommon, String contentId) {
        this.seriesCommon = seriesCommon;
        this.contentId = contentId;
    }

    @Override
    public void onDeleted() {
        this.seriesCommon.purchaseManager.deleteDownloadContents(this.contentId, (MGPurchaseContentsManager.DeleteDownloadContentsListener)null);
    }
}
