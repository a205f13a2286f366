/*
 * Wraps two rewarded-video providers behind one callback: a Google Mobile Ads RewardedVideoAd, set
 * up by the first constructor, and an AdstirVideoReward, set up by the second. In both, the
 * provider's listener plays the video as soon as it loads and records in the shared rewarded flag
 * whether a reward was granted. On close, that flag decides the outcome: onRewarded then onClosed,
 * or an error toast then onClosed. Load or start failures call onClosed and then show an error
 * dialog. The caller sets callback before the flow starts, and the confirm and retry dialog
 * listeners start it by loading the Google ad.
 */
package com.talbeza.android.sh_naruto.coin;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.jalreza.videoreward.AdstirVideoReward;
import com.jalreza.videoreward.AdstirVideoRewardListener;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class CoinAdstirVideo {

    public static boolean enabled = false;
    /** Set when a video granted its reward; MainActivity reloads the coins on its next resume. */
    public static boolean needReloadCoin = false;
    /** Set while the confirm dialog for a video is shown. */
    public boolean showingDialog = false;

    /**
     * Shared by both providers' listeners and read only when the video closes; it is cleared when
     * the Google ad opens or when Adstir cancels a reward.
     */
    private boolean rewarded = false;
    Context context;
    /**
     * Drives the Google flow: load triggers show, open clears the flag, reward sets it, and close
     * turns it into the callbacks.
     */
    private RewardedVideoAdListener adListener = new RewardedVideoAdListener() {
        @Override
        public void onRewardedVideoStarted() {

        }

        @Override
        public void onRewardedVideoCompleted() {

        }

        @Override
        public void onRewardedVideoAdLoaded() {

            // Playing straight from the load callback makes a loadAd call from either dialog
            // listener the whole trigger for playback.
            rewardedVideoAd.show();

        }

        @Override
        public void onRewardedVideoAdOpened() {
            // Clearing here stops a reward from an earlier play counting for this one.
            rewarded = false;
        }

        @Override
        public void onRewardedVideoAdClosed() {

            // With no callback set, a close does nothing at all: no toast, and needReloadCoin is
            // left unchanged.
            if (callback == null) {
                return;
            }
            // On a reward, onRewarded always comes before onClosed; without one, only the error
            // toast and onClosed follow.
            if (rewarded) {
                needReloadCoin = true;
                callback.onRewarded();
                callback.onClosed();
            } else {
                Toast.makeText(context, context.getString(R.string.connect_error_msg), Toast.LENGTH_SHORT).show();
                callback.onClosed();
            }
        }

        @Override
        public void onRewarded(RewardItem reward) {
            rewarded = true;
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {

        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {

            // The callback learns the flow ended before the error dialog appears, so it can reset
            // its own state first.
            if (callback != null) {
                callback.onClosed();
            }

            if (context != null) {
                MGDialogManager.showSingleBtnAlert(
                        context,
                        context.getString(R.string.title_dialog_title_error),
                        context.getString(R.string.title_dialog_msg_error),
                        context.getString(R.string.MGV_DLG_LABEL_OK),
                        new MGDialogManager.SingleBtnAlertDlgListener() {
                            @Override
                            public void onConfirm() {
                            }
                        }).show();
            }
        }
    };

    public RewardedVideoAd rewardedVideoAd;

    /**
     * Binds the Google rewarded ad to this context; adstirVideoReward stays null on this path.
     */
    public CoinAdstirVideo(Context context) {
        this.context = context;

        // The Google SDK hands out its rewarded-video instance for the context, and the listener
        // set on the next line drives every later step.
        this.rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        this.rewardedVideoAd.setRewardedVideoAdListener(adListener);
    }


    /**
     * When false, showSuccessDialog returns without showing anything.
     */
    public boolean successDialogEnabled = true;

    public final void showSuccessDialog() {

        if (context == null || !successDialogEnabled) {
            return;
        }

        MGDialogManager.showSingleBtnAlertSimple(
                context,
                context.getString(R.string.title_dialog_success),
                context.getString(R.string.MGV_DLG_LABEL_OK),
                new MGDialogManager.SingleBtnAlertDlgListener() {
                    @Override
                    public void onConfirm() {
                    }
                })
                .show();
    }

    /**
     * Uses the chakra error text as the dialog title, with an empty message.
     */
    public final void showErrorDialog() {

        if (context == null) {
            return;
        }

        MGDialogManager.showSingleBtnAlert(
                context,
                context.getString(R.string.chakra_message_error),
                "",
                context.getString(R.string.MGV_DLG_LABEL_OK),
                new MGDialogManager.SingleBtnAlertDlgListener() {
                    @Override
                    public void onConfirm() {
                    }
                }).show();
    }

    /**
     * Every flow ends in onClosed; onRewarded, when it is called, comes just before it, and
     * onRetry is called only from the retry dialog.
     */
    public interface CallBackVideoRewardListener {

        void onRewarded();

        void onRetry();

        void onClosed();
    }

    /**
     * Must be set before a load starts; each handler checks it for null and skips the callbacks
     * when it is unset.
     */
    public CoinAdstirVideo.CallBackVideoRewardListener callback;

    /**
     * Answers the confirm dialog: OK loads the video, which plays once loaded (as a retry does);
     * the other button and cancelling end the flow with onClosed.
     */
    public static class ConfirmDialogListener implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {
        final CoinAdstirVideo video;

        public ConfirmDialogListener(CoinAdstirVideo video) {
            this.video = video;
        }

        @Override
        public void onResult(boolean ok) {
            video.showingDialog = false;
            if (ok) {
                // Each OK press sends a fresh ad request with the ad unit from resources; the ad
                // plays from onRewardedVideoAdLoaded.
                video.rewardedVideoAd.loadAd(video.context.getString(R.string.ad_unit_id),
                        new PublisherAdRequest.Builder().build());
            } else if (video.callback != null) {
                video.callback.onClosed();
            }
        }

        @Override
        public void onCancel() {
            // Cancelling the dialog takes the same path as the negative button, so showingDialog
            // is cleared and onClosed is called.
            onResult(false);
        }
    }

    /**
     * The Adstir counterpart of adListener, mapping its events onto the same rewarded flag and
     * callbacks.
     */
    private AdstirVideoRewardListener rewardListener = new AdstirVideoRewardListener() {
        @Override
        public void onStart(int i) {
        }

        @Override
        public void onFailed(int i) {

            if (callback != null) {
                callback.onClosed();
            }

            if (context != null) {
                MGDialogManager.showSingleBtnAlert(
                        context,
                        context.getString(R.string.title_dialog_title_error),
                        context.getString(R.string.title_dialog_msg_error),
                        context.getString(R.string.MGV_DLG_LABEL_OK),
                        new MGDialogManager.SingleBtnAlertDlgListener() {
                            @Override
                            public void onConfirm() {
                            }
                        }).show();
            }
        }

        @Override
        public void onFinished(int i) {
        }

        // Like onFailed, this calls onClosed before showing the error dialog.
        @Override
        public void onStartFailed(int i) {
            if (callback != null) {
                callback.onClosed();
            }

            if (context != null) {
                MGDialogManager.showSingleBtnAlert(
                        context,
                        context.getString(R.string.title_dialog_title_error),
                        context.getString(R.string.title_dialog_msg_error),
                        context.getString(R.string.MGV_DLG_LABEL_OK),
                        new MGDialogManager.SingleBtnAlertDlgListener() {
                            @Override
                            public void onConfirm() {
                            }
                        }).show();
            }
        }

        @Override
        public void onReward(int i) {
            rewarded = true;
        }

        @Override
        public void onRewardCanceled(int i) {
            // A cancelled reward clears the flag, so onClose then takes the toast branch even if
            // onReward came first.
            rewarded = false;
        }

        @Override
        public void onClose(int i) {

            if (callback == null) {
                return;
            }
            // Same close handling as the other provider: onRewarded then onClosed, or a toast
            // then onClosed.
            if (rewarded) {
                needReloadCoin = true;
                callback.onRewarded();
                callback.onClosed();
            } else {
                Toast.makeText(context, context.getString(R.string.connect_error_msg), Toast.LENGTH_SHORT).show();
                callback.onClosed();
            }
        }

        @Override
        public void onLoad(int i) {
            // Both a missing instance and canShow returning false end the flow with onClosed
            // alone, with no error dialog.
            if (adstirVideoReward == null) {
                if (callback != null) {
                    callback.onClosed();
                }
            } else if (adstirVideoReward.canShow()) {
                adstirVideoReward.showRewardVideo();
            } else {
                if (callback != null) {
                    callback.onClosed();
                }
            }
        }
    };
    public AdstirVideoReward adstirVideoReward;

    /**
     * The context is cast to Activity for the Adstir SDK, so a context that is not an Activity
     * throws ClassCastException here.
     */
    public CoinAdstirVideo(Context ctx,String appID,int reward_id) {
        this.context = ctx;
        // The SDK is initialised with only the single reward id this instance uses, for example
        // {5} when reward_id is 5.
        int[] testRewardIds = {reward_id};
        AdstirVideoReward.init((Activity) context, appID, testRewardIds);
        adstirVideoReward = new AdstirVideoReward((Activity) context, appID, reward_id);
        adstirVideoReward.setAdstirVideoRewardListener(rewardListener);
    }

}
