/*
 * Reuses the series list screen for choosing a different series: onCreate looks up an analytics
 * query parameter, and onCreateView retitles the inherited layout, puts the app icon in the banner
 * and sizes it through TopUtils.
 */
package com.talbeza.android.sh_naruto.episode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.store.screen.StoreTopView;
import com.talbeza.android.sh_naruto.store.topscreen.TopUtils;

public class SeriesChangeFragment extends SeriesListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsConfig.getGaQueryParam("daily_episode_series_change");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Depends on the base layout containing series_list_title and series_list_banner; if
        // either were missing, the cast views would be null.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        TextView tv1 = (TextView) v.findViewById(R.id.series_list_title);
        ImageView iv1 = (ImageView) v.findViewById(R.id.series_list_banner);

        tv1.setText(this.getActivity().getText(R.string.series_select_title));
        iv1.setImageResource(R.drawable.icon);
        // The banner goes in the middle position, with the given 105 and 318 values passed as they
        // are.
        TopUtils.setLayoutForPosition(getActivity(), iv1, StoreTopView.enumViewPosition.middle, 105.0f, 318.0f);
        return v;
    }
}
