/*
 * Runs on the UI thread after a failed purchase or rights call. It closes the progress dialog,
 * then picks a dialog by error code: a version-up dialog, the coin shortage dialog, or a
 * one-button alert. Code -27 also reloads the content list, so currentItem holds fresh data for
 * the next attempt.
 */
package com.talbeza.android.sh_naruto.series;

import android.content.Context;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGTaskManager;

class ContentsFailureRunnable implements Runnable {

    final SeriesScreenActivity activity;
    final int errorCode;

    ContentsFailureRunnable(SeriesScreenActivity activity, int errorTag) {
        super();
        this.activity = activity;
        this.errorCode = errorTag;
    }

    @Override
    public void run() {
        // The progress dialog is dismissed first so it closes on every path, including the early
        // returns.
        activity.episodeViewerStarter.dismissProgressDialog();
        String alertMsg;

        if(errorCode == -17){
            MGDialogManager.showVersionUpDialog((Context) activity, (MGDialogManager.SingleBtnAlertDlgListener) null);
            return;
        }else if(errorCode == -28){
            // コインが不足している場合の専用ダイヤログ
            MGDialogManager.showCoinLackDialog(activity, new CoinLackClickListener(activity));
            return;
        }else{
            // The default message uses currentItem's name, so currentItem must be non-null here.
            // This also holds for -27, whose text replaces this one afterwards.
            alertMsg = String.format(
                    activity.getString(R.string.content_fail_purchase),
                    activity.currentItem.getName());
        }

        switch (errorCode) {
            case -27:
                // Storeの価格変化に対する処理
                alertMsg = activity.getString(R.string.contents_purchase_error_coin_price_changed);
                // The alert below appears at once. The reload finishes later and replaces
                // currentItem only when tag is 0 and the item is found.
                activity.contentsManager.requestContentsList(activity.currentItem.contentId, new MGTaskManager.GetContentsListConnectionListener() {
                    @Override
                    public final void onContentsListAcquired(int tag, final String bodyStr) {
                        MGOnlineContentsListItem currentItem = MGContentsManager.getOnlineItem(activity.currentItem.contentId);
                        if(tag != 0 || currentItem == null){
                            return;
                        }
                        activity.currentItem = currentItem;
                    }
                }, true);
                break;
            default:
                break;
        }

        // Both handlers do nothing, so the alert only informs.
        MGDialogManager.showSingleBtnAlertSimple((Context) activity, alertMsg,
                activity.getString(R.string.MGV_DLG_LABEL_OK),
                (MGDialogManager.SingleBtnAlertDlgListener) new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
                    @Override
                    public final void onConfirm() {
                        // NOP
                    }

                    @Override
                    public final void onCancel() {
                        // NOP
                    }
                });
    }
}
