/*
 * Row view for the series list. Once inflated from layout, it exposes its title, image and
 * episode-count child views to package code and lets callers show or hide a selected label.
 */
package com.talbeza.android.sh_naruto.episode;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;

/**
 * 一覧の1列分に対応するViewの組
 *
 */
public class SeriesListItemView extends RelativeLayout {
    /**
     * These child references are null until onFinishInflate has run.
     */
    TextView titleView;
    ImageView imageView;
    TextView totalEpisodeView;
    private TextView selectedLabelView;

    public SeriesListItemView(Context context) {
        super(context);
    }

    public SeriesListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeriesListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The child lookups happen here because the children exist only after the XML has been
     * inflated into this view. Any other way of construction leaves all four references null.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(R.id.select_title);
        imageView = (ImageView) findViewById(R.id.select_image);
        totalEpisodeView = (TextView) findViewById(R.id.total_episode_num);
        selectedLabelView = (TextView) findViewById(R.id.selected_label);
    }

    /**
     * Takes a View visibility constant, such as View.VISIBLE or View.GONE, and applies it to the
     * label unchanged.
     */
    public void setSelectedLabelVisible(int visibility) {
        selectedLabelView.setVisibility(visibility);
    }
}
