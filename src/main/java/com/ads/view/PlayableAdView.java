/*
 * A view of settings.width by settings.height, centred, holding an HTML web page, a countdown
 * label and a hidden close button, both in the top-right corner. A one-second ProgressTimer drives
 * everything. Each tick goes to the Listener, hides the countdown and shows close once the
 * countdown is done, and reports onAdClosed once. play loads the page and starts the timer.
 * pauseCountdown and startCountdown stop and restart the timer, and release stops it and destroys
 * the web view.
 */
package com.ads.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ads.util.AdHelper;

/**
 * A playable (HTML) ad: the page of extraConfig with a countdown. extraConfig.height is the
 * countdown in seconds, extraConfig.width the seconds after which the ad counts as closed, and
 * a disabled extraConfig shows the close button from the first tick.
 */
public class PlayableAdView extends FrameLayout {

    interface Listener {
        void onCountdownTick(int remainingSeconds, int elapsedSeconds);

        void onCloseClicked();

        void onAdShown();

        void onAdFailed();

        void onAdClosed();
    }

    Listener listener;
    final AdSlot adInfo;
    TextView countdownText;
    private TextView closeButton;
    private AdWebView webView;
    private ProgressTimer timer;
    /**
     * Keeps onAdClosed to a single call across all ticks.
     */
    private boolean adClosedReported;

    public PlayableAdView(Context context, AdSettings settings) {
        super(context);
        adInfo = settings.extraConfig;
        setLayoutParams(new FrameLayout.LayoutParams(settings.width, settings.height, Gravity.CENTER));

        webView = new AdWebView(context, settings, AdWebView.CardType.PLAYABLE, AdSettings.AdSource.HTML);
        webView.listener = new AdWebView.PageListener() {
            @Override
            public void onPageFinished(String link) {
                if (listener != null) {
                    listener.onAdShown();
                }
            }

            @Override
            public void onError(String link) {
                if (listener != null) {
                    listener.onAdFailed();
                }
            }

            @Override
            public void onUserNavigate(String link) {
            }
        };
        addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        int size = (int) AdHelper.dpToPx(context, 32);
        int margin = (int) AdHelper.dpToPx(context, 5);
        countdownText = new TextView(context);
        countdownText.setTextColor(Color.WHITE);
        countdownText.setBackgroundColor(Color.argb(160, 0, 0, 0));
        countdownText.setGravity(Gravity.CENTER);
        // The countdown and the close button share this 32 dp, 5 dp-margin top-right placement.
        // The close button gets a copy of the params, so the two overlap exactly.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT);
        params.setMargins(margin, margin, margin, margin);
        addView(countdownText, params);

        closeButton = new TextView(context);
        closeButton.setText("\u2715");
        closeButton.setTextColor(Color.WHITE);
        closeButton.setBackgroundColor(Color.argb(160, 0, 0, 0));
        closeButton.setGravity(Gravity.CENTER);
        // Stays hidden until showClose runs on a tick.
        closeButton.setVisibility(View.INVISIBLE);
        closeButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void onSafeClick() {
                if (listener != null) {
                    listener.onCloseClicked();
                }
            }
        });
        addView(closeButton, new FrameLayout.LayoutParams(params));

        timer = new ProgressTimer(1000);
        // Ticks go on until both the countdown and the close time are reached.
        timer.duration = Math.max(adInfo.height, adInfo.width) * 1000;
        // For example, height 5 and width 15 give 15000 ms. At 5 elapsed seconds the countdown is
        // replaced by the close button, and at 15 onAdClosed fires.
        timer.listener = new ProgressTimer.ProgressListener() {
            @Override
            public final void onProgress(final int remainingSeconds, final int elapsedSeconds) {
                // With no listener, nothing happens, not even the close check.
                if (listener != null) {
                    listener.onCountdownTick(remainingSeconds, elapsedSeconds);
                    final int height = adInfo.height;
                    if (countdownText != null) {
                        // adInfo.height is compared with elapsed seconds: at or below zero, or once
                        // reached, the countdown is hidden.
                        if (height <= 0 || elapsedSeconds >= height) {
                            countdownText.setVisibility(View.INVISIBLE);
                            // showClose hides the countdown again, so this branch repeats on every
                            // tick after the countdown has ended.
                            showClose();
                        }
                        else {
                            // Shows the seconds left, so a height of 5 with 2 elapsed shows 3.
                            updateCountdown(height, elapsedSeconds);
                        }
                    }
                    // onAdClosed fires once, on the first tick at which elapsed seconds reach adInfo.width.
                    if (!adClosedReported && adInfo.width <= elapsedSeconds) {
                        // Set before the callback, so a re-entrant tick during onAdClosed cannot
                        // report a second time.
                        adClosedReported = true;
                        listener.onAdClosed();
                    }
                    if (!adInfo.enabled) {
                        showClose();
                    }
                }
            }
        };
        // Fills the label with the full countdown before the first tick, for example 5 for a
        // height of 5.
        updateCountdown(adInfo.height, 0);
    }

    private void updateCountdown(int countdownSeconds, int elapsedSeconds) {
        // The tick branch calls this only while elapsed is below the countdown, so the shown value
        // stays positive there.
        countdownText.setText(String.valueOf(countdownSeconds - elapsedSeconds));
        countdownText.setVisibility(View.VISIBLE);
    }

    private void showClose() {
        countdownText.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.bringToFront();
    }

    /** Loads the page and starts the countdown. */
    public final void play() {
        // The countdown starts at once, not when the page reports finished.
        webView.loadContent();
        startCountdown();
    }

    public final void pauseCountdown() {
        if (timer != null) {
            // Stopping keeps the timer, so startCountdown can restart it. Only release nulls it.
            timer.stop();
        }
    }

    public final void startCountdown() {
        if (timer != null) {
            timer.start();
        }
    }

    public final void release() {
        // With the listener cleared first, any later tick does nothing because of the null check
        // in onProgress.
        listener = null;
        if (timer != null) {
            timer.release();
            timer = null;
        }
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        removeAllViews();
    }
}
