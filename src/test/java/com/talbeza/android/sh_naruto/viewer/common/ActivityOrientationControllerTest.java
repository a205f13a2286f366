package com.talbeza.android.sh_naruto.viewer.common;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The image viewer's rotation lock (ViewerOptionMenu's "reader_rot_ctrl"): with the system
 * rotation off the viewer is pinned to the way the screen is held, and with it on again the
 * orientation asked for before comes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActivityOrientationControllerTest {

    @Test
    public void lockPinsTheHeldOrientationAndUnlockRestoresTheRequestedOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        ActivityOrientationController controller = new ActivityOrientationController(activity);

        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        controller.applyOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // The lock chosen again while rotation is still off keeps the orientation asked for before it.
        controller.applyOrientation();

        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        controller.applyOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
    }
}
