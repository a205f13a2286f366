/*
 * ScrollView that reports each scroll change and fires a bottom callback when its first child's
 * bottom edge is within scrollBottomMargin pixels of the viewport's bottom. Both callbacks run
 * only while a bottom listener is set and a child exists. The bottom callback fires again on every
 * further scroll change inside that zone, not once per arrival.
 */
package com.talbeza.android.sh_naruto.series;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * 下部に遷移した時にイベントを取得するためのListener追加
 */
public class CustomScrollView extends ScrollView {
    private ScrollToBottomListener scrollToBottomListener;
    private ScrollListener scrollListener;

    /**
     * Pixels from the bottom at which the bottom callback starts firing; with 0 it fires only once
     * the child's bottom is reached or passed.
     */
    private int scrollBottomMargin = 0;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollToBottomListener(ScrollToBottomListener listener) {
        scrollToBottomListener = listener;
    }

    public void setScrollListener(ScrollListener listener){scrollListener = listener;};

    public void setScrollBottomMargin(int margin){
        scrollBottomMargin = margin;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        View view = (View) getChildAt(0);

        // Returning here also skips scrollListener, so a scroll-only listener gets no calls until
        // a bottom listener is set.
        if (scrollToBottomListener == null) {
            return;
        }

        if (view == null) {
            return;
        }

        if(scrollListener != null){
            scrollListener.onScroll(t,oldt);
        }

        // The remaining scrollable distance below the viewport. For example, a child 2000 high in
        // an 800-high view at t = 1150 gives 2000 - (800 + 1150) = 50, which fires with a margin
        // of 100.
        int diff = (view.getHeight() - (getHeight() + t));

        if(diff <= scrollBottomMargin){
            scrollToBottomListener.onScrollToBottom();
        }

    }

    public interface ScrollToBottomListener {
        public void onScrollToBottom();
    }

    public interface ScrollListener {
        public void onScroll(int t, int oldt);
    }
}
