/*
 * Plays an ad video on a TextureView inside a FrameLayout sized from the ad settings, and forwards
 * player events to a VideoListener. Playback opens only once the texture's surface is available.
 * The texture listener stores it and calls openSource, which creates or resets the MediaPlayer,
 * chooses a URI or the cached file, and prepares asynchronously. onPrepared sets the timer
 * duration and seeks to resumePosition. play starts the player and progress reporting. Losing the
 * texture releases the player, and release tears down everything.
 */
package com.ads.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.ads.log.Logger;
import com.ads.util.AdHelper;
import com.ads.util.ViewHelper;

import java.io.FileInputStream;

public class VideoAdView extends FrameLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {

	private Context context;
	private AdSettings config;
	MediaPlayer player;
	private TextureView textureView;

	private SurfaceTexture surface;

	private Surface videoSurface;

	ProgressTimer timer;

	private Handler handler;

	public boolean started = false;

	boolean audioOn = true;

	protected interface VideoListener {
		void onPrepared();

		void onSeekComplete();

		void onCompletion();

		void onProgress(int elapsed, int remain);

		void onError();
	}

	VideoListener listener;

	protected VideoAdView(Context context, AdSettings config) {
		super(context);
		this.context = context;
		this.config = config;

		FrameLayout.LayoutParams factory = new FrameLayout.LayoutParams(this.config.width, this.config.height, Gravity.CENTER);
		setLayoutParams(factory);
		// A main-looper handler makes the progress ticker run on the UI thread.
		handler = new Handler(this.context.getMainLooper());

		// Progress timer
		timer = new ProgressTimer(500);

		// ProgressTimer passes remaining seconds first and elapsed seconds second; both are
		// forwarded in that order.
		timer.listener = new ProgressTimer.ProgressListener() {
			public final void onProgress(int elapsed, int remain) {
				if (listener != null) listener.onProgress(elapsed, remain);
			}
		};

		// Create surface
		textureView = new TextureView(this.context);
		// The texture view reuses the container's layout params, so it fills the same box.
		textureView.setLayoutParams(getLayoutParams());
		textureView.setSurfaceTextureListener(textureListener);

		addView(textureView);

	}

	/** Progress ticker */

	private Runnable progressTicker = new Runnable() {
		@Override
		public void run() {

			// Syncs the timer with the player's real position, clamping negatives to 0, then
			// reports remaining and elapsed seconds once.
			int current = 0;
			if (player != null) current = player.getCurrentPosition();
			if (current < 0) {
				timer.elapsed = 0;
			}
			else {
				timer.elapsed = current;
			}

			if (listener != null) {
				listener.onProgress(timer.getRemainingSeconds(), timer.getElapsed() / 1000);
			}
		}
	};

	private void startProgressTicker() {
		if (timer != null) {
			// One ticker run is posted 300 ms ahead, then the timer's repeating ticks begin.
			ViewHelper.postDelayed(handler, progressTicker, 300);
			timer.start();
		}
	}

	public void onPrepared(MediaPlayer mp) {
		if (listener != null) listener.onPrepared();
		// Duration comes in ms from the prepared player; resumePosition is 0 unless set
		// beforehand.
		timer.duration = player.getDuration();
		seekTo(resumePosition);
	}

	public void onCompletion(MediaPlayer mp) {
		if (listener != null) listener.onCompletion();
	}

	public void onSeekComplete(MediaPlayer mp) {
		if (listener != null) listener.onSeekComplete();
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		Logger.logError();
		if (listener != null) listener.onError();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void openSource() {
		// Without an available texture nothing happens; onSurfaceTextureAvailable calls this again
		// later.
		boolean works = textureView != null && textureView.isAvailable();

		if (works) {

			textureView.setVisibility(View.VISIBLE);

			FileInputStream fis = null;
			try {
				Surface objSurface = new Surface(surface);

				if (player == null) {
					player = new MediaPlayer();
					player.setOnPreparedListener(this);
					player.setOnCompletionListener(this);
					player.setOnSeekCompleteListener(this);
					player.setOnErrorListener(this);
					player.setScreenOnWhilePlaying(true);

				}
				else {
					// A reused player must be reset to idle before it accepts a new data source.
					player.reset();
				}
				// Native ad -> audio disabled
				if (AdSettings.AdFormat.NATIVE_AD == config.format || AdSettings.AdFormat.NATIVE_AD_FLEX == config.format)
					audioOn = false;

				setAudioEnabled(audioOn);

				// A non-empty placement is played as a URI; otherwise the cached file is opened
				// and passed by file descriptor.
				if (AdHelper.isNotEmpty(config.placement)) {
					player.setDataSource(context, Uri.parse(config.placement));
				}
				else {
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);

					fis = new FileInputStream(config.cacheFile);
					player.setDataSource(fis.getFD());
				}
				player.setSurface(objSurface);
				// The previous Surface is released only after the player has been switched to the
				// new one.
				if (videoSurface != null) videoSurface.release();
				videoSurface = objSurface;
				player.prepareAsync();
			}
			catch (Exception ex) {
				// Any failure is reported through onError; the player is not released here.
				if (listener != null) listener.onError();
			}
			finally {
				// MediaPlayer lets the caller close the descriptor once setDataSource returns, so
				// the stream is closed here.
				AdHelper.closeQuietly(fis);
			}
		}
	}

	public final void play() {
		setVisibility(View.VISIBLE);
		if (player != null && !player.isPlaying()) {
			player.start();
			startProgressTicker();
			started = false;
		}
	}

	/**
	 * With no player yet, this only opens the source; the video is started later by a play call.
	 */
	public final void playOrOpen() {
		if (player != null) {
			play();
		}
		else {
			openSource();
		}
	}

	public final boolean pause() {
		if (isPlaying()) {
			player.pause();

			if (timer != null) {
				// Stopping the timer halts ticks; the next play starts it again with a new
				// executor.
				timer.stop();
			}

			return true;
		}
		return false;
	}

	public final boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	public final void applyVideoSize() {
		if (player != null && textureView != null) {
			// Fits the video's own size into the configured box through AdUtils.scaleSize, then
			// recentres both views.
			Point size = AdUtils.scaleSize(config.width, config.height, player.getVideoWidth(), player.getVideoHeight());
			setLayoutParams(new FrameLayout.LayoutParams(size.x, size.y, Gravity.CENTER));
			textureView.setLayoutParams(getLayoutParams());
		}
	}

	public final void reapplyVideoSize() {
		if (player != null && textureView != null) {
			Point size = AdUtils.scaleSize(config.width, config.height, player.getVideoWidth(), player.getVideoHeight());
			setLayoutParams(new FrameLayout.LayoutParams(size.x, size.y, Gravity.CENTER));
			textureView.setLayoutParams(getLayoutParams());
		}
	}

	public final void setAudioEnabled(boolean enabled) {
		// Without a player the flag is not stored, so calls before openSource have no effect.
		if (player != null) {
			audioOn = enabled;
			if (audioOn) {
				player.setVolume(0.5f, 0.5f);
			}
			else {
				player.setVolume(0f, 0f);
			}
		}
	}

	/**
	 * Position in ms that onPrepared seeks to after each prepare.
	 */
	int resumePosition = 0;

	final void seekTo(int ms) {
		if (player != null) {
			player.seekTo(ms);
			started = false;
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.reset();
			player.release();
			player = null;
			if (videoSurface != null) {
				videoSurface.release();
				videoSurface = null;
			}
		}
	}

	/**
	 * The ticker's pending callbacks are removed before the timer is released, so no queued run
	 * reads a cleared timer.
	 */
	protected final void release() {
		if (textureView != null) {
			textureView.destroyDrawingCache();
			textureView = null;
		}
		releasePlayer();
		ViewHelper.removeCallbacks(handler, progressTicker);
		if (timer != null) {
			timer.release();
			timer = null;
		}
		removeAllViews();

		handler = null;
		surface = null;

		listener = null;
		config = null;
		context = null;
	}

	private TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
		public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
			surface = st;
			openSource();
		}

		public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
			// Nothing here
		}

		public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
			// After the player is released here, a new surface makes openSource build a fresh one,
			// since player is null.
			releasePlayer();
			// Returning true tells TextureView to release the texture itself.
			return true;
		}

		public void onSurfaceTextureUpdated(SurfaceTexture st) {
			// Nothing here
		}
	};
}
