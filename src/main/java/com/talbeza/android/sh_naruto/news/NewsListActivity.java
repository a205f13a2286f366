/*
 * Shows the news list screen. onCreate builds a NewsPvListView through StoreViewBuilder from the
 * application's managers, tagged with the device id and the NEWS_LIST type, starts an RSS fetch
 * when online, and makes the view the content. The activity registers itself with
 * ActivitySettingUtils and unregisters when finishing or destroyed, and onKeyDown consumes the
 * back key while the list view still shows content.
 */
package com.talbeza.android.sh_naruto.news;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_naruto.store.StoreConfig;
import com.talbeza.android.sh_naruto.store.StoreViewBuilder;

public class NewsListActivity extends CustomActivity {

    private NewsPvListView pvListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 到達計測
        AnalyticsConfig.getAnalyticsAction().sendScreenView("news_list");

        PBApplication app = (PBApplication) getApplication();
        String deviceId_2 = app.getDeviceId_2();
        StoreViewBuilder.BuildViewInfo buildViewInfo = new StoreViewBuilder.BuildViewInfo(this,
                app.getDownloadManager(),
                app.getFileManager(),
                app.getDatabaseManager(),
                app.getContentsManager(),
                app.getDownloadServiceManager(),
                app.getTaskManager(),
                app.getNetworkConnection(),
                app.getAccountManager(),
                app.getSyncManager(),
                app.getCoinManager());
        buildViewInfo.deviceId = deviceId_2;
        buildViewInfo.newsPvListType = NewsPvListView.NewsPvListType.NEWS_LIST;
        // The cast relies on createView returning a NewsPvListView when NEWS_PV_LIST_VIEW is
        // requested; the device id and list type are set on the info beforehand so they are
        // present when the view is built.
        pvListView = (NewsPvListView) StoreViewBuilder.getInstance().createView(StoreConfig.StoreScreenType.NEWS_PV_LIST_VIEW, buildViewInfo);

        // オフライン時のみキャッシュを利用する
        if (!MGConnectionManager.isOffline()) {
            RSSItemCache.fetch(deviceId_2, this);
        }

        pvListView.titleView.setText(R.string.news_list_title);

        pvListView.setVisibility(View.VISIBLE);

        setContentView(pvListView);

        // Registered on creation and removed in onPause when finishing, or else in onDestroy. A
        // paused activity that is still alive stays registered.
        ActivitySettingUtils.addActivity(this);
    }


    @Override
    public void onPause () {
        super.onPause();
        if (this.isFinishing()) {
            ActivitySettingUtils.removeActivity(this);
        }
    }

    @Override
    protected void onDestroy() {
        ActivitySettingUtils.removeActivity(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With a real event, back is consumed only when the view both can pop and has visible
        // content; in every other case the default handling runs.
        if (event != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK && pvListView != null && pvListView.canPop()
                    && pvListView.hasVisibleContent()) {
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        // When event is null the canPop check is skipped, and back is consumed whenever content is
        // visible.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (pvListView.hasVisibleContent()) {

                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
