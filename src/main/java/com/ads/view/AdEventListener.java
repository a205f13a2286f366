/*
 * Callbacks a NativeAdView sends to its host for readiness, playback, per-second progress, pause
 * and resume, skip, replay, finish, close, sound changes, ad events and errors.
 */
package com.ads.view;

/**
 * What a NativeAdView reports to its host.
 */
public interface AdEventListener {
    void onReady();

    void onPlaybackStarted();

    void onProgress(int remainingSeconds, int elapsedSeconds);

    void onPaused();

    void onResumed();

    void onSkipped();

    void onReplay();

    void onFinished(boolean completed);

    void onClosed(boolean finished);

    void onSoundChanged(boolean soundOn);

    void onAdEvent(NativeAdView.AdEvent event);

    void onError(NativeAdView.AdError error, String param);
}
