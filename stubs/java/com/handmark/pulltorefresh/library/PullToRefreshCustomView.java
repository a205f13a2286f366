// Stand-in for the app's PullToRefreshCustomView, a view built on Android-PullToRefresh (not served):
// a PullToRefreshBase over a LinearLayout that asks an OnScrollInfoListener where its content is
// scrolled, so that a pull only starts at the top. Members the app calls only.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class PullToRefreshCustomView extends PullToRefreshBase<LinearLayout> {

    /** Tells the view where the content inside it is scrolled. */
    public interface OnScrollInfoListener {
        /** The content's current vertical scroll position. */
        int getCurrentScrollPositionY();

        /** How far the content can scroll inside the given view. */
        int getScrollRange(View pullToRefreshView);
    }

    private OnScrollInfoListener onScrollInfoListener;

    public PullToRefreshCustomView(Context context) {
        super(context);
    }

    public PullToRefreshCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setOnScrollInfoListener(OnScrollInfoListener listener) {
        this.onScrollInfoListener = listener;
    }

    /** A pull may start only while the content is at its top. */
    protected boolean isReadyForPullStart() {
        return onScrollInfoListener == null || onScrollInfoListener.getCurrentScrollPositionY() <= 0;
    }
}
