/*
 * Extends WebView so that one registered listener is told each time the content's scroll offset
 * changes. The new and old offsets are not passed on, so the listener must read them from the view
 * itself.
 */
package com.talbeza.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that tells a listener when its content scrolls.
 */
public class ScrollChangeCatchableWebView extends WebView {

    public interface OnScrollChangedListener {
        void onScrollChanged();
    }

    private OnScrollChangedListener onScrollChangedListener;

    public ScrollChangeCatchableWebView(Context context) {
        super(context);
    }

    public ScrollChangeCatchableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollChangeCatchableWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.onScrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The base handler runs first, so getScrollX and getScrollY already hold the new offset
        // when the listener runs. A null listener turns the notices off.
        if (onScrollChangedListener != null) {
            onScrollChangedListener.onScrollChanged();
        }
    }
}
