package com.talbeza.android.sh_naruto.coin;

import com.talbeza.android.sh_naruto.common.CoinInfo;
import com.talbeza.android.sh_naruto.common.CoinManager;

public class CoinInfoView$1 implements CoinManager.GetCoinInfoListener {
    final CoinInfoView coinInfoView;

    public CoinInfoView$1(CoinInfoView coinInfoView) {
        this.coinInfoView = coinInfoView;
    }

    @Override
    public final void onGetCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo info) {
        // A null info, a non-OK result or a non-zero error code leaves the values already shown
        // unchanged.
        if (info == null) {
            return;
        }
        if (response.result == CoinManager.CoinManagerResult.RESULT_OK && response.errorCode == 0) {
            this.coinInfoView.setCoinInfo(info);
        }
    }
}
