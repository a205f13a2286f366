/*
 * ListView that, when wrapContentEnabled is set, turns AT_MOST width and height specs into exact
 * specs at its current size before measuring.
 */
package com.talbeza.android.sh_naruto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class TempCustomListView extends ListView {
	/** AT_MOSTの場合に現在のサイズで固定して測定するかどうか */
    public boolean wrapContentEnabled;

    public TempCustomListView(Context context) {
        super(context);
    }

    public TempCustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (wrapContentEnabled) {
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                // AT_MOST is replaced by EXACTLY at the current width and height, for example
                // a width of 480 giving exactly 480.
                widthMeasureSpec = MeasureSpec.EXACTLY | getWidth();
            }
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                // Height is handled the same way; before the first layout getHeight() is 0, which
                // gives a height of exactly 0.
                heightMeasureSpec = MeasureSpec.EXACTLY | getHeight();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
