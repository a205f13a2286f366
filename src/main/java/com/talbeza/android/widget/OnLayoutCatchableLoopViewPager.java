/*
 * Extends a looping view pager so that one registered listener is told after every layout pass,
 * once the pager has placed its pages.
 */
package com.talbeza.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.uphyca.android.loopviewpager.LoopViewPager;

/**
 * A LoopViewPager that tells a listener after each layout pass.
 */
public class OnLayoutCatchableLoopViewPager extends LoopViewPager {

    public interface OnLayoutListener {
        void onLayout(OnLayoutCatchableLoopViewPager pager);
    }

    private OnLayoutListener onLayoutListener;

    public OnLayoutCatchableLoopViewPager(Context context) {
        super(context);
    }

    public OnLayoutCatchableLoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLayoutListener(OnLayoutListener listener) {
        this.onLayoutListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The listener runs after super.onLayout, so page positions are already final when it
        // reads the pager. With no listener set, layout behaves as in the base class.
        if (onLayoutListener != null) {
            onLayoutListener.onLayout(this);
        }
    }
}
