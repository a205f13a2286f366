package com.talbeza.android.sh_naruto.viewer.common;

import com.talbeza.android.sh_naruto.common.CoinInfo;
import com.talbeza.android.sh_naruto.common.CoinManager;

class EndFunction$15 implements CoinManager.GetCoinInfoListener {
    final EndFunction this$0;

    EndFunction$15(EndFunction this$02) {
        this.this$0 = this$02;
    }

    /**
     * Only forwards a refresh to the coin observer; the response and coin info passed in are
     * ignored.
     */
    @Override
    public final void onCoinInfoReceived(CoinManager.CoinManagerResponse coinManagerResponse, CoinInfo coinInfo) {
        this.this$0.coinManager.coinInfoObserver.onCoinInfoUpdated();
    }
}
