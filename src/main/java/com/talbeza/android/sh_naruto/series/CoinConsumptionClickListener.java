/*
 * Handles the coin consumption dialog's two buttons for one content item. Cancel clears the
 * activity's dialog reference and logs an analytics event. Confirm either opens a free item in the
 * viewer or buys a paid one through SeriesScreenActivity.purchaseEpisode. It then logs a read
 * event and, when the stored preferences allow, one more in-app event.
 */
package com.talbeza.android.sh_naruto.series;

import android.content.Context;

import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.store.view.CoinConsumptionDialog;
import com.talbeza.android.sh_naruto.viewer.common.ViewerUtil;

class CoinConsumptionClickListener implements CoinConsumptionDialog.DialogOnClickListener{

    final SeriesScreenActivity activity;
    private final MGOnlineContentsListItem item;

    CoinConsumptionClickListener(SeriesScreenActivity activity, MGOnlineContentsListItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    /** {@inheritDoc} */
    @Override
    public final void onNegativeClick() {
        // Once the reference is null, CoinInfoLoadedListener ignores a balance that arrives later,
        // and prepareBillingConfirm's duplicate check no longer blocks a new dialog.
        activity.coinConsumptionDialog = null;

        // AppsFlyerEventトラッキング
        AnalyticsConfig.getAnalyticsAction().sendEvent("read_episode_by_coin", "cancel",item.getContentsId(),item.getName(),null,null);
    }

    /** {@inheritDoc} */
    @Override
    public final void onPositiveClick() {
        if(activity.coinConsumptionDialog != null){
            String freeFlag = item.getFreeFlagText();
            // A flag text of "0" marks a free item, which is saved and opened at position -2 with
            // no purchase. The reference is not cleared on this path.
            if(freeFlag.equals("0")) {
                ViewerUtil.showAdvertisement(activity.databaseManager);
                activity.databaseManager.saveOnlineContentsItem(item);
                activity.startEpisodeViewer(item, -2);
                MGAFInAppEventManager.getInstance((Context) activity.getBaseContext()).trackEventWithIntParam("flower_spend", "flower_consumption", 0);
            } else {
                activity.purchaseEpisode();

                // Here the flag text is read as the coin amount, so it must be an integer string,
                // or Integer.parseInt throws NumberFormatException.
                MGAFInAppEventManager.getInstance((Context) activity.getBaseContext()).trackEventWithIntParam("flower_spend", "flower_consumption", Integer.parseInt(freeFlag));

                activity.coinConsumptionDialog = null;
            }
        }

        // AppsFlyerEventトラッキング
        AnalyticsConfig.getAnalyticsAction().sendEvent("read_episode_by_coin", "read_by_coin", item.getContentsId(), item.getName(), null, null);

        MGDatabaseManager databaseManager = activity.databaseManager;
        String workIdOfViewingContent = databaseManager.getDailyEpisodeWorkIdToken();
        String openWorkId = databaseManager.getStringPreference("opening_series");
        boolean isCanContinue = true;
        if(databaseManager.getStringPreference("is_can_continue") == null ){
            isCanContinue = false;
        }

        // next_read_2 is sent only when both preferences exist and the viewing token contains the
        // open series id as a substring. onCreate removes is_can_continue, so this stays off until
        // that preference is set again.
        if(workIdOfViewingContent == null || openWorkId == null || !workIdOfViewingContent.contains(openWorkId) || !isCanContinue ) {
            return;
        }

        MGAFInAppEventManager.getInstance((Context) activity).trackContentEvent("next_read_2", item.contentId);
    }
}
