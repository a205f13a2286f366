/*
 * Handles taps on the author link of the store top screen by opening the official_twitter_url
 * string resource in a viewer through an ACTION_VIEW intent, then reporting the tap both to
 * analytics and to the in-app event tracker.
 */
package com.talbeza.android.sh_naruto.store.screen;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.appsflyer_event.MGAFInAppEventManager;

/**
 * 作者紹介View表示Linkクリックイベント用
 */
class AuthorTwitterClickListener implements View.OnClickListener {
    StoreTopView storeTopView;

    AuthorTwitterClickListener(StoreTopView view) {
        storeTopView = view;
    }

    @Override
    public void onClick(View v) {
        // The activity is started through the screen's mainActivity, which StoreTopView nulls when
        // it detaches, so taps are only handled while the screen is attached.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeTopView.mainActivity.getString(R.string.official_twitter_url)));
        storeTopView.mainActivity.startActivity(intent);
        AnalyticsConfig.getAnalyticsAction().sendEventWithScreen("top", "author_twitter_link_view", "view_tap", null, null, null, null);
        MGAFInAppEventManager.getInstance((Context) storeTopView.context).trackEventWithParam(
            "twitter", null, null);
    }
}
