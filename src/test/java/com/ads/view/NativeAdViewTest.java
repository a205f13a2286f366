/*
 * Plays a zero-byte local file as an interstitial video under Robolectric. The shadow media player
 * supplies a fixed duration, the view is attached to a window, its texture surface is handed over
 * by hand, and the main looper is advanced past the end. A recording listener keeps the lifecycle
 * callbacks, so the test can check their order and that the view swaps the video for the end card.
 */
package com.ads.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NativeAdViewTest {

    @Test
    public void playsALocalVideoAndThenShowsItsEndCard() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The file is left empty; the playback length comes from the media info provider below,
        // which ignores the data source it is given.
        File video = new File(activity.getFilesDir(), "ad.mp4");
        new FileOutputStream(video).close();
        // the shadow player plays any source for 3 s
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        // the README example
        AdSettings settings = new AdSettings();
        settings.width = 320;
        settings.height = 180;
        settings.format = AdSettings.AdFormat.INTERSTITIAL;
        settings.cacheFile = video;
        // The video URL is the file: URI of the same file that cacheFile names.
        settings.videoUrl = Uri.fromFile(video).toString();
        settings.endCard = "<html><body><h1>Thanks for watching</h1></body></html>";
        NativeAdView adView = new NativeAdView(activity, settings);
        // Progress, sound and ad-event callbacks record nothing, so timer ticks cannot change the
        // expected list.
        final List<String> events = new ArrayList<String>();
        adView.setAdViewListener(new AdEventListener() {
            public void onReady() { events.add("ready"); }
            public void onPlaybackStarted() { events.add("started"); }
            public void onProgress(int remainingSeconds, int elapsedSeconds) { }
            public void onPaused() { events.add("paused"); }
            public void onResumed() { events.add("resumed"); }
            public void onSkipped() { events.add("skipped"); }
            public void onReplay() { events.add("replay"); }
            public void onFinished(boolean completed) { events.add("finished " + completed); }
            public void onClosed(boolean finished) { events.add("closed"); }
            public void onSoundChanged(boolean soundOn) { }
            public void onAdEvent(NativeAdView.AdEvent event) { }
            public void onError(NativeAdView.AdError error, String param) { events.add("error " + error); }
        });
        FrameLayout screen = new FrameLayout(activity);
        activity.setContentView(screen);
        screen.addView(adView);
        // Runs whatever was posted to the main looper during setup and attachment, before the view
        // is told its window is visible.
        shadowOf(Looper.getMainLooper()).idle();
        adView.onWindowVisible();

        // the video's surface comes up (no real rendering here)
        TextureView texture = (TextureView) adView.videoView.getChildAt(0);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        // Robolectric never creates this surface itself, so the listener the view installed is
        // called directly with the ad's 320 by 180 size.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 320, 180);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adView.videoView.isPlaying());

        // Four seconds of looper time is more than the 3000 ms duration, so playback completes
        // within this idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Fixes the order: started comes before ready, and then finished with completed true; no
        // pause, skip, close or error may appear.
        assertEquals(List.of("started", "ready", "finished true"), events);
        assertEquals(View.INVISIBLE, adView.videoView.getVisibility());
        assertEquals(View.VISIBLE, adView.endCard.getVisibility());
    }
}
