// Stand-in for com.uphyca:android-loopviewpager (LoopViewPager), which is no longer served.
// Replaces the looping pager with a plain androidx ViewPager: pages do not wrap around.
package com.uphyca.android.loopviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class LoopViewPager extends ViewPager {

    public LoopViewPager(Context context) {
        super(context);
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
