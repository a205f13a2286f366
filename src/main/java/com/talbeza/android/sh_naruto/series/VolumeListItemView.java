/*
 * Row view of the volume grid, inflated from XML, that looks up its title, second title, cover and
 * icon children once inflation finishes. The adapter reads these package-visible fields directly,
 * so they are null until onFinishInflate has run.
 */
package com.talbeza.android.sh_naruto.series;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.store.view.CoverImageView;

/**
 * Series volume grid 画面で使われる Item View
 */
public class VolumeListItemView extends RelativeLayout {
    TextView titleView;
    TextView secondTitleView;
    CoverImageView coverImage;
    ImageView freeIcon;

    public VolumeListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Lookups happen here, not in the constructor, because the children exist only after
        // inflation.
        titleView = (TextView)findViewById(R.id.volume_title);
        secondTitleView = (TextView)findViewById(R.id.volume_title2);
        coverImage = (CoverImageView)findViewById(R.id.volume_image);
        freeIcon = (ImageView) findViewById(R.id.volume_free_icon);
    }
}
