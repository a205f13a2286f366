/*
 * After the rights for a pending episode are deleted, continues to the episode the user chose. Ids
 * containing FREE go straight to the viewer; all others go through the coin confirmation.
 */
package com.talbeza.android.sh_naruto.series;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.PpvManager;
import com.talbeza.android.sh_naruto.common.WorksInfo;

/** 話の権利を削除できた時のリスナー */
class EpisodeRightsDeleteListener implements PpvManager.DeletePpvRightsListener {
    final SeriesScreenActivity activity;
    final String episodeContentId;
    final int viewerPosition;
    private final WorksInfo.EpisodeData episodeData;
    final SeriesEpisodeListItemView episodeView;

    EpisodeRightsDeleteListener(SeriesScreenActivity activity, String episodeContentId, int viewerPosition, WorksInfo.EpisodeData episodeData, SeriesEpisodeListItemView episodeView) {
        super();
        this.activity = activity;
        this.episodeContentId = episodeContentId;
        this.viewerPosition = viewerPosition;
        this.episodeData = episodeData;
        this.episodeView = episodeView;
    }

    /** {@inheritDoc} */
    @Override
    public final void onPpvRightsDeleted(MGConnectionManager.MGResponse response) {
        // A null response ends the flow silently. Error codes go to ContentsFailureRunnable.
        if (response == null) {
            return;
        }

        int errorCode = MGConnectionManager.mapErrorStringToCode(response.errorCode);
        if (errorCode != 0) {
            activity.runOnUiThread(new ContentsFailureRunnable(activity, errorCode));
            return;
        }

        activity.runOnUiThread(new Runnable() {
            /** {@inheritDoc} */
            @Override
            public void run() {
                if(episodeContentId.contains("FREE")){
                    activity.prepareViewer(episodeContentId, viewerPosition);
                }else{
                    // contentId is null here, so prepareBillingConfirm uses episodeData.contentId.
                    // If episodeData is null, the load gets a null id.
                    activity.prepareBillingConfirm(null, episodeData, episodeView);
                }
            }
        });
    }
}
