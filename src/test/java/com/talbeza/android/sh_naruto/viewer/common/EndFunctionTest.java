package com.talbeza.android.sh_naruto.viewer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;

import com.talbeza.android.sh_naruto.PBApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Job 3, end of book: a next volume that the catalogue does not list is not offered; the reader
 * says it could not be loaded and opens nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class EndFunctionTest {

    @Test
    public void unlistedNextVolumeGetsTheLoadErrorAndOpensNothing() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.getFileManager().updateStorage(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        new EndFunction(activity, "HL-E001", "NO-SUCH-ID").showNextContentDialog(false);

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The next volume could not be loaded.", shadowOf(alert).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
