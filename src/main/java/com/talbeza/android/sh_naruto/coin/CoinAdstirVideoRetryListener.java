/*
 * Handles the two-button retry dialog. A positive answer requests the Google rewarded ad again and
 * reports onRetry; that ad then plays from CoinAdstirVideo's load callback. A negative answer or a
 * cancel reports onClosed.
 */
package com.talbeza.android.sh_naruto.coin;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

class CoinAdstirVideoRetryListener implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {

    final CoinAdstirVideo video;

    CoinAdstirVideoRetryListener(CoinAdstirVideo video) {
        this.video = video;
    }

    @Override
    public void onResult(boolean btn) {

        if (btn) {
            video.rewardedVideoAd.loadAd(
                    video.context.getString(R.string.ad_unit_id),
                    new PublisherAdRequest.Builder().build());

            // onRetry fires right after the request is sent, before the ad has loaded or failed.
            if (this.video.callback != null) {
                this.video.callback.onRetry();
            }

        } else {

            if (this.video.callback != null) {
                this.video.callback.onClosed();
            }

            return;
        }
    }

    /**
     * Unlike the confirm dialog's listener, cancel is handled here directly instead of going
     * through onResult(false), and it has the same effect.
     */
    @Override
    public void onCancel() {

        if (this.video.callback != null) {
            this.video.callback.onClosed();
        }
    }
}
