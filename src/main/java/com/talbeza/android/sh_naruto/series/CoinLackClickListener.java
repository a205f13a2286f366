/*
 * Reacts to the coin shortage dialog that ContentsFailureRunnable opens: buy coins, open the free
 * coin page, or cancel. Each button logs an analytics event built from the activity's currentItem,
 * so that field must be set before the dialog appears.
 */
package com.talbeza.android.sh_naruto.series;

import android.content.Context;
import android.content.Intent;

import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_naruto.coin.CoinLackDialog;
import com.talbeza.android.sh_naruto.coin.CoinPurchaseActivity;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;

class CoinLackClickListener implements CoinLackDialog.CoinLackDialogClickListener {

    final SeriesScreenActivity activity;

    CoinLackClickListener(SeriesScreenActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onPurchaseClicked() {
        Intent intent = new Intent();
        // CoinPurchaseActivity is started on top of this screen, which stays underneath.
        intent.setClass(activity, CoinPurchaseActivity.class);
        activity.startActivity(intent);
        // AppsFlyerEventトラッキング
        AnalyticsConfig.getAnalyticsAction().sendEvent("confirm_shortage_of_coin_for_episode", "proceed_to_purchase_coin", activity.currentItem.getContentsId(), activity.currentItem.getName(), null, null);

        MGDatabaseManager databaseManager = activity.databaseManager;
        String workIdOfViewingContent = databaseManager.getDailyEpisodeWorkIdToken();
        String openWorkId = databaseManager.getStringPreference("opening_series");
        boolean isCanContinue = true;
        if(databaseManager.getStringPreference("is_can_continue") == null ){
            isCanContinue = false;
        }

        // This uses the same gate as CoinConsumptionClickListener. next_read_3 is sent only when
        // both preferences are present and the viewing token contains the open series id.
        if(workIdOfViewingContent == null || openWorkId == null || !workIdOfViewingContent.contains(openWorkId) || !isCanContinue ) {
            return;
        }

        MGAFInAppEventManager.getInstance((Context) activity).trackContentEvent("next_read_3", (String) null);
    }

    @Override
    public final void onFreeCoinClicked() {
        activity.coinManager.openFreeCoinPage(activity);
        // AppsFlyerEventトラッキング
        AnalyticsConfig.getAnalyticsAction().sendEvent("confirm_shortage_of_coin_for_episode", "free_bonus_coin_tap", activity.currentItem.getContentsId(),activity.currentItem.getName(),null,null);
    }

    @Override
    public final void onCancelClicked() {
        // AppsFlyerEventトラッキング
        AnalyticsConfig.getAnalyticsAction().sendEvent("confirm_shortage_of_coin_for_episode", "cancel", activity.currentItem.getContentsId(), activity.currentItem.getName(), null, null);
    }
}
