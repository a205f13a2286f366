package com.talbeza.android.sh_naruto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * A horizontal scroll view holding one row of views; subclasses scroll it in a loop, going back to
 * the start scroll position once the end is reached.
 */
public class HorizontalLoopScrollView extends HorizontalScrollView {

    public HorizontalLoopScrollView(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
    }

    public HorizontalLoopScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
    }

    public HorizontalLoopScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
    }

    /** Replaces the scrolled row. */
    public void setChildViewGroup(ViewGroup group) {
        removeAllViews();
        addView(group);
        scrollTo(getStartScrollX(), 0);
    }

    public int getStartScrollX() {
        return 0;
    }

    /** True once the right edge of the row is in view. */
    public boolean isScrollEnd() {
        if (getChildCount() == 0) {
            return true;
        }
        return getScrollX() + getWidth() >= getChildAt(0).getWidth();
    }
}
