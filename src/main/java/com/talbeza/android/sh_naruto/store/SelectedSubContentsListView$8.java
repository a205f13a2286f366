package com.talbeza.android.sh_naruto.store;

import android.os.AsyncTask;
import android.view.View;

import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

import java.util.List;

/**
 * Background step of a bulk purchase: looks up the full online item for the first selected entry,
 * then starts the purchase on the UI thread.
 */
class SelectedSubContentsListView$8 extends AsyncTask {

    final SelectedSubContentsListView view;
    final List list;


    SelectedSubContentsListView$8(SelectedSubContentsListView subContentsListView, List list) {
        view = subContentsListView;
        this.list = list;
    }


    @Override
    protected void onPostExecute(Object obj) {
        MGOnlineContentsListItem onlineContentsListItem;
        onlineContentsListItem =  (MGOnlineContentsListItem)obj;
        // No item found: the purchase is dropped and the screen is restored the way a result with
        // no message restores it, including clearing processing.
        if (onlineContentsListItem == null) {
            view.progressBar.setVisibility(View.INVISIBLE);
            if (SelectedSubContentsListView.adapter2.isSelectionEmpty())
                view.bulkBuyingButton.setEnabled(false);
            else
                view.bulkBuyingButton.setEnabled(true);
            SelectedSubContentsListView.adapter2.loadCompleted = true;
            view.listView.setPadding(view.listView.getPaddingLeft(), view.listView.getPaddingTop(), view.listView.getPaddingRight(), view.bulkBuyingButton.getMeasuredHeight());
            view.processing = false;
            return;
        } else {
            StoreUtils.startBulkDownload(view.context, onlineContentsListItem, SelectedSubContentsListView.purchaseContentsManager2, view.databaseManager, view.syncManager, new SelectedSubContentsListView$9(view), view.fileManager, new SelectedSubContentsListView$10(view),  new SelectedSubContentsListView$11(view), list);
            // totalPrice may still be null if no total has been reported.
            AnalyticsConfig.getAnalyticsAction().sendEvent2("detail",
                    "purchase", null, onlineContentsListItem.getThumbnailText(), null, view.totalPrice);
            return;
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Lowest thread priority (1), so the lookup yields to the UI thread.
        Thread.currentThread().setPriority(1);
        // The first element must be an MGLightContentsListItem; an empty list throws here.
        return SelectedSubContentsListView.purchaseContentsManager2.getOnlineItem(((MGLightContentsListItem)list.get(0)).contentId);
    }

}
