/*
 * ListView used on the episode selection screen. It adds no behaviour and only passes the three
 * standard constructors through, so it can be declared in layout XML.
 */
package com.talbeza.android.sh_naruto.episode;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 話選択画面に用いるための {@link android.widget.ListView}
 */
public class EpisodeListView extends ListView {

    public EpisodeListView(Context context) {
        super(context);
    }

    public EpisodeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EpisodeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
