package com.ads.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import com.ads.util.AdHelper;
import com.ads.util.ViewHelper;
import com.ads.view.AdSettings.AdFormat;

/**
 * A frame that stacks the ad layers: the video or HTML player, the end card, the clickable card,
 * and the privacy, close, clickable and sound controls. PlayState tracks playback. The boolean
 * flags record which one-shot controls have appeared and which overlays are open, and most entry
 * points return early while an overlay is open.
 */
public class NativeAdView extends FrameLayout {

    private WindowManager windowManager;
    public AdSettings adConfig;
    public VideoAdView videoView;
    public PlayableAdView htmlView;
    public CardView endCard;
    public CardView clickableCard;
    private CardView privacyCard;
    public FrameLayout background;
    private PlayState state = PlayState.NONE;
    private AdEventListener adListener;
    private ToggleImageView soundButton;
    private CloseButton privacyButton;
    private CloseButton2 closeButton;
    public CornerLabel clickableIcon;
    private Context context;
    private Handler handler;
    private boolean playable;
    private boolean privacyShown;
    private boolean movieShown;
    private boolean clickableOpened;
    private boolean overlayShown;
    private boolean clickableShown;
    private boolean visibleOnScreen = true;
    private boolean soundOn = false;
    private int privacyWidth;
    private int privacyHeight;
    private int closeWidth;
    private int closeHeight;

    public NativeAdView(Context context, AdSettings settings) {
        super(context);
        this.context = context;
        this.adConfig = settings;
        LayoutParams param = new FrameLayout.LayoutParams(settings.width, settings.height, Gravity.CENTER);
        setLayoutParams(param);
        // The visibility-polling handler exists only for native video ads. startProgressCheck and
        // stopProgressCheck use the same condition, so other formats never touch the null handler.
        if (isNativeAd() && !isHtmlAd()) {
            handler = ViewHelper.createHandler("example_native_ad_view");
        }
        // Flex native ads get a transparent root with a half-transparent black layer added first,
        // so it sits beneath every later child. Other formats paint the whole frame black.
        if (AdFormat.NATIVE_AD_FLEX == settings.format) {
            setBackgroundColor(Color.TRANSPARENT);
            background = new FrameLayout(this.context);
            background.setBackgroundColor(Color.BLACK);
            background.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
            background.setAlpha(0.5f);
            addView(background);
        } else {
            setBackgroundColor(Color.BLACK);
        }

        // The video player is built only when the video plays before the end card and the creative
        // is not HTML. Every later block with the same guard relies on videoView existing.
        if (!settings.endCardFirst && !isHtmlAd()) {
            videoView = new VideoAdView(this.context, settings);
            videoView.listener = new VideoAdView.VideoListener() {
                @Override
                public void onPrepared() {
                    if (adListener != null) {
                        adListener.onReady();
                    }
                    playable = true;
                }

                @Override
                public void onSeekComplete() {
                    if (isNativeAd() && !visibleOnScreen) {
                        return;
                    }
                    startPlayback();
                }

                @Override
                public void onCompletion() {
                    if (PlayState.FINISH == state) {
                        return;
                    }
                    if (PlayState.PLAYBACK == state) {
                        stopProgressCheck();
                        state = PlayState.FINISH;
                        if (adListener != null) {
                            adListener.onFinished(true);
                        }
                        onPlaybackFinished();
                    }
                }

                @Override
                public void onError() {
                    reportError(AdError.MOVIE_PLAYER_ERROR, null);
                }

                @Override
                public void onProgress(int duration, int elapsed) {
                    showMovieAfter(elapsed);
                    showPrivacyAfter(elapsed);
                    showClickableAfter(elapsed);
                    if (adListener != null) {
                        adListener.onProgress(duration, elapsed);
                    }
                }
            };

            videoView.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void onSafeClick() {
                    if (videoView.isPlaying()) {
                        notifyAdEvent(AdEvent.MOVIE_DISPLAY);
                        if (adConfig.clickableConfig != null) {
                            OverlayConfig config = adConfig.clickableConfig;
                            boolean fullScreen = OverlayConfig.ScreenCorner.FULL_SCREEN == config.corner;
                            if (fullScreen) {
                                if (clickableShown) {
                                    notifyAdEvent(AdEvent.CLICKABLE_EVENT);
                                    if (clickableCard != null) {
                                        if (!clickableOpened) {
                                            clickableOpened = true;
                                            pausePlayback(true);
                                            videoView.setVisibility(View.INVISIBLE);
                                            clickableCard.setVisibility(View.VISIBLE);
                                            clickableCard.bringToFront();
                                            clickableCard.show();
                                            clickableCard.load();
                                        }
                                    } else {
                                        OverlayConfig overlay = adConfig.clickableConfig;
                                        openLink(AdWebView.CardType.CLICKABLE_CARD,
                                                AdUtils.convertScheme(overlay.url));
                                    }
                                }
                            }
                        }
                    }
                }
            });
            addView(videoView);
        }

        if (isHtmlAd()) {
            // HTML creatives have no prepare step, so they are playable at once.
            playable = true;
            htmlView = new PlayableAdView(this.context, settings);
            htmlView.listener = new PlayableAdView.Listener() {
                @Override
                public void onCountdownTick(int duration, int elapsed) {
                    if (adListener != null) {
                        adListener.onProgress(duration, elapsed);
                    }
                }

                @Override
                public void onCloseClicked() {
                    onPlaybackFinished();
                }

                @Override
                public void onAdShown() {
                    if (PlayState.PLAYBACK == state) {
                        return;
                    }
                    if (adListener != null) {
                        state = PlayState.PLAYBACK;
                        adListener.onPlaybackStarted();
                    }
                }

                @Override
                public void onAdFailed() {
                    if (adListener != null) {
                        adListener.onAdEvent(AdEvent.PLAYABLE);
                    }
                }

                @Override
                public void onAdClosed() {
                    if (PlayState.FINISH == state) {
                        return;
                    }
                    if (adListener != null) {
                        state = PlayState.FINISH;
                        adListener.onFinished(true);
                    }
                }
            };
            addView(htmlView);
        }

        // HTML native ads never get an end card. Every other ad gets one only when a video URL is
        // present.
        if (!(isHtmlAd() && AdFormat.NATIVE_AD == settings.format)) {
            if (AdHelper.isNotEmpty(settings.videoUrl)) {
                endCard = new CardView(this.context, settings, AdWebView.CardType.END_CARD);
                endCard.setVisibility(View.INVISIBLE);
                // postShow means the end card follows the video. The second flag is true for every
                // format except NATIVE_AD.
                boolean postShow = !settings.endCardFirst && !isHtmlAd();
                boolean native_ad = AdFormat.NATIVE_AD != settings.format;
                endCard.configure(postShow, native_ad);
                endCard.listener = new CardView.CardListener() {
                    @Override
                    public void onClose() {
                        close();
                    }

                    @Override
                    public void onReplay() {
                        replay();
                    }

                    @Override
                    public void onPageLoaded(String url) {
                        // A page counts as loaded only when a URL came back and the card reports
                        // ready. Anything else is reported as the plain END_CARD event.
                        if (url != null && endCard.ready) {
                            notifyAdEvent(AdEvent.END_CARD_LOAD);
                        } else {
                            notifyAdEvent(AdEvent.END_CARD);
                        }
                    }

                    @Override
                    public void onPageError(String url, boolean critical) {
                        if (adListener != null) {
                            if (!critical) {
                                boolean online = AdHelper.isNetworkAvailable(NativeAdView.this.context);
                                if (online) {
                                    adListener.onError(AdError.END_CARD_LOAD_ERROR, url);
                                } else {
                                    adListener.onError(AdError.END_CARD_INVALID_URL, url);
                                }
                            }
                        }
                    }
                };
                addView(endCard);
            }
        }

        BitmapEntry privacyConfig = settings.privacyConfig;
        // The privacy card and its button exist only when the privacy entry has both a key and a
        // bitmap.
        if (privacyConfig != null && AdHelper.isNotEmpty(privacyConfig.key) && privacyConfig.bitmap != null) {
            privacyCard = new CardView(this.context, settings, AdWebView.CardType.PRIVACY_CARD);
            privacyCard.configure(false, true);
            privacyCard.listener = new CardView.CardListener() {
                @Override
                public void onReplay() {
                    //not in use
                }

                @Override
                public void onClose() {
                    hidePrivacyCard();
                }

                @Override
                public void onPageLoaded(String url) {
                    if (url != null && privacyCard.ready) {
                        notifyAdEvent(AdEvent.PRIVACY_CARD_LOAD);
                    } else {
                        notifyAdEvent(AdEvent.PRIVACY_CARD);
                    }
                }

                @Override
                public void onPageError(String url, boolean critical) {
                    if (adListener != null) {
                        if (!critical) {
                            boolean online = AdHelper.isNetworkAvailable(NativeAdView.this.context);
                            if (online) {
                                adListener.onError(AdError.PRIVACY_CARD_LOAD_ERROR, url);
                            } else {
                                adListener.onError(AdError.PRIVACY_CARD_INVALID_URL, url);
                            }
                        }
                    }
                }
            };
            privacyCard.setVisibility(View.GONE);

            privacyButton = new CloseButton(this.context, settings);
            privacyButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void onSafeClick() {
                    // overlayShown blocks a second open. It also makes onShown, onHidden and
                    // onWindowVisible ignore the view until hidePrivacyCard clears it.
                    if (!overlayShown) {
                        overlayShown = true;
                        pausePlayback(true);
                        privacyCard.show();
                        privacyCard.load();

                        // the privacy card is shown in its own window on top of the ad
                        if (windowManager == null) {
                            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                                    WindowManager.LayoutParams.MATCH_PARENT,
                                    WindowManager.LayoutParams.MATCH_PARENT,
                                    0,
                                    0,
                                    WindowManager.LayoutParams.TYPE_APPLICATION,
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                    PixelFormat.TRANSLUCENT);
                            windowManager.addView(privacyCard, params);
                        }
                        privacyCard.setVisibility(View.VISIBLE);
                        AdUtils.hideSystemUi(privacyCard);
                    }
                }
            });
            privacyButton.setVisibility(View.INVISIBLE);
            addView(privacyButton);
            // Shows the button at once when the threshold in hits is zero or less.
            showPrivacyAfter(0);
        }

        if (!settings.endCardFirst && !isHtmlAd()) {
            // The privacy button's size is passed on so the close button and clickable label are
            // placed around it. The size stays zero when there is no privacy button.
            if (privacyButton != null) {
                privacyWidth = privacyButton.width;
                privacyHeight = privacyButton.height;
            }
            MediaConfig config = settings.closeConfig;
            boolean validMovieConfig = config != null && config.isValid();
            if (validMovieConfig) {
                closeButton = new CloseButton2(this.context, settings, privacyWidth, privacyHeight);
                closeButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    protected void onSafeClick() {
                        // Sets SKIP so a later onCompletion is ignored. Looping while online goes
                        // to the end card, or closes when there is none. Any other case closes the
                        // view.
                        if (videoView != null) {
                            videoView.pause();
                        }
                        if (adListener != null) {
                            adListener.onSkipped();
                        }
                        state = PlayState.SKIP;
                        boolean loop = adConfig.closeConfig.loop;
                        boolean running = AdHelper.isNetworkAvailable(context);
                        if (loop && running) {
                            onPlaybackFinished();
                        } else {
                            close();
                        }
                    }
                });
                closeButton.setVisibility(View.INVISIBLE);
                addView(closeButton);
            }
            // Shows the close button immediately when its offset is zero or less.
            showMovieAfter(0);
        }

        if (!settings.endCardFirst && !isHtmlAd()) {
            OverlayConfig overlay = settings.clickableConfig;
            // Only http, https and the sugar schemes qualify. The in-app card is built only for
            // plain http and https. A sugar link is converted and opened outside the app on tap.
            if (overlay != null && overlay.isValid() && AdHelper.isNotEmpty(overlay.url)
                    && AdUtils.isWebLink(overlay.url)) {
                String url = overlay.url;
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    clickableCard = new CardView(this.context, settings, AdWebView.CardType.CLICKABLE_CARD);
                    clickableCard.setVisibility(View.INVISIBLE);
                    clickableCard.configure(false, true);
                    clickableCard.listener = new CardView.CardListener() {
                        @Override
                        public void onReplay() {
                            //not in use
                        }

                        @Override
                        public void onClose() {
                            clickableOpened = false;
                            resumePlayback(true);
                            videoView.setVisibility(View.VISIBLE);
                            clickableCard.setVisibility(View.INVISIBLE);
                            clickableCard.hide();
                        }

                        @Override
                        public void onPageLoaded(String url) {
                            if (url != null && clickableCard.ready) {
                                notifyAdEvent(AdEvent.CLICKABLE_CARD_LOAD);
                            } else {
                                notifyAdEvent(AdEvent.CLICKABLE_CARD);
                            }
                        }

                        @Override
                        public void onPageError(String url, boolean critical) {
                            if (adListener != null) {
                                if (!critical) {
                                    boolean online = AdHelper.isNetworkAvailable(NativeAdView.this.context);
                                    if (online) {
                                        adListener.onError(AdError.CLICKABLE_CARD_LOAD_ERROR, url);
                                    } else {
                                        adListener.onError(AdError.CLICKABLE_CARD_INVALID_URL, url);
                                    }
                                }
                            }
                        }
                    };
                    addView(clickableCard);
                }

                // Corner placements get a tappable label positioned from the privacy and close
                // sizes. A full-screen clickable reacts to taps on the video itself.
                boolean fullScreen = OverlayConfig.ScreenCorner.FULL_SCREEN == overlay.corner;
                if (!fullScreen) {
                    if (closeButton != null) {
                        closeWidth = closeButton.width;
                        closeHeight = closeButton.height;
                    }
                    clickableIcon = new CornerLabel(context, settings, privacyWidth, privacyHeight, closeWidth,
                            closeHeight);
                    clickableIcon.setOnClickListener(new DebouncedClickListener() {
                        @Override
                        protected void onSafeClick() {
                            if (clickableShown) {
                                notifyAdEvent(AdEvent.CLICKABLE_EVENT);
                                if (clickableCard != null) {
                                    if (!clickableOpened) {
                                        clickableOpened = true;
                                        pausePlayback(true);
                                        videoView.setVisibility(INVISIBLE);
                                        clickableCard.setVisibility(VISIBLE);
                                        clickableCard.bringToFront();
                                        clickableCard.show();
                                        clickableCard.load();
                                    }
                                } else {
                                    openLink(AdWebView.CardType.CLICKABLE_CARD,
                                            AdUtils.convertScheme(adConfig.clickableConfig.url));
                                }
                            }
                        }
                    });
                    clickableIcon.setVisibility(View.INVISIBLE);
                    addView(clickableIcon);
                }
                // Marks the clickable as shown right away when its offset is zero or less.
                showClickableAfter(0);
            }
        }

        if (!settings.endCardFirst && !isHtmlAd()) {
            if (settings.showSoundButton) {
                soundButton = new ToggleImageView(this.context);
                // When the close button or clickable label sits at the top left, the sound button
                // is pushed down by that height or padding.
                int margin = 0;
                if (closeButton != null) {
                    if (settings.closeConfig != null) {
                        MediaConfig conf = settings.closeConfig;
                        if (conf.corner.equals(MediaConfig.CornerAnchor.LEFT_TOP)) {
                            margin += closeButton.height;
                        }
                    }
                }
                if (clickableIcon != null) {
                    if (settings.clickableConfig != null) {
                        OverlayConfig overlay = settings.clickableConfig;
                        if (overlay.corner.equals(OverlayConfig.ScreenCorner.LEFT_TOP)) {
                            margin += clickableIcon.padding;
                        }
                    }
                }
                setSountButtonMargin(margin);

                // When audio starts off, the player, listener and button are synced to muted
                // before the first tap.
                if (videoView != null) {
                    if (!videoView.audioOn) {
                        videoView.setAudioEnabled(videoView.audioOn);
                        if (adListener != null) {
                            adListener.onSoundChanged(videoView.audioOn);
                        }
                        soundButton.setToggled(videoView.audioOn);
                    }
                }
                soundButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    protected void onSafeClick() {
                        // selected means sound on. Each tap flips it and pushes the new value to
                        // the player and the listener.
                        if (videoView != null) {
                            videoView.setAudioEnabled(!soundButton.selected);
                        }
                        if (adListener != null) {
                            adListener.onSoundChanged(!soundButton.selected);
                        }
                        soundButton.setToggled(!soundButton.selected);
                    }
                });
                addView(soundButton);
            }
        }
    }

    /**
     * Runs when the window becomes visible, and does nothing while an overlay is open. After a
     * finish it shows the end card again. After a pause it clears started and resumes. Otherwise
     * it starts. An end-card-first ad reports started and then finished(false) with no video.
     */
    public void onWindowVisible() {
        if (clickableOpened || overlayShown) {
            return;
        }
        if (PlayState.FINISH == state) {
            if (endCard != null) {
                showEndCard();
            }
        } else if (PlayState.PAUSE == state) {
            if (videoView != null) {
                // resumePlayback acts only while started is false.
                videoView.started = false;
            }
            onShown();
        } else {
            if (adConfig.endCardFirst) {
                if (endCard != null) {
                    state = PlayState.FINISH;
                    endCard.load();
                    showEndCard();
                    if (adListener != null) {
                        adListener.onPlaybackStarted();
                        adListener.onFinished(false);
                    }
                }
            } else {
                state = PlayState.PLAY;
                startPlayback();
            }
        }
    }

    /**
     * Restarts the video from the end card. It hides the timed controls and clears their flags so
     * they reappear at their offsets. The seek happens only when the player exists and is idle,
     * and the resulting onSeekComplete starts playback.
     */
    public void replay() {
        if (videoView != null) {
            state = PlayState.PLAY;

            if (closeButton != null) {
                movieShown = false;
                closeButton.setVisibility(View.INVISIBLE);
            }

            if (privacyButton != null) {
                privacyShown = false;
                privacyButton.setVisibility(View.INVISIBLE);
            }
            if (adListener != null) {
                adListener.onReplay();
            }
            if (clickableIcon != null) {
                clickableIcon.setVisibility(View.INVISIBLE);
            }
            if (endCard != null) {
                endCard.setVisibility(View.INVISIBLE);
            }
            VideoAdView video = videoView;
            video.setVisibility(VISIBLE);
            // rewind to the start if the player is not running
            if (video.player != null && !video.player.isPlaying()) {
                if (video.timer != null) {
                    video.timer.elapsed = 0;
                }
                video.seekTo(0);
            }
            videoView.setVisibility(VISIBLE);
            // The label stays hidden until showClickableAfter sees its offset again.
            clickableShown = false;
        }
    }

    /**
     * Resumes after the host shows the view again. It does nothing while an overlay is open or
     * while a native ad is off screen.
     */
    public void onShown() {
        if (clickableOpened || overlayShown || isNativeAd() && !visibleOnScreen) {
            return;
        }
        if (endCard != null) {
            if (PlayState.FINISH == state) {
                endCard.show();
            }
        }
        if (playable) {
            resumePlayback(true);
        }
    }

    /**
     * Returns true only when playback was running and the player reported a pause.
     */
    public boolean onHidden() {
        if (clickableOpened || overlayShown) {
            return false;
        }
        if (endCard != null) {
            if (PlayState.FINISH == state) {
                endCard.hide();
            }
        }
        if (playable) {
            return pausePlayback(true);
        }
        return false;
    }

    public void setAdViewListener(AdEventListener listener) {
        adListener = listener;
    }

    public int getCurrentPosition() {
        if (videoView != null) {
            VideoAdView video = videoView;
            if (video.timer != null) {
                return video.timer.getElapsed();
            }
        }
        return 0;
    }

    public void setStartPlayPosition(int pos) {
        if (videoView != null) {
            videoView.resumePosition = pos;
        }
    }

    private void startPlayback() {
        // This returns early only when both conditions hold. From PAUSE the video resumes instead
        // of restarting. From NONE nothing starts.
        if (!playable && PlayState.FINISH == state) {
            return;
        }
        if (endCard != null) {
            endCard.setVisibility(View.INVISIBLE);
            endCard.load();
        }
        if (videoView != null) {
            videoView.reapplyVideoSize();
        }
        if (PlayState.PAUSE == state) {
            onShown();
            return;
        }
        if (PlayState.NONE != state) {
            startProgressCheck();
            // The player starts only when at least half the view is on screen, or for HTML.
            // Otherwise the state is kept and the poll retries.
            if (AdUtils.isViewVisible(this) || isHtmlAd()) {
                // onPlaybackStarted fires only from PLAY, so restarts from other states do not
                // repeat it.
                if (PlayState.PLAY == state) {
                    if (adListener != null) {
                        adListener.onPlaybackStarted();
                    }
                }
                if (videoView != null) {
                    videoView.play();
                }
                if (htmlView != null) {
                    htmlView.play();
                }
                state = PlayState.PLAYBACK;
                // Tells the visibility poll whether to start playback or resume it.
                playStarted = true;
            }
        }
    }

    /**
     * Returns false unless the state was PLAYBACK. The poll passes false so it keeps its own
     * schedule.
     */
    private boolean pausePlayback(boolean runLast) {
        if (PlayState.PLAYBACK != state) {
            return false;
        }
        state = PlayState.PAUSE;
        if (adListener != null) {
            adListener.onPaused();
        }
        if (runLast) {
            stopProgressCheck();
        }
        if (videoView != null) {
            return videoView.pause();
        } else if (htmlView != null) {
            htmlView.pauseCountdown();
            return true;
        }
        return false;
    }

    private boolean playStarted;

    /**
     * Acts only from PAUSE and, for video, only while started is false. RESUME is a passing state
     * that becomes PLAYBACK once a player restarts. The poll passes false so its schedule is
     * untouched.
     */
    private void resumePlayback(boolean runLast) {
        if (PlayState.PAUSE == state && (videoView == null || !videoView.started)) {
            state = PlayState.RESUME;
            if (adListener != null) {
                adListener.onResumed();
            }
            if (videoView != null) {
                videoView.playOrOpen();
                state = PlayState.PLAYBACK;
            }
            if (htmlView != null) {
                htmlView.startCountdown();
                state = PlayState.PLAYBACK;
            }
            if (runLast) {
                startProgressCheck();
            }
        }
    }

    /**
     * Reports whether playback had finished, then detaches the view. The view must still have a
     * parent.
     */
    private void close() {
        if (adListener != null) {
            adListener.onClosed(PlayState.FINISH == state);
        }
        state = PlayState.CLOSE;
        ViewGroup parent = (ViewGroup) getParent();
        parent.removeView(this);
    }

    /**
     * Every reported error also stops the visibility poll.
     */
    private void reportError(AdError error, String param) {
        if (adListener != null) {
            adListener.onError(error, param);
        }
        stopProgressCheck();
    }

    /**
     * The close button appears once its offset is reached and stays until replay clears
     * movieShown. With offset 5, it appears on the first tick where elapsed is 5 or more.
     */
    private void showMovieAfter(int elapsed) {
        MediaConfig config = adConfig.closeConfig;
        boolean validMovieConfig = config != null && config.isValid();
        if (!movieShown && validMovieConfig) {
            if (config.offset <= elapsed) {
                if (closeButton != null) {
                    closeButton.setVisibility(View.VISIBLE);
                }
                movieShown = true;
            }
        }
    }

    /**
     * Hides the video and raises the end card above all other children.
     */
    private void showEndCard() {
        if (videoView != null) {
            videoView.setVisibility(View.INVISIBLE);
        }
        endCard.setVisibility(View.VISIBLE);
        endCard.bringToFront();
        endCard.show();
    }

    /**
     * Without an end card, the end of the video closes the ad.
     */
    private void onPlaybackFinished() {
        if (endCard != null) {
            showEndCard();
        } else {
            close();
        }
    }

    /**
     * This is one-shot; clickableShown is cleared only by replay.
     */
    private void showClickableAfter(int elapsed) {
        OverlayConfig config = adConfig.clickableConfig;
        boolean validOverlayConfig = config != null && config.isValid();
        if (!clickableShown && validOverlayConfig) {
            if (config.offset <= elapsed) {
                if (clickableIcon != null) {
                    clickableIcon.setVisibility(View.VISIBLE);
                }
                clickableShown = true;
            }
        }
    }

    /**
     * This is one-shot, gated on hits instead of an offset. privacyShown is cleared only by
     * replay.
     */
    private void showPrivacyAfter(int elapsed) {
        BitmapEntry config = adConfig.privacyConfig;
        if (!privacyShown && config != null) {
            if (config.hits <= elapsed) {
                if (privacyButton != null) {
                    privacyButton.setVisibility(View.VISIBLE);
                }
                privacyShown = true;
            }
        }
    }

    private void hidePrivacyCard() {
        overlayShown = false;
        resumePlayback(true);
        privacyCard.hide();
        privacyCard.setVisibility(GONE);
    }


    private void notifyAdEvent(AdEvent event) {
        if (adListener != null) {
            adListener.onAdEvent(event);
        }
    }

    public enum AdError {
        NETWORK_ERROR,
        MOVIE_PLAYER_ERROR,
        END_CARD_INVALID_URL,
        END_CARD_LOAD_ERROR,
        CLICKABLE_CARD_INVALID_URL,
        CLICKABLE_CARD_LOAD_ERROR,
        PRIVACY_CARD_INVALID_URL,
        PRIVACY_CARD_LOAD_ERROR,
        PLAY_STORE_LOAD_ERROR,
        UNEXPECTED_ERROR
    }

    public enum AdEvent {
        MOVIE_DISPLAY,
        CLICKABLE_EVENT,
        CLICKABLE_CARD,
        CLICKABLE_CARD_LOAD,
        END_CARD,
        END_CARD_LOAD,
        PRIVACY_EVENT,
        PRIVACY_CARD,
        PRIVACY_CARD_LOAD,
        PLAYABLE
    }

    private synchronized void openLink(AdWebView.CardType card, String url) {
        try {
            AdUtils.openUrl(context, url);
        } catch (Exception e) {
            AdError error;
            boolean appUrl = AdHelper.isNotEmpty(url) && url.startsWith("market://");
            if (appUrl) {
                error = AdError.PLAY_STORE_LOAD_ERROR;
            } else if (AdWebView.CardType.END_CARD == card) {
                error = AdError.END_CARD_LOAD_ERROR;
            } else {
                error = AdError.CLICKABLE_CARD_LOAD_ERROR;
            }
            reportError(error, url);
        }
    }

    private boolean isNativeAd() {
        return AdFormat.NATIVE_AD == adConfig.format;
    }

    /**
     * Removes any pending run before posting, so only one poll is ever queued.
     */
    private void startProgressCheck() {
        if (isNativeAd() && !isHtmlAd()) {
            stopProgressCheck();
            ViewHelper.postDelayed(this.handler, progressRunnable, 1000L);
        }
    }

    private void stopProgressCheck() {
        if (isNativeAd() && !isHtmlAd()) {
            ViewHelper.removeCallbacks(this.handler, progressRunnable);
        }
    }

    // Every second, pauses or resumes the native video depending on whether the view is visible on screen.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // The poll needs an Activity to reach the UI thread. It stops rescheduling once the
            // context is not one, the view is detached, or the video is released.
            if (context == null || !(context instanceof Activity)) {
                return;
            }
            if (getParent() == null || videoView == null) {
                return;
            }
            final Activity activity = (Activity) context;
            boolean visible = AdUtils.isViewVisible(NativeAdView.this);
            if (visible) {
                ViewHelper.runOnActivity(activity, new Runnable() {
                    @Override
                    public void run() {
                        // Acts only when the player is idle and does not report started.
                        if (videoView != null && !videoView.isPlaying() && !videoView.started) {
                            if (!playStarted) {
                                startPlayback();
                            } else {
                                resumePlayback(false);
                            }
                            visibleOnScreen = true;
                        }
                    }
                });
            } else {
                ViewHelper.runOnActivity(activity, new Runnable() {
                    @Override
                    public void run() {
                        if (videoView != null && videoView.isPlaying() && !videoView.started) {
                            pausePlayback(false);
                            visibleOnScreen = false;
                        }
                    }
                });
            }
            // The poll reschedules itself every second; only stopProgressCheck or an early return
            // breaks the chain.
            ViewHelper.postDelayed(handler, progressRunnable, 1000L);
        }
    };

    private boolean isHtmlAd() {
        return AdSettings.MediaType.HTML == adConfig.mediaType;
    }

    /**
     * Stops the poll first so no callback touches freed views. State, listener, config and context
     * are nulled, so the view must not be used afterwards.
     */
    public void release() {
        stopProgressCheck();

        if (videoView != null) {
            videoView.release();
            videoView = null;
        }

        if (htmlView != null) {
            htmlView.release();
            htmlView = null;
        }

        if (endCard != null) {
            endCard.release();
            endCard = null;
        }

        if (clickableCard != null) {
            clickableCard.release();
            clickableCard = null;
        }

        if (privacyCard != null) {
            // The window is removed before the card is released.
            if (windowManager != null) {
                windowManager.removeViewImmediate(privacyCard);
            }
            overlayShown = false;
            privacyCard.hide();
            privacyCard.setVisibility(GONE);
            privacyCard.release();
            privacyCard = null;
        }

        if (privacyButton != null) {
            CloseButton button = privacyButton;
            button.setImageBitmap(null);
            button.ad = null;
            privacyButton = null;
        }
        if (closeButton != null) {
            CloseButton2 button = closeButton;
            button.setImageBitmap(null);
            button.bitmap = null;
            button.settings = null;
            closeButton = null;
        }
        if (clickableIcon != null) {
            CornerLabel label = clickableIcon;
            label.ad = null;
            clickableIcon = null;
        }
        if (soundButton != null) {
            ToggleImageView button = soundButton;
            button.setImageBitmap(null);
            button.selectedBitmap = null;
            button.normalBitmap = null;
            soundButton = null;
        }

        removeAllViews();
        handler = null;
        state = null;
        adListener = null;
        adConfig = null;
        context = null;
        AdHelper.release();
    }

    /**
     * Only stores the flag on the player; setAudioEnabled is not called here.
     */
    public void setSoundState(boolean state) {
        soundOn = state;
        if (soundButton != null) {
            soundButton.setToggled(soundOn);
        }
        if (videoView != null) {
            videoView.audioOn = soundOn;
        }
    }

    /**
     * Runs on the UI thread through the activity, so context must be an Activity. The margin is
     * added to the current top margin, so calls accumulate. For example, top 10 plus 40 gives 50,
     * and a second call gives 90.
     */
    public void setSountButtonMargin(final int margin) {
        if (soundButton != null) {
            ViewHelper.runOnActivity((Activity) context, new Runnable() {
                @Override
                public void run() {
                    ToggleImageView button = soundButton;
                    ViewGroup.MarginLayoutParams layoutParams =
                            (ViewGroup.MarginLayoutParams) button.getLayoutParams();
                    button.marginTop = margin + layoutParams.topMargin;
                    layoutParams.setMargins(layoutParams.leftMargin, button.marginTop, layoutParams.rightMargin,
                            layoutParams.bottomMargin);
                    button.requestLayout();
                }
            });
        }
    }

    /**
     * NONE until the first start. PLAY means a start was requested and PLAYBACK means running.
     * RESUME is passing. SKIP and FINISH end playback, and CLOSE means detached.
     */
    enum PlayState {
        NONE, PLAY, PLAYBACK, PAUSE, RESUME, SKIP, FINISH, CLOSE, ERROR
    }
}
