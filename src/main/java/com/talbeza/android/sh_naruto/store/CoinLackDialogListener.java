/*
 * Reacts to the three buttons of the coin-lack dialog. Opening the coin purchase screen or the
 * free coin page tells the viewer interface it resumes, while cancel tells it the viewer closed.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.Intent;

import com.talbeza.android.sh_naruto.coin.CoinLackDialog;
import com.talbeza.android.sh_naruto.coin.CoinPurchaseActivity;

class CoinLackDialogListener implements CoinLackDialog.CoinLackDialogClickListener {
    final SeriesCommon seriesCommon;

    CoinLackDialogListener(SeriesCommon seriesCommon) {
        this.seriesCommon = seriesCommon;
    }

    @Override
    public final void onPurchaseClicked() {
        Intent intent = new Intent();
        // The intent names CoinPurchaseActivity through the application context but is started
        // from the activity.
        intent.setClass(this.seriesCommon.activity.getApplicationContext(), CoinPurchaseActivity.class);
        this.seriesCommon.activity.startActivity(intent);
        this.seriesCommon.notifyViewerResumed();
    }

    @Override
    public final void onFreeCoinClicked() {
        this.seriesCommon.coinManager.openFreeCoinPage(this.seriesCommon.activity);
        this.seriesCommon.notifyViewerResumed();
    }

    @Override
    public final void onCancelClicked() {
        this.seriesCommon.notifyViewerClosed();
    }
}
