/*
 * A ScrollView whose touch scrolling can be switched off, and which reports scroll changes
 * together with the last recorded touch Y values. While disabled, onInterceptTouchEvent and
 * onTouchEvent return false without calling ScrollView, so the view neither takes gestures from
 * its children nor consumes them itself. Both handlers record coordinates before checking the
 * flag, and onScrollChanged passes scrollY and the stored values to the listener.
 */
package com.talbeza.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * スクロールの有効/無効を切り替えられるScrollViewです。
 * スクロール位置とタッチ位置をリスナに通知します。
 */
public class ControllableScrollView extends ScrollView {
    /** スクロールを通知するためのリスナ */
    private ScrollListener scrollListener;
    /**
     * Starts enabled and is changed only by setEnable and setDisable.
     */
    private boolean scrollEnabled = true;
    /**
     * 直前のタッチ時のY座標(縦方向の座標)を入れる。
     */
    private float lastTouchY;
    /**
     * 直前のインターセプト時のY座標(縦方向の座標)を入れる。
     */
    private float lastInterceptY;

    public ControllableScrollView(Context context) {
        this(context, null);
    }

    public ControllableScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public ControllableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Masking drops the pointer index bits so multi-touch actions compare correctly; DOWN and
        // MOVE both refresh lastInterceptY, while other actions leave it unchanged.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                // move時の座標を記録する
                lastInterceptY = ev.getY();
                break;
            case MotionEvent.ACTION_DOWN:
                // down時の座標も記録する
                lastInterceptY = ev.getY();
                break;
        }
        if (scrollEnabled) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldleft, int oldtop) {
        super.onScrollChanged(left, top, oldleft, oldtop);
        // スクロールをリスナに通知する
        if (scrollListener != null) {
            // Both callbacks fire on every scroll change. The float coordinates are cast to int,
            // which truncates, e.g. 123.7 becomes 123; a coordinate never recorded is still 0.
            scrollListener.onScrollYChanged(getScrollY());
            // 記録したタッチ位置を渡す
            scrollListener.onTouchScroll((int)lastTouchY, (int)lastInterceptY);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only MOVE updates lastTouchY, so a tap without movement leaves the previous value in
        // place.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                // move時の座標だけを記録する
                lastTouchY = ev.getY();
                break;
        }
        if (scrollEnabled) {
            return super.onTouchEvent(ev);
        } else {
            return false;
        }
    }

    /**
     * 画面を動かす機能が有効にします。
     */
    public void setEnable() {
        scrollEnabled = true;
    }

    /**
     * 画面を動かす機能が無効にします。
     */
    public void setDisable() {
        scrollEnabled = false;
    }

    /**
     * スクロールYイベントリスナ
     * @param listener 設定するリスナ
     */
    public void setScrollListener(ScrollListener listener) {
        // Passing null turns off notification, since onScrollChanged checks for it.
        scrollListener = listener;
    }

    /**
     * スクロールを通知するためのScrollListener<br>
     * (ScrollViewを継承したカスタムView内で呼び出される。)
     */
    public interface ScrollListener	{
        /**
         * スクロール位置が変わった場合に呼び出されるメソッド.
         * @param scrollY 新しいスクロール位置
         */
        public void onScrollYChanged(int scrollY);

        /**
         * スクロール位置が変わった場合に、記録したタッチ位置を渡すメソッド.
         */
        void onTouchScroll(int touchY, int interceptY);
    }

}
