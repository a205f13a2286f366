/*
 * Ignores the fetched coin reply and only notifies the coin manager's observer, so whatever is
 * registered there learns that the coin info changed.
 */
package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.common.CoinInfo;
import com.talbeza.android.sh_naruto.common.CoinManager;

class CoinRefreshListener implements CoinManager.GetCoinInfoListener {
    final SeriesCommon seriesCommon;

    CoinRefreshListener(SeriesCommon seriesCommon) {
        this.seriesCommon = seriesCommon;
    }

    @Override
    public void onGetCoinInfo(CoinManager.CoinManagerResponse info, CoinInfo postCoin) {
        this.seriesCommon.coinManager.observer.notifyChanged();
    }
}
