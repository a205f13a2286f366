package com.talbeza.android.sh_naruto.takeover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/**
 * Takeover over Google Drive: with a Google account picked in the platform's chooser that the
 * device does not hold, saving this device's code to Drive needs a sign-in token, which the sign-in
 * stand-in does not give: the consent screen opens, its "yes" goes to the sign-in step, and nothing answers it. The list of codes
 * on Drive stops at the same step and says the codes could not be read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class TakeoverDriveScreensTest {
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.shared();
    }

    @Test
    public void consentAndListScreensStopAtTheSignInStep() {
        PBApplication app = JobTestSupport.app();
        JobTestSupport.signIn(app, null, "");
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);

        // The settings screen asks for a Google account in the platform's chooser; one is picked.
        SettingTakeoverActivity setting = Robolectric.buildActivity(SettingTakeoverActivity.class).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(setting);
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertNotNull(chooser);
        assertEquals(2, chooser.requestCode);
        shadow.clearNextStartedActivities();
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("authAccount", "other@gmail.example"));

        // Saving the issued code to Drive needs the account's token: the consent screen opens with the sign-in step.
        JobTestSupport.await(() -> shadow.peekNextStartedActivity() != null, 30000);
        Intent consentIntent = shadow.getNextStartedActivity();
        assertEquals(TakeoverDriveAuthActivity.class.getName(), consentIntent.getComponent().getClassName());
        Intent signIn = consentIntent.getParcelableExtra("KEY_DRIVE_AUTH_INTENT");
        assertEquals(GoogleAuthUtil.SIGN_IN_ACTION, signIn.getAction());
        TakeoverDriveAuthActivity consent = Robolectric.buildActivity(TakeoverDriveAuthActivity.class, consentIntent).setup().get();
        consent.findViewById(R.id.yes).performClick();
        ShadowActivity.IntentForResult signInStep = Shadows.shadowOf(consent).getNextStartedActivityForResult();
        assertEquals(GoogleAuthUtil.SIGN_IN_ACTION, signInStep.intent.getAction());
        // Nothing on this device answers the sign-in: it comes back cancelled and the screen closes.
        Shadows.shadowOf(consent).receiveResult(signInStep.intent, Activity.RESULT_CANCELED, null);
        assertTrue(consent.isFinishing());

        // The list of codes saved on Drive stops at the same step.
        setting.findViewById(R.id.takeover_list_button).performClick();
        Intent listIntent = shadow.getNextStartedActivity();
        assertEquals(TakeoverListActivity.class.getName(), listIntent.getComponent().getClassName());
        TakeoverListActivity list = Robolectric.buildActivity(TakeoverListActivity.class, listIntent).setup().get();
        final String failed = list.getString(R.string.takeover_list_fail_get_get_code);
        JobTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && failed.equals(String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 30000);
    }
}
