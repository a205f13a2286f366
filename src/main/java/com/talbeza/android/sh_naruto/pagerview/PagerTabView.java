package com.talbeza.android.sh_naruto.pagerview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * The row of page tabs above a pager; it scrolls sideways to keep the current tab in view.
 */
public class PagerTabView extends HorizontalScrollView {

    public PagerTabView(Context context) {
        super(context);
    }

    public PagerTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * タブを指定量だけ横スクロールさせる処理
     */
    public void scrollTabsBy(final int dx) {
        post(new Runnable() {
            @Override
            public void run() {
                // Scrolls horizontally by dx pixels and leaves the vertical offset unchanged.
                scrollBy(dx, 0);
            }
        });
    }
}
