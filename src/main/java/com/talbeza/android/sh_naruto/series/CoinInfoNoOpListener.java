/*
 * Coin-info callback that ignores its result. purchaseEpisode uses it to refresh the balance after
 * a cancelled purchase, without updating the screen.
 */
package com.talbeza.android.sh_naruto.series;

import com.talbeza.android.sh_naruto.common.CoinInfo;
import com.talbeza.android.sh_naruto.common.CoinManager;

/**
 * 取得したコイン情報に対して何もしないリスナー
 */
class CoinInfoNoOpListener implements CoinManager.GetCoinInfoListener {
    final SeriesScreenActivity activity;

    CoinInfoNoOpListener(SeriesScreenActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onGetCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo info) {
    }
}
