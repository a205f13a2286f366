/*
 * Shows an ad page in a WebViewWithFooter whose inner web view is an AdvertisementWebView. The
 * outer view never consumes touches itself. Its client tracks whether a page is still loading: URL
 * changes during a load stay in the web view, and later ones go to the superclass handling.
 * AdvertisementWebView stops claiming touch events once its content is scrolled to the edge along
 * the configured axis, and it swallows long presses.
 */
package com.talbeza.android.sh_naruto.viewer.ibunko;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.talbeza.android.sh_naruto.WebViewWithFooter;

public class AdvertisementView extends WebViewWithFooter {
    /**
     * Starts true, so URL changes before the first onPageStarted also stay in the web view.
     */
    private boolean isLoading = true;

    public AdvertisementView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Installs the loading-aware client on the inherited webView.
        webView.setWebViewClient(new AdsExtendWebViewClient(context));
    }

    @Override
    public final WebView createWebView(View view) {
        AdvertisementWebView advertisementWebView = new AdvertisementWebView(context, null);
        // Fills the parent in both directions (MATCH_PARENT is -1).
        addView(advertisementWebView, new LinearLayout.LayoutParams(-1, -1));
        return advertisementWebView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves every touch on this outer view to its parent.
        return false;
    }

    class AdsExtendWebViewClient extends WebViewWithFooter.ExtendWebViewClient {
        public AdsExtendWebViewClient(Context context) {
            super(context);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            AdvertisementView.this.isLoading = true;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Cleared only after the superclass has handled the finished page.
            AdvertisementView.this.isLoading = false;
        }

        // 読み込み中のリダイレクトはWebView内で処理する
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (AdvertisementView.this.isLoading) {
                // Returning false lets the WebView load the URL itself.
                return false;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    public static class AdvertisementWebView extends WebView implements View.OnLongClickListener {
        /**
         * Static, so setScrollDirection changes the overscroll axis for every AdvertisementWebView
         * at once.
         */
        private static boolean horizontalScroll;
        private boolean isOverScrolled = false;
        private long overScrollEventTime = 0L;

        public AdvertisementWebView(Context context) {
            super(context);
            setOnLongClickListener(this);
        }

        public AdvertisementWebView(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
            setOnLongClickListener(this);
        }

        public AdvertisementWebView(Context context, AttributeSet attributeSet, int defStyle) {
            super(context, attributeSet, defStyle);
            setOnLongClickListener(this);
        }

        public static void setScrollDirection(boolean horizontal) {
            AdvertisementWebView.horizontalScroll = horizontal;
        }

        // 端までスクロールした後のタッチイベントは親へ渡す
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Events within 10 ms of the recorded overscroll time are not claimed. When the time
            // is 0, real event times are far larger, so this check passes.
            if (Math.abs(event.getEventTime() - overScrollEventTime) < 10L) {
                return false;
            }
            // Records the time of the first event after an overscroll.
            if (isOverScrolled && overScrollEventTime == 0L) {
                overScrollEventTime = event.getEventTime();
            }
            // A new press or a second finger starts fresh, so the view claims touches again.
            if (isOverScrolled && event.getAction() == MotionEvent.ACTION_DOWN) {
                isOverScrolled = false;
            }
            if (event.getPointerCount() >= 2) {
                isOverScrolled = false;
            }
            // The web view still processes every event; only the return value says whether it was
            // claimed.
            super.onTouchEvent(event);
            if (isOverScrolled) {
                return false;
            }
            overScrollEventTime = 0L;
            return true;
        }

        @Override
        protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
            // Reads as (horizontal and clampedX) or (vertical and clampedY); a clamp on the other
            // axis clears the flag.
            if (horizontalScroll && clampedX || !horizontalScroll && clampedY) {
                isOverScrolled = true;
                overScrollEventTime = 0L;
                return;
            }
            isOverScrolled = false;
        }

        // 長押しを無効にする
        @Override
        public boolean onLongClick(View view) {
            return true;
        }
    }
}
