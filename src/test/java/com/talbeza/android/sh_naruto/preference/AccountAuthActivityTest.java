package com.talbeza.android.sh_naruto.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The account screen against the stand-in server: sign in with a new e-mail account, then a wrong password. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class AccountAuthActivityTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
    }

    /** Runs the main looper until a dialog with a message other than the progress one shows, at most 15 s. */
    static String waitForAlert() {
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof AlertDialog && d.isShowing() && !(d instanceof android.app.ProgressDialog)) {
                TextView message = d.findViewById(android.R.id.message);
                if (message != null) {
                    return message.getText().toString();
                }
            }
        }
        return null;
    }

    private AccountAuthActivity signIn(String mail, String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountAuthActivity.class)
                .putExtra("intentextra_start_scene", "com-access-signin");
        AccountAuthActivity activity = Robolectric.buildActivity(AccountAuthActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ((EditText) activity.findViewById(R.id.signin_mail_address)).setText(mail);
        ((EditText) activity.findViewById(R.id.signin_password)).setText(password);
        activity.findViewById(R.id.signin_btn_signin).performClick();
        return activity;
    }

    @Test
    public void signInRegistersTheDeviceAndAWrongPasswordShowsTheServersError() {
        AccountAuthActivity activity = signIn("reader@example.com", "secret1");
        String message = waitForAlert();
        assertEquals(activity.getString(R.string.signin_msg_signin_succeeded), message);
        assertTrue(server.requests.toString(), server.requests.toString().contains("/accounts/register"));

        ShadowDialog.reset();
        activity = signIn("reader@example.com", "wrong12");
        message = waitForAlert();
        assertNotNull(message);
        assertTrue(message, message.startsWith(activity.getString(R.string.accountauth_error_not_matched_email_or_password)));
    }
}
