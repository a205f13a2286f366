/*
 * Plain ListView subclass for the episode list; the fragment sets its adapter and sizes its height
 * to fit every row.
 */
package com.talbeza.android.sh_naruto.series;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class SeriesEpisodeView extends ListView {

	public SeriesEpisodeView(Context context) {
		super(context);
	}

	public SeriesEpisodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
