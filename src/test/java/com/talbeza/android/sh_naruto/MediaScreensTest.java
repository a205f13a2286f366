/*
 * Launches two activities from hand-built intents. Through Robolectric shadows, it reads back the
 * intent each one starts and, for the capture screen, the broadcast it sends, and checks that both
 * activities finish themselves.
 */
package com.talbeza.android.sh_naruto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

/**
 * The intro video hands its YouTube id to YouTube, and the image capture of web pages lets
 * the camera write into the app's file through a content URI and broadcasts the result code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void introVideoOpensTheYoutubePageAndCloses() {
        Intent intent = new Intent(null, Uri.parse("ytv://abc123"), app, IntroVideoActivity.class);
        IntroVideoActivity activity = Robolectric.buildActivity(IntroVideoActivity.class, intent).setup().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://www.youtube.com/watch?v=abc123", started.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void captureGivesTheCameraAContentUriAndBroadcastsTheResult() {
        File target = new File(app.getCacheDir(), "capture.jpg");
        Intent intent = new Intent(app, CaptureImageActivity.class);
        intent.setData(Uri.parse("file://" + target.getAbsolutePath()));
        CaptureImageActivity activity = Robolectric.buildActivity(CaptureImageActivity.class, intent).setup().get();

        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("com.talbeza.android.sh_naruto.fileprovider", output.getAuthority());

        // Simulates the camera returning RESULT_OK with no data intent.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Only the most recent broadcast is checked, so earlier ones sent during setup do not
        // interfere.
        Intent result = broadcasts.get(broadcasts.size() - 1);
        assertTrue(CaptureImageActivity.createIntentFilter().matchAction(result.getAction()));
        // The default 0 differs from RESULT_OK (-1), so a missing extra fails this check.
        assertEquals(Activity.RESULT_OK, result.getIntExtra("WebViewWithFooter#CAPTURE_IMAGE_RESULT_CODE_EXTRA", 0));
        assertTrue(activity.isFinishing());
    }
}
