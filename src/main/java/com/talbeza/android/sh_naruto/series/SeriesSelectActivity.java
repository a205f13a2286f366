/*
 * Shows a fixed set of series buttons and opens SeriesScreenActivity for the tapped one, passing
 * that series' work id string resource as the work id token. When the activity is created it
 * records a screen view, then gives each button that exists in the layout the shared click
 * listener. Both a series tap and cancel finish this activity.
 */
package com.talbeza.android.sh_naruto.series;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.app.CustomActivity;

import java.util.ArrayList;
import java.util.List;

public class SeriesSelectActivity extends CustomActivity {

    /**
     * 作品を選択するボタンのリソースID
     */
    private static final List<Integer> seriesViewIds = new ArrayList<>();
    static{
        // Must list every id that onClick maps to a work id; an id missing here never gets the
        // listener.
        seriesViewIds.add(R.id.series_hana_nochi_hare);
        seriesViewIds.add(R.id.series_tora_to_okami);
        seriesViewIds.add(R.id.series_cat_street);
        seriesViewIds.add(R.id.series_matsuri_special);
        seriesViewIds.add(R.id.series_ibara_no_kanmuri);
        seriesViewIds.add(R.id.series_hana_yori_dango);
    }

    /**
     * 作品選択ボタンタップ時に呼ばれるリスナー
     */
    private final OnClickListener seriesClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Maps the tapped view id to its work id string resource; any other id leaves workId
            // null.
            int id = view.getId();
            String workId = null;
            if (id == R.id.series_hana_nochi_hare) {
                workId = getString(R.string.series_select_work_id_hana_nochi_hare);
            } else if (id == R.id.series_tora_to_okami) {
                workId = getString(R.string.series_select_work_id_tora_to_okami);
            } else if (id == R.id.series_cat_street) {
                workId = getString(R.string.series_select_work_id_cat_street);
            } else if (id == R.id.series_matsuri_special) {
                workId = getString(R.string.series_select_work_id_matsuri_special);
            } else if (id == R.id.series_ibara_no_kanmuri) {
                workId = getString(R.string.series_select_work_id_ibara_no_kanmuri);
            } else if (id == R.id.series_hana_yori_dango) {
                workId = getString(R.string.series_select_work_id_hana_yori_dango);
            }
            // An unmapped id does nothing, and the activity stays open.
            if (workId == null) {
                return;
            }
            Intent i = new Intent(SeriesSelectActivity.this, SeriesScreenActivity.class);
            i.putExtra("KEY_WORK_ID_TOKEN", workId);
            startActivity(i);
            // Finished after starting the series screen, so going back skips this selection
            // screen.
            SeriesSelectActivity.this.finish();
        }
    };

    /**
     * キャンセルボタンタップ時に呼ばれるリスナー
     */
    private final OnClickListener cancelClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            SeriesSelectActivity.this.finish();
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.series_select_activity);
		
		AnalyticsConfig.getAnalyticsAction().sendScreenView("series_select");
		
		// Ids with no view in this layout are skipped instead of failing.
		for (int id : seriesViewIds) {
		    View v = findViewById(id);
		    if (v == null) {
		        continue;
		    }
            v.setOnClickListener(seriesClickListener);
		}
		final View cancelButton = findViewById(R.id.cancel_button);
		// The cancel button is optional in the layout.
		if(null != cancelButton) cancelButton.setOnClickListener(cancelClickListener);

	}
	   
}
