package com.ads.view;

class PlayableAdView$2 implements ProgressTimer.ProgressListener
{
    final AdPlayableView playable;
    
    PlayableAdView$2(final AdPlayableView playable) {
        this.playable = playable;
    }
    
    @Override
    public final void onProgress(final int remainingSeconds, final int elapsedSeconds) {
        // With no listener, nothing happens, not even the close check.
        if (this.playable.listener != null) {
            this.playable.listener.onCountdownTick(remainingSeconds, elapsedSeconds);
            final int height = this.playable.adInfo.height;
            if (this.playable.countdownText != null) {
                // adInfo.height is compared with elapsed seconds: at or below zero, or once
                // reached, the countdown is hidden (4 is View.INVISIBLE).
                if (height <= 0 || elapsedSeconds >= height) {
                    this.playable.countdownText.setVisibility(4);
                    AdPlayableView.access$9200(this.playable);
                }
                else {
                    AdPlayableView.access$9100(this.playable, height, elapsedSeconds);
                }
            }
            // onAdClosed fires on every tick once elapsed seconds reach adInfo.width.
            if (this.playable.adInfo.width <= elapsedSeconds) {
                this.playable.listener.onAdClosed();
            }
            if (!this.playable.adInfo.enabled) {
                AdPlayableView.access$9200(this.playable);
            }
        }
    }
}
