/*
 * First-selection variant of the series list. It reuses the parent's loading, list and navigation,
 * then retitles the header, sets the app icon as banner, hides the back button and lays out the
 * banner.
 */
package com.talbeza.android.sh_naruto.episode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.store.screen.StoreTopView;
import com.talbeza.android.sh_naruto.store.topscreen.TopUtils;

/**
 * お話一覧画面のFragment。
 * 戻るボタンは表示しない。
 *
 */
public class SeriesSelectFragment extends SeriesListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The returned query parameter is not stored anywhere in this class.
        AnalyticsConfig.getGaQueryParam("daily_episode_series_first_select");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent inflates series_list and wires the list and back button first, so the lookups
        // below find views it has already set up.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        TextView titleView = (TextView) view.findViewById(R.id.series_list_title);
        ImageView bannerView = (ImageView) view.findViewById(R.id.series_list_banner);
        ImageButton backBtn = (ImageButton) view.findViewById(R.id.back_btn);

        titleView.setText(getActivity().getText(R.string.series_select_title));
        bannerView.setImageResource(R.drawable.icon);

        // The parent's click listener stays attached, but a view set to GONE takes no taps and no
        // space.
        backBtn.setVisibility(View.GONE);

        // The middle position and the values 105 and 318 are passed through unchanged; TopUtils
        // decides how they size and place the banner.
        TopUtils.setLayoutForPosition(getActivity(), bannerView, StoreTopView.enumViewPosition.middle, 105f, 318f);

        return view;
    }
}
