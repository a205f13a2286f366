/*
 * Opens the series detail screen for the daily work currently saved in the database, passing along
 * the episode the grid last focused.
 */
package com.talbeza.android.sh_naruto.store.topscreen;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.talbeza.android.sh_naruto.series.SeriesScreenActivity;

//シリーズ詳細ボタンクリック処理
public class SeriesOpenClickListener implements View.OnClickListener {
    final DailyEpisodeGridView gridView;

    public SeriesOpenClickListener(DailyEpisodeGridView gridView) {
        super();
        this.gridView = gridView;
    }

    @Override
    public void onClick(View v) {
        Activity activity = (Activity)gridView.context;

        String workIdToken = gridView.databaseManager.getDailyEpisodeWorkIdToken();
        // Only tokens with the MAINICHI_ prefix lead anywhere; a null or other token ends the
        // click.
        if(workIdToken == null || !workIdToken.startsWith("MAINICHI_")) {
            return;
        }

        //!!!決め打ち
        workIdToken = workIdToken.replace("MAINICHI_", "");

        //シリーズ詳細へ遷移する
        Intent intent = new Intent();
        // With the prefix removed, MAINICHI_X is sent as X; the episode sent is the first one from
        // the grid's last non-empty bind.
        intent.setClass(activity, SeriesScreenActivity.class);
        intent.putExtra("KEY_WORK_ID_TOKEN", workIdToken);		//シリーズのWorkIdTokenを指定
        intent.putExtra("KEY_FOCUSED_EPISODE", gridView.focusedEpisode);	//注目してほしい話数を指定
        activity.startActivity(intent);
    }
}
