/*
 * GridView subclass for the volume grid that adds no behavior; its three constructors let it be
 * created in code or inflated from layout XML, with or without a default style.
 */
package com.talbeza.android.sh_naruto.series;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Series Volume 画面で使われる GridView
 */
class SeriesVolumeView extends GridView {
    public SeriesVolumeView(Context context) {
        super(context);
    }

    public SeriesVolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeriesVolumeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
