/*
 * After a PPV download is deleted, asks the contents manager to delete the same content once more.
 * No listener is passed, so the chain ends there.
 */
package com.talbeza.android.sh_naruto.series;

import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.PpvRights;

/** PPVコンテンツのダウンロード削除後、再度削除を要求するリスナー */
class PpvDeleteContentsListener implements MGPurchaseContentsManager.DeleteDownloadContentsListener {
    final SeriesScreenActivity activity;
    final PpvRights rights;

    PpvDeleteContentsListener(SeriesScreenActivity activity, PpvRights rights) {
    super();
        this.activity = activity;
        this.rights = rights;
    }

    /** {@inheritDoc} */
    @Override
    public final void onDeleted() {
        activity.contentsManager.deleteDownloadContents(rights.contentId, (MGPurchaseContentsManager.DeleteDownloadContentsListener) null);
    }
}
