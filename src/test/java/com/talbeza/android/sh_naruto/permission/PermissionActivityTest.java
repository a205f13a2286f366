/*
 * Checks the round trip from PermissionUtils.requestPermission through PermissionActivity back to
 * the caller's listener. request starts from a bare activity, asserts that PermissionActivity was
 * launched, and builds it from that same intent. Each test then feeds a result straight into
 * onRequestPermissionsResult. The shared answers buffer records which listener method ran, so an
 * empty buffer means neither did.
 */
package com.talbeza.android.sh_naruto.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.talbeza.android.sh_naruto.util.PermissionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Permission screen: a missing permission opens PermissionActivity, which asks; a grant
 * answers the caller, a refusal without rationale explains and offers the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    private final StringBuilder answers = new StringBuilder();

    private PermissionActivity request() {
        // A plain Activity stands as the caller so that only the permission flow is exercised.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionUtils.requestPermission(caller, PermissionConfig.PERMISSION_CAMERA, new PermissionUtils.CheckPermissionListener() {
            @Override
            public void onGranted() {
                answers.append("granted");
            }

            @Override
            public void onDenied() {
                answers.append("denied");
            }
        });
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), started.getComponent().getClassName());
        // Building from the started intent gives the screen whatever extras the request attached.
        return Robolectric.buildActivity(PermissionActivity.class, started).setup().get();
    }

    @Test
    public void grantAnswersTheCaller() {
        PermissionActivity activity = request();
        // A grant passed directly to the screen must reach onGranted and close the screen.
        activity.onRequestPermissionsResult(1, new String[]{"android.permission.CAMERA"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", answers.toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusalExplainsAndOffersTheSettings() {
        PermissionActivity activity = request();
        // A refusal shows an alert and leaves the listener uncalled while the alert is up, so
        // answers stays empty.
        activity.onRequestPermissionsResult(1, new String[]{"android.permission.CAMERA"},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("", answers.toString());
    }
}
