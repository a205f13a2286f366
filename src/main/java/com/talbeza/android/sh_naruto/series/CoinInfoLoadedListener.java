/*
 * Writes the owned coin balance into the open coin consumption dialog once CoinManager reports it,
 * and enables the dialog's confirm button.
 */
package com.talbeza.android.sh_naruto.series;

import android.os.Handler;
import android.util.Log;

import com.talbeza.android.sh_naruto.common.CoinInfo;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.util.StringUtils;

/**
 * コイン消費ダイアログに所持コイン数を反映するリスナー
 */
class CoinInfoLoadedListener implements CoinManager.GetCoinInfoListener {

    final SeriesScreenActivity activity;

    CoinInfoLoadedListener(SeriesScreenActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onGetCoinInfo(final CoinManager.CoinManagerResponse response, final CoinInfo info) {

        if(info == null){
            Log.e("PUBLIS", "SeriesScreenActivity::requestShowBillingConfirmMessage onGetCoinInfo null");
            return;
        }

        // Results that arrive after the screen finishes or after the dialog was cleared are
        // dropped.
        if (activity.isFinishing()) {
            return;
        }
        if(activity.coinConsumptionDialog == null) {
            return;
        }
        // Only RESULT_OK with status 0 updates the dialog. Any other result leaves the confirm
        // button disabled.
        if (response.result == CoinManager.CoinManagerResult.RESULT_OK && response.statusCode == 0) {
            if (info != null) {

                // new Handler() binds to the Looper of the thread running this callback. run
                // checks the dialog again because it may be cleared before the post executes.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.coinConsumptionDialog == null) {
                            return;
                        }
                        activity.coinConsumptionDialog.setOwnCoinValue(StringUtils.formatInteger(info.getTotalCoinsWithExtra()));
                        activity.coinConsumptionDialog.setPositiveEnabled(true);
                    }
                });
                // Kept so that purchaseEpisode can compare this balance with the one after the
                // purchase.
                activity.coinInfo = info;
            }
        }
    }
}
