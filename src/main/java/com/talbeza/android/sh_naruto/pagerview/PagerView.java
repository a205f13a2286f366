/*
 * Abstract FrameLayout for a pager page's content that tracks whether its page is selected and
 * whether PagerFragment has finished setting it up, and stores the scroll listener for subclasses
 * to call.
 */
package com.talbeza.android.sh_naruto.pagerview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * ViewPager の画面に表示する View のクラスです。 PagerFragment の Fragment で使用されます。
 */
public abstract class PagerView extends FrameLayout {

    public interface PagerScrollListener{

        void onScrollStarted();

        void onScrollEnded();
    }

    public PagerScrollListener scrollListener = null;

    protected boolean pageSelected = false;

    /**
     * PagerFragment の onViewCreated() で true に設定されます。
     */
    boolean ready = false;

    public PagerView(Context context) {
        super(context);
    }

    public PagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void selectPage(int position) {
        // The position is ignored here; only the flag changes.
        pageSelected = true;
    }

    public void deselectPage() {
        pageSelected = false;
    }

    public void setPagerScrollListener(PagerScrollListener l) {
        this.scrollListener = l;
    }

    /**
     * True only when ready and not selected: before onViewCreated, or while the page is selected,
     * it returns false.
     */
    protected final boolean isScrollEnabled() {
        return !pageSelected && ready;
    }

}
