/*
 * Shows a loading dialog during a download, with a video ad from the FiveAd SDK inside it, and
 * decides through static flags whether that ad should be shown at all. The static methods share
 * the flags across all instances. shouldShowAd or updateShowFlag set showPending, consumeShowFlag
 * reads it and resets it to true, and saveShowDate stores the current JST date once a daily
 * showing has been granted. Each instance owns one dialog: showProgress builds its views and
 * starts loading the ad, setDownloadState switches between the downloading and finished layouts,
 * and hideProgress dismisses it. Button taps are reported through DialogOnClickListener, and ad
 * load or failure through OnCallBackFiveAdsListener.
 */
package com.talbeza.android.sh_naruto.viewer.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.CoinInfo;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;
import com.talbeza.android.sh_naruto.util.TimeUtils;
import com.five_corp.ad.FiveAd;
import com.five_corp.ad.FiveAdConfig;
import com.five_corp.ad.FiveAdFormat;
import com.five_corp.ad.FiveAdInterface;
import com.five_corp.ad.FiveAdListener;
import com.five_corp.ad.FiveAdState;
import com.five_corp.ad.FiveAdW320H180;

import java.util.EnumSet;

public class MGFiveAds {

    //処理に時間がかかる場合のダイアログ
    ProgressDialog progressDialog = null;

    //ビデオバナー インスタンス
    FiveAdW320H180 adView;

    /**
     * Assigned only inside showProgress's UI runnable, so these stay null until that has run.
     */
    private LinearLayout downloadLayout;
    private TextView downloadedText;

    /**
     * Also assigned in showProgress; setDownloadState dereferences them, so it needs showProgress
     * to have run first.
     */
    private Button positiveButton;
    private Button negativeButton;

    /**
     * Static, so every instance and caller shares one decision; it starts true, so consumeShowFlag
     * returns true before any decision has been made.
     */
    private static boolean showPending = true;
    /**
     * Set only on the date-based path of updateShowFlag and cleared by saveShowDate, so the date
     * is written at most once per granted showing.
     */
    private static boolean shouldSaveShowDate = false;

    Activity activity;

    public MGFiveAds(Activity activity) {
        this.activity = activity;
        // The field initializer has already run, so this always creates the one dialog this
        // instance keeps for its lifetime.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this.activity);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returning true marks the key as handled, so the back key cannot dismiss the
                    // dialog; other keys get the default handling.
                    boolean result = false;
                    //戻るボタンを使えなくする
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        result = true;
                    }

                    return result;
                }
            });
        }
    }


    /**
     * Reads the app id from resources, limits the SDK to the W320_H180 format in non-test mode,
     * and enables loading; showProgress also calls it if the SDK is not initialized yet.
     */
    public static void initialize(Context context) {
        FiveAdConfig config = new FiveAdConfig(context.getString(R.string.five_appId));
        config.formats = EnumSet.of(FiveAdFormat.W320_H180);
        config.isTest = false;

        FiveAd.initialize(context, config);
        FiveAd.getSingleton().enableLoading(true);

    }

    /**
     * Suppresses the ad when coins were spent. For example, subscription coins going from 5 to 3
     * gives 5 > 0 && 5 > 3, so no ad. Since && binds tighter than ||, either the subscription test
     * or the total test alone is enough. If either CoinInfo is null, the decision goes straight to
     * updateShowFlag.
     */
    public static void shouldShowAd(final MGDatabaseManager mgDatabaseManager,
                                    final MGOnlineContentsListItem contentsListItem, CoinInfo beforeCoinInfo, CoinInfo afterCoinInfo) {
        // Cleared first, so a suppressed case leaves showPending false and the next
        // consumeShowFlag returns false.
        showPending = false;
        boolean shouldShow = true;
        if (beforeCoinInfo != null && afterCoinInfo != null) {
            int beforeMonthlyCoin = beforeCoinInfo.subscriptionCoins;
            int beforeTotalCoin = beforeCoinInfo.getAvailableCoins();
            if (beforeMonthlyCoin > 0 && beforeMonthlyCoin > afterCoinInfo.subscriptionCoins || beforeTotalCoin > 0 && beforeTotalCoin > afterCoinInfo.getAvailableCoins()) {
                shouldShow = false;
            }
        }
        if (shouldShow) {
            updateShowFlag(mgDatabaseManager, contentsListItem);
        }
    }


    /**
     * Content carrying the tag is shown every time. Other content is shown only when no date is
     * stored or the stored date is earlier than today.
     */
    public static void updateShowFlag(final MGDatabaseManager mgDatabaseManager, final MGOnlineContentsListItem contentsListItem) {
        showPending = false;
        //has_naruto_launchタグを持つコンテンツは日付によらず表示対象とする
        if (contentsListItem != null && contentsListItem.hasTag(SLIM_CONFIG.TagGroupType.ADVERTISEMENT, "has_naruto_launch")) {
            // shouldSaveShowDate is left unchanged here, so a tagged showing does not use up the
            // daily showing.
            showPending = true;
        } else {
            //未保存、または保存した日付より現在の日付が新しい場合に表示対象とする
            String dateStr = mgDatabaseManager.getStringPreference("DATE_SHOW_FIVE");
            // Compares the dates as parsed milliseconds: a stored date one day earlier gives a
            // smaller value, so the ad is shown. The same date gives equal values, so showPending
            // stays false.
            if (TextUtils.isEmpty(dateStr) || TimeUtils.parseDateToMillis(TimeUtils.getCurrentDateJst()) > TimeUtils.parseDateToMillis(dateStr)) {
                showPending = true;
                shouldSaveShowDate = true;
            }
        }
    }

    /**
     * Read-and-reset: once consumed, the flag goes back to true until another decision clears it.
     */
    public static boolean consumeShowFlag() {
        boolean retValue = showPending;
        showPending = true;
        return retValue;
    }

    /**
     * Does nothing unless the date rule granted a showing; clearing the flag before writing makes
     * repeated calls write only once.
     */
    public static void saveShowDate(final MGDatabaseManager mgDatabaseManager) {
        if (mgDatabaseManager == null || !shouldSaveShowDate) {
            return;
        }
        shouldSaveShowDate = false;
        mgDatabaseManager.putStringPreference("DATE_SHOW_FIVE", TimeUtils.getCurrentDateJst());
    }

    /**
     * true means the download has finished: the read button becomes enabled and visible, and the
     * done text replaces the progress layout. false restores the in-progress layout with the
     * cancel button.
     */
    public final void setDownloadState(final boolean isDownload) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                positiveButton.setEnabled(isDownload);
                if (isDownload) {
                    positiveButton.setVisibility(View.VISIBLE);
                    negativeButton.setVisibility(View.GONE);

                    downloadLayout.setVisibility(View.GONE);
                    downloadedText.setVisibility(View.VISIBLE);
                    // adView is still null if showProgress's posted runnable has not created it
                    // yet. In that case the finished state reports a cancel and closes the dialog
                    // on its own instead of waiting for a tap.
                    if(dialogClickListener != null && adView == null){
                        dialogClickListener.onCancelClick();
                        progressDialog.dismiss();
                    }
                } else {
                    positiveButton.setVisibility(View.GONE);
                    negativeButton.setVisibility(View.VISIBLE);

                    downloadLayout.setVisibility(View.VISIBLE);
                    downloadedText.setVisibility(View.GONE);
                }

            }
        });
    }

    /**
     * 処理中ダイアログを表示します。
     */

    public final void showProgress() {
        if (progressDialog == null) {
            return;
        }

        if (isActivityGone()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // setContentView comes after show so the custom layout replaces the content the
                // ProgressDialog installs while showing.
                progressDialog.show();
                //Layout作成 ダイアログ表示
                progressDialog.setContentView(R.layout.custom_loading_download);

                //ダイアログの背景を透明にする
                if (Build.VERSION.SDK_INT < 21) {
                    progressDialog
                            .getWindow()
                            .setBackgroundDrawable(new ColorDrawable(0));
                }

                // Makes sure the SDK is initialized before the ad view below is constructed.
                if (!FiveAd.isInitialized()) {
                    initialize(activity);
                }
                final LinearLayout layout = (LinearLayout) progressDialog.findViewById(R.id.lin_progress_bar);
                // Posting waits until the layout has been laid out, so getWidth returns the real
                // width instead of 0 when sizing the ad.
                layout.post(new Runnable() {
                    @Override
                    public void run() {
                        // Created one UI pass after the dialog appears, so adView is null in the
                        // meantime.
                        adView = new FiveAdW320H180(activity,
                                activity.getString(R.string.five_id_video),
                                layout.getWidth());
                        adView.setListener(adListener);

                        // 表示する広告を読み込む
                        adView.loadAd();

                        // Kept hidden until onFiveAdLoad sees the LOADED state.
                        adView.setVisibility(View.GONE);
                        RelativeLayout r = (RelativeLayout) progressDialog.findViewById(R.id.ads);
                        r.addView(adView);
                    }
                });

                TextView tvLoading = (TextView) progressDialog.findViewById(R.id.tv_loading);
                tvLoading.setText(activity.getString(R.string.title_dowloading));

                ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(R.id.ProgressBar);
                progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#febb0b"), PorterDuff.Mode.SRC_ATOP);

                positiveButton = (Button) progressDialog.findViewById(R.id.dialog_positive_button);

                downloadLayout = (LinearLayout) progressDialog.findViewById(R.id.ll_dowload);
                downloadedText = (TextView) progressDialog.findViewById(R.id.tv_dowloaded);

                // Disabled until setDownloadState(true) enables it.
                positiveButton.setEnabled(false);

                // With outside touches and the back key both blocked, the dialog closes only
                // through the buttons, hideProgress or the finished state in setDownloadState.
                progressDialog.setCanceledOnTouchOutside(false);
                positiveButton.setText(activity.getString(R.string.STORE_BTN_READ));
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialogClickListener != null) {
                            dialogClickListener.onOkClick();
                        }
                        // The listener is told before dismissing, and the isShowing guard skips a
                        // dialog that is already closed.
                        if (MGFiveAds.this.progressDialog != null && MGFiveAds.this.progressDialog.isShowing()) {
                            MGFiveAds.this.progressDialog.dismiss();
                        }
                    }
                });
                negativeButton = (Button) progressDialog.findViewById(R.id.dialog_negative_button);
                negativeButton.setText(activity.getString(R.string.MGV_DLG_LABEL_CANCEL));
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialogClickListener != null) {
                            dialogClickListener.onCancelClick();
                        }
                        if (MGFiveAds.this.progressDialog != null && MGFiveAds.this.progressDialog.isShowing()) {
                            MGFiveAds.this.progressDialog.dismiss();
                        }
                    }
                });
                // Starts in the downloading state; this code is already on the UI thread, so
                // runOnUiThread inside setDownloadState runs it at once, after the buttons above
                // are assigned.
                setDownloadState(false);
            }
        });
    }

    /**
     * 処理中ダイアログを非表示にします。
     */
    public final void hideProgress() {
        if (progressDialog == null) {
            return;
        }

        if (isActivityGone()) {
            return;
        }
        // Dismissal runs on the UI thread and is skipped if the dialog is not showing, so calling
        // this twice does no harm.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * 処理中ダイアログが表示中かどうかを返します。
     *
     * @return 処理中ダイアログが表示中ならtrue
     */
    public final boolean isProgressShowing() {
        // Returns false when there is no dialog as well as when it is hidden.
        boolean result = false;
        if (progressDialog == null) {
            return result;
        }
        if (progressDialog.isShowing()) {
            result = true;
        }
        return result;
    }

    /**
     * Treats a null activity the same as one that is finishing, so callers skip UI work in both
     * cases.
     */
    private boolean isActivityGone() {
        if (activity == null || activity.isFinishing()) {
            return true;
        }

        return false;
    }

    /**
     * Set by the caller; when it is null, button taps only dismiss the dialog.
     */
    public DialogOnClickListener dialogClickListener;

    public interface DialogOnClickListener {
        /**
         * OKボタンが押下された時に呼ばれます。
         */
        void onOkClick();

        /**
         * キャンセルボタンが押下された時に呼ばれます。
         */
        void onCancelClick();
    }

    /**
     * Only the load and error callbacks affect the UI or the caller; the other callbacks do
     * nothing.
     */
    FiveAdListener adListener = new FiveAdListener() {
        // 広告の読み込み完了
        @Override
        public void onFiveAdLoad(FiveAdInterface ad) {
            // Rechecks the state so the view is revealed only when the ad is actually loaded.
            if (adView != null && adView.getState() == FiveAdState.LOADED) {
                adView.setVisibility(View.VISIBLE);
                if(callbackListener != null){
                    callbackListener.onAdShown();
                }
            }
        }

        @Override
        public void onFiveAdClick(FiveAdInterface ad) {
        }

        @Override
        public void onFiveAdClose(FiveAdInterface ad) {
        }

        @Override
        public void onFiveAdStart(FiveAdInterface ad) {
            if (callbackListener != null && !isActivityGone()) {
                OnCallBackFiveAdsListener listener = callbackListener;
            }
        }

        @Override
        public void onFiveAdPause(FiveAdInterface ad) {
        }

        // 広告のエラー
        @Override
        public void onFiveAdError(FiveAdInterface ad, FiveAdListener.ErrorCode error) {
            // Each error code leaves the switch with no action, so every error reaches the same
            // failure report below.
            switch (error) {
                case NETWORK_ERROR:
                    break;
                case NO_CACHED_AD:
                    break;
                case NO_FILL:
                    break;
                case BAD_APP_ID:
                    break;
                case STORAGE_ERROR:
                    break;
                case INTERNAL_ERROR:
                    break;
                case UNSUPPORTED_OS_VERSION:
                    break;
                case INVALID_STATE:
                    break;
                case BAD_SLOT_ID:
                    break;
                case SUPPRESSED:
                    break;
                case CONTENT_UNAVAILABLE:
                    break;

            }
            // Failure is reported only while the activity is still alive.
            if (callbackListener != null && !isActivityGone()) {
                callbackListener.onAdFailed();
            }
        }

        @Override
        public void onFiveAdResume(FiveAdInterface ad) {
        }

        @Override
        public void onFiveAdViewThrough(FiveAdInterface ad) {
        }

        @Override
        public void onFiveAdReplay(FiveAdInterface ad) {
        }
    };


    /**
     * コールバックリスナー
     */
    public interface OnCallBackFiveAdsListener {
        /**
         * 広告表示に失敗したの時に呼ばれます。
         */
        public void onAdFailed();
        /**
         * 広告が表示された時に呼ばれます。
         */
        public void onAdShown();
    }
    /**
     * Set by the caller; when it is null, ad load and failure go unreported.
     */
    public OnCallBackFiveAdsListener callbackListener;

}
