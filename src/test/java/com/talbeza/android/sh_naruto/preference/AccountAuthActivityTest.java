package com.talbeza.android.sh_naruto.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The account screen against the stand-in server: a wrong password shows the server's error, the right one signs in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class AccountAuthActivityTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
    }

    /** Another device registers the account, as a reader who signed up elsewhere. */
    private static void registerElsewhere(String mail, String password) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.base()
                + "/accounts/register?DID=other-device&USER_ID=" + java.net.URLEncoder.encode(mail, "UTF-8")
                + "&PASSWORD=" + password).openConnection();
        c.setRequestMethod("POST");
        c.getResponseCode();
        c.disconnect();
    }

    private static void typeAndSignIn(AccountAuthActivity activity, String mail, String password) {
        ((EditText) activity.findViewById(R.id.signin_mail_address)).setText(mail);
        ((EditText) activity.findViewById(R.id.signin_password)).setText(password);
        activity.findViewById(R.id.signin_btn_signin).performClick();
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorAndTheRightOneSignsIn() throws Exception {
        registerElsewhere("reader@example.com", "secret1");
        ScreenTestSupport.prepareStorage();
        ScreenTestSupport.signInAsOnStart();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountAuthActivity.class)
                .putExtra("intentextra_start_scene", "com-access-signin");
        AccountAuthActivity activity = Robolectric.buildActivity(AccountAuthActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        typeAndSignIn(activity, "reader@example.com", "wrong12");
        String message = ScreenTestSupport.waitForAlert();
        assertNotNull(server.requests.toString(), message);
        assertTrue(message, message.startsWith(activity.getString(R.string.accountauth_error_not_matched_email_or_password)));
        ScreenTestSupport.press(AlertDialog.BUTTON_POSITIVE);

        typeAndSignIn(activity, "reader@example.com", "secret1");
        assertEquals(server.requests.toString(), activity.getString(R.string.signin_msg_signin_succeeded), ScreenTestSupport.waitForAlert());
        assertEquals("reader@example.com", ((PBApplication) RuntimeEnvironment.getApplication()).getAccountManager().getAccount());
    }
}
