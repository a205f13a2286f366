/*
 * Runs after the current PPV rights are deleted. Errors go to ContentsFailureRunnable. Otherwise,
 * on the UI thread, it either stops because the user cancelled the progress dialog, or retries
 * purchaseEpisode for currentItem.
 */
package com.talbeza.android.sh_naruto.series;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.PpvManager;

/** PPV権利の削除リスナー */
class PpvRightsDeleteListener implements PpvManager.DeletePpvRightsListener {
    final SeriesScreenActivity activity;

    PpvRightsDeleteListener(SeriesScreenActivity activity) {
    super();
        this.activity = activity;
    }

    /** {@inheritDoc} */
    @Override
    public final void onPpvRightsDeleted(MGConnectionManager.MGResponse response) {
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
                // A finished screen starts no further purchase.
                if(activity.isFinishing()){
                    return;
                }

                // The progress dialog's cancel button in purchaseEpisode sets needsDelete. It is
                // cleared here so the next purchase is not treated as cancelled.
                if(activity.episodeViewerStarter.needsDelete){
                    // 削除処理だけして帰る
                    activity.episodeViewerStarter.needsDelete = false;
                    activity.episodeViewerStarter.dismissProgressDialog();
                    return;
                }
                // 目当ての話を購入する
                activity.purchaseEpisode();
            }
        });
    }
}
