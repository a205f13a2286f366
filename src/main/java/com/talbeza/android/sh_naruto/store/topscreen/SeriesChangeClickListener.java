/*
 * Opens the daily episode selection screen in its series-change mode when the grid's button is
 * clicked.
 */
package com.talbeza.android.sh_naruto.store.topscreen;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.talbeza.android.sh_naruto.episode.DailyEpisodeSelectActivity;

//作品切替ボタンクリック処理
public class SeriesChangeClickListener implements View.OnClickListener {
    final DailyEpisodeGridView gridView;

    public SeriesChangeClickListener(DailyEpisodeGridView gridView) {
        super();
        this.gridView = gridView;
    }

    @Override
    public void onClick(View v) {
        // The grid keeps the caller's context rather than the application context its view uses;
        // only an Activity can start the screen, so with any other context the click does nothing.
        if(gridView.context instanceof Activity) {
            Intent intent = new Intent(gridView.context, DailyEpisodeSelectActivity.class);
            intent.putExtra("KEY_ADD_FRAGMENT", DailyEpisodeSelectActivity.FragmentKind.SERIES_CHANGE);
            ((Activity)gridView.context).startActivity(intent);
        }
    }
}
