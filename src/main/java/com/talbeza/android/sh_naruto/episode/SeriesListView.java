/*
 * ListView subclass that adds only the three standard constructors. The series list layout places
 * it under series_list_view, where SeriesListFragment casts to it, and it behaves as a plain
 * ListView.
 */
package com.talbeza.android.sh_naruto.episode;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class SeriesListView extends ListView {
    public SeriesListView(Context context) {
        super(context);
    }

    public SeriesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeriesListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
