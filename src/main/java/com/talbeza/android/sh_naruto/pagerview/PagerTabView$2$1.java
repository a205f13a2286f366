package com.talbeza.android.sh_naruto.pagerview;

/**
 * タブを指定量だけ横スクロールさせる処理
 */
class PagerTabView$2$1 implements Runnable {

    final PagerTabView$2 this$1;
    final int val$dx;

    PagerTabView$2$1(PagerTabView$2 outer, int dx) {
        this$1 = outer;
        val$dx = dx;
    }

    @Override
    public void run() {
        // Scrolls horizontally by val$dx pixels and leaves the vertical offset unchanged.
        this$1.this$0.scrollBy(val$dx, 0);
    }
}
