/*
 * Runs on the background thread started by SeriesCommon.openViewerInBackground and fetches the
 * content item for a stored or just-posted PPV right. When the item's id equals the parent id, it
 * continues straight to onContentPurchased. Otherwise it asks the user on the UI thread through
 * UnreadPpvWarningRunnable.
 */
package com.talbeza.android.sh_naruto.store;

import android.util.Log;

import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

class ContentLookupRunnable implements Runnable {
    final SeriesCommon outer;
    final String contentId;
    final String parentId;
    final int resultCode;
    final String titleOverride;
    final int requestCode;

    ContentLookupRunnable(final SeriesCommon outer, final String contentId, final String parentId, final String titleOverride, final int requestCode) {
        this.outer = outer;
        this.contentId = contentId;
        this.parentId = parentId;
        // Fixed at -2, the code that onContentPurchased later hands to openViewer.
        this.resultCode = -2;
        this.titleOverride = titleOverride;
        this.requestCode = requestCode;
    }

    @Override
    public void run() {
        final MGOnlineContentsListItem item = this.outer.purchaseManager.getOnlineItem(this.contentId);
        if (item == null) {
            Log.e("PUBLIS", "SeriesCommon::can't get content data.");
            this.outer.notifyViewerClosed();
        } else {
            // parentId must be non-null. This branch calls onContentPurchased on the lookup
            // thread, not the UI thread.
            if (this.parentId.equals(this.contentId)) {
                this.outer.onContentPurchased(item, this.resultCode);
            } else {
                this.outer.activity.runOnUiThread(new UnreadPpvWarningRunnable(this, item));
            }
        }
    }
}
