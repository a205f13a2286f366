/*
 * Adds nothing to OnLayoutCatchableLoopViewPager: both constructors only pass their arguments on,
 * and the (Context, AttributeSet) one is the one XML inflation calls.
 */
package com.talbeza.android.sh_naruto.main;

import android.content.Context;
import android.util.AttributeSet;

import com.talbeza.android.widget.OnLayoutCatchableLoopViewPager;

/**
 * The pager of the main screen (main_pager in main_activity).
 */
public class MainActivityLoopViewPager extends OnLayoutCatchableLoopViewPager {

    public MainActivityLoopViewPager(Context context) {
        super(context);
    }

    public MainActivityLoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
