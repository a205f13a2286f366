package com.talbeza.android.sh_naruto.coin;

import android.util.Log;

import com.talbeza.android.sh_naruto.common.CoinInfo;
import com.talbeza.android.sh_naruto.common.CoinManager;

class CoinInfoView$2 implements CoinManager.GetCoinInfoListener {
    /**
     * Must be assigned by the creator before onGetCoinInfo runs.
     */
    CoinInfoView coinInfoView;

    @Override
    public final void onGetCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo info) {
        // A null info only logs and keeps the display. With an info but a non-OK result, every
        // field resets to the default value.
        if (info == null) {
            Log.e("PUBLIS", "CoinInfoView::updateCoinInfoFromServer onGetCoinInfo null");
            return;
        }
        if (response.result == CoinManager.CoinManagerResult.RESULT_OK) {
            this.coinInfoView.setCoinInfo(info);
            return;
        }
        this.coinInfoView.setCoinInfo(null);
    }
}
