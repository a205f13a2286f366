/*
 * Handles the reply to one episode list request for one page. It fills the series list and, on
 * page 1, installs the listener that requests later pages. It gets the activity, work id, page and
 * order when the request is made, and drops the reply if the activity has since switched work ids
 * or is shutting down. Results go back through the activity's shared fields: pageNumber,
 * lastEpisodeNumber and addListItemResultListener, which reports to the list whether a paging
 * request added items.
 */
package com.talbeza.android.sh_naruto.store;

import android.view.View;
import android.widget.Toast;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.WorksInfo;
import com.talbeza.android.sh_naruto.common.connect.WorksInfoConnect;
import com.talbeza.android.sh_naruto.store.model.EpisodeItem;
import com.talbeza.android.sh_naruto.widget.ProgressListView;

import java.util.List;

class SeriesEpisodeListListener implements WorksInfoConnect.GetWorksEpisodeListListener{

    /**
     * The work id and page are fixed when the request is sent. Comparing them with the activity's
     * current values detects stale replies.
     */
    final SeriesActivity activity;
    final String workId;
    final int page;
    final boolean ascending;

    SeriesEpisodeListListener(SeriesActivity activity, String workId, int page, boolean ascending) {
        this.activity = activity;
        this.workId = workId;
        this.page = page;
        this.ascending = ascending;
    }

    @Override
    public final void onEpisodeListLoaded(List<WorksInfo.EpisodeData> episodeList) {
        if (activity.isFinishing() || activity.seriesCommon == null || activity.workId == null || !activity.workId.equals(workId))
            return;
        // Any end-of-list spacing is removed first and is added again below only when this page is
        // the last one.
        activity.adapter.removeFooterSpacing();
        if (activity.progressBar != null)
            activity.progressBar.setVisibility(View.GONE);
        // An empty page shows the no-item message only for page 1. For later pages, the pending
        // paging request is just reported as failed.
        if (episodeList == null || episodeList.size() == 0) {
            if (page == 1 && activity.adapter != null) {
                activity.adapter.showErrorResource(R.string.no_item_found);
            }
            if (activity.addListItemResultListener != null) {
                activity.addListItemResultListener.onAddListItemResult(false);
                activity.addListItemResultListener = null;
            }
            return;
        }
        if (activity.adapter != null)
            activity.adapter.removeErrorItems();
        // Reports success once and clears the field, so the next paging request can install its
        // own result listener.
        if (activity.addListItemResultListener != null) {
            activity.addListItemResultListener.onAddListItemResult(true);
            activity.addListItemResultListener = null;
        }

        // 頁数関連
        activity.pageNumber = page;

        SeriesCommon.updateEpisodeItems(episodeList);
        // The first episode supplies the paging total and, on page 1, the serialVolume for the
        // all-episodes check.
        WorksInfo.EpisodeData episodeData = episodeList.get(0);
        // totalPages from the first item is the total page count. For example, 3 means pages 2 and
        // 3 are fetched on scroll and paging stops after page 3.
        activity.lastEpisodeNumber = episodeData.totalPages;
        for (WorksInfo.EpisodeData data : episodeList) {
            String code = data.coverUrl;
            EpisodeItem episodeItem = new EpisodeItem(data.contentId, data.name, code, data.updateNotificationDate, data.priceInCoin, data.rewardCoinOfReading, data.isFree, data.isNew, data.caUrl);

            activity.adapter.addEpisode(episodeItem);
        }

        if (page == 1) {
            // Shows the all-episodes button when the first episode's serialVolume is below the
            // work's episodeCount, for example 40 against 120.
            if (activity.workData != null && episodeData.serialVolume < activity.workData.episodeCount) {
                activity.headerViewHolder.allEpisodeButton.setVisibility(View.VISIBLE);
            } else {
                activity.headerViewHolder.allEpisodeButton.setVisibility(View.GONE);
            }

            // Installed only on page-1 replies, replacing any earlier listener, such as the one
            // from before a sort change.
            ProgressListView.AddListItemListener addItemListener = new ProgressListView.AddListItemListener() {
                @Override
                public boolean isNecessaryToAddListItem() {
                    // For example, pageNumber 2 with lastEpisodeNumber 3 requests page 3. After
                    // page 3, 3 < 3 is false and paging stops.
                    return activity.pageNumber < activity.lastEpisodeNumber;
                }
                @Override
                public void requestAddListItem(ProgressListView.NotifyAddListItemResultListener notifyAddListItemResultListener) {
                    activity.addListItemResultListener = notifyAddListItemResultListener;
                    activity.showProgressBar();
                    // The next page uses the same order and work id, and a new listener that knows
                    // its page number.
                    WorksInfoConnect.getInstance().requestGetWorksEpisodeList(ascending, workId, activity.pageNumber + 1, 50, true, new SeriesEpisodeListListener(activity, workId, activity.pageNumber + 1, ascending));
                }
            };
            activity.seriesList.setAddListItemListener(addItemListener);
        }
        // Adds end-of-list spacing once the last page, or a page past it, has been added.
        if (activity.lastEpisodeNumber <= page) {
            activity.adapter.addFooterSpacing();
        }
    }

    @Override
    public final void onEpisodeListFailed() {
        if (activity.isFinishing() || activity.seriesCommon == null || activity.workId == null || !activity.workId.equals(workId))
            return;
        // A failed request shows a short connection error toast, hides the progress bar and
        // reports failure to any pending paging request.
        Toast.makeText(activity.getApplicationContext(), R.string.connect_error_msg, Toast.LENGTH_SHORT).show();
        if (activity.progressBar != null)
            activity.progressBar.setVisibility(View.GONE);
        if (activity.addListItemResultListener != null) {
            activity.addListItemResultListener.onAddListItemResult(false);
            activity.addListItemResultListener = null;
        }
    }
}
