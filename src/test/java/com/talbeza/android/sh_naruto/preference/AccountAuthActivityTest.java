/*
 * Drives AccountAuthActivity against the shared StubServer. The activity is opened on a named
 * start scene through an intent extra, and outcomes are read from the alerts it shows. Before each
 * flow, accounts are created on the server through its register endpoint from other device ids, so
 * the app signs into an account that already exists. Helpers type credentials, press alert buttons
 * by position or label, and find the topmost scene. Tests run in name order, so the sign-in test
 * comes before the one that ends signed out.
 */
package com.talbeza.android.sh_naruto.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.JobTestSupport;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The account screen against the stand-in server: a wrong password shows the server's error, the right one signs in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
// The sign-out, last, clears the shelves that the app keeps in static fields.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountAuthActivityTest {

    /**
     * Set once per class. Its recorded requests serve as assertion messages, so a failure shows
     * what the app actually asked for.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
    }

    /** Another device registers the account, as a reader who signed up elsewhere. */
    private static void registerOn(String did, String mail, String password) throws Exception {
        // The address is URL-encoded in the query. The password is appended as is, which works for
        // the letters-and-digits passwords used here.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.base()
                + "/accounts/register?DID=" + did + "&USER_ID=" + java.net.URLEncoder.encode(mail, "UTF-8")
                + "&PASSWORD=" + password).openConnection();
        c.setRequestMethod("POST");
        // Reading the response code sends the POST and waits for the answer; the code itself is
        // ignored.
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
        registerOn("other-device", "reader@example.com", "secret1");
        ScreenTestSupport.prepareStorage();
        ScreenTestSupport.signInAsOnStart();
        AccountAuthActivity activity = open("com-access-signin");
        // Idling the main looper lets the start scene finish setting up before its views are
        // looked up.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The sign-in scene holds its own fields only (not the registration's or the unsubscribe page's).
        assertNull(activity.findViewById(R.id.signin_edittext_mail_address));
        assertNull(activity.findViewById(R.id.unsubscribeinfo_webview));

        typeAndSignIn(activity, "reader@example.com", "wrong12");
        String message = ScreenTestSupport.waitForAlert();
        // A null message means no alert appeared in time; the server's request log then becomes
        // the failure message.
        assertNotNull(server.requests.toString(), message);
        // startsWith is used because the alert may append further text after the not-matched
        // message.
        assertTrue(message, message.startsWith(activity.getString(R.string.accountauth_error_not_matched_email_or_password)));
        // The error alert is closed first so it cannot be taken for the answer to the second
        // attempt.
        ScreenTestSupport.press(AlertDialog.BUTTON_POSITIVE);

        typeAndSignIn(activity, "reader@example.com", "secret1");
        assertEquals(server.requests.toString(), activity.getString(R.string.signin_msg_signin_succeeded), ScreenTestSupport.waitForAlert());
        // Once the success alert has shown, the account manager holds the signed-in address.
        assertEquals("reader@example.com", ((PBApplication) RuntimeEnvironment.getApplication()).getAccountManager().getAccount());
    }

    /** Presses the button of the alert on show that carries this label. */
    private static void pressLabelled(String label) {
        // The cast fails if the latest dialog is not an AlertDialog. The three standard button
        // slots are then checked in turn, and the first whose text matches is pressed.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            if (d.getButton(which) != null && label.contentEquals(d.getButton(which).getText())) {
                ScreenTestSupport.press(which);
                return;
            }
        }
        // If no button matches, the test fails with the label that was sought.
        throw new AssertionError("no button " + label);
    }

    /** The scene on top: the scenes' layouts stack in the activity and share ids. */
    private static android.view.View top(AccountAuthActivity activity) {
        // The last child is the most recently pushed scene. findViewById on the activity itself
        // could return a view with the same id from a scene underneath.
        return activity.contentLayout.getChildAt(activity.contentLayout.getChildCount() - 1);
    }

    private static AccountAuthActivity open(String scene) {
        // The scene name goes into the extra the activity reads on creation; each call builds a
        // fresh activity instead of reusing the previous one.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountAuthActivity.class)
                .putExtra("intentextra_start_scene", scene);
        return Robolectric.buildActivity(AccountAuthActivity.class, intent).setup().get();
    }

    /**
     * A new address registers (the server mails its link); a forgotten password is mailed; a reader whose
     * account is on too many devices lists them and unregisters one, then signs in; the e-mail address changes;
     * the reader signs out.
     */
    @Test
    public void registerResetDevicesChangeMailAndSignOut() throws Exception {
        // Five devices share one account, so the sign-in from this device later hits the device
        // limit, and the unregister list shows exactly these five.
        for (int i = 1; i <= 5; i++) {
            registerOn("device-" + i, "owner@example.com", "secret2");
        }
        ScreenTestSupport.prepareStorage();
        ScreenTestSupport.signInAsOnStart();
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();

        // Registering a new address only results in a mail-sent alert; no account is signed in
        // here.
        AccountAuthActivity activity = open("com-access-register");
        ((EditText) activity.findViewById(R.id.signin_edittext_mail_address)).setText("new@example.com");
        activity.findViewById(R.id.signin_btn_send_mail).performClick();
        assertTrue(ScreenTestSupport.waitForAlert().startsWith(activity.getString(R.string.accountauth_done_sending_email)));
        ScreenTestSupport.press(AlertDialog.BUTTON_POSITIVE);

        activity = open("com-access-signin");
        // The forgot-password link pushes a new scene over the sign-in one, so its fields are
        // reached through top.
        activity.findViewById(R.id.signin_link_forgot_password).performClick();
        ((EditText) top(activity).findViewById(R.id.signin_edittext_mail_address)).setText("owner@example.com");
        top(activity).findViewById(R.id.signin_btn_send_mail).performClick();
        assertTrue(ScreenTestSupport.waitForAlert().startsWith(activity.getString(R.string.accountauth_done_sending_email_of_confirm_password)));
        ScreenTestSupport.press(AlertDialog.BUTTON_POSITIVE);

        activity = open("com-access-signin");
        typeAndSignIn(activity, "owner@example.com", "secret2");
        // The limit message is compared whole, unlike the mail alerts, which are checked with
        // startsWith.
        assertEquals(activity.getString(R.string.signout_msg_error_device_registration_limit), ScreenTestSupport.waitForAlert());
        // Pressing the unregister button on the limit alert opens the device-list scene.
        pressLabelled(activity.getString(R.string.signin_btn_unregist_device));
        final ListView devices = top(activity).findViewById(R.id.unregist_device_list);
        // The list fills asynchronously from the server, so it is polled until it shows the five
        // devices registered above.
        JobTestSupport.await(() -> devices.getAdapter() != null && devices.getAdapter().getCount() == 5);
        // Tapping the first row brings up a confirmation alert; answering yes unregisters that
        // device, and the list then shrinks to four.
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        ScreenTestSupport.waitForAlert();
        pressLabelled(activity.getString(R.string.signin_btn_yes));
        JobTestSupport.await(() -> devices.getAdapter().getCount() == 4);
        assertTrue(JobTestSupport.asked(server, "/accounts/unregister"));

        activity = open("com-access-signin");
        typeAndSignIn(activity, "owner@example.com", "secret2");
        // With one device slot freed, the same credentials now sign in.
        assertEquals(activity.getString(R.string.signin_msg_signin_succeeded), ScreenTestSupport.waitForAlert());
        ScreenTestSupport.press(AlertDialog.BUTTON_POSITIVE);

        activity = open("com-access-signin");
        // The change-address title opens its own scene on top. That scene's send button asks the
        // server for an email reset for the new address.
        activity.findViewById(R.id.accountauth_title_change_account_email_address).performClick();
        ((EditText) top(activity).findViewById(R.id.signin_edittext_mail_address)).setText("owner2@example.com");
        top(activity).findViewById(R.id.accountauth_btn_send_mail).performClick();
        assertTrue(ScreenTestSupport.waitForAlert().startsWith(activity.getString(R.string.accountauth_done_sending_email_of_change_account)));
        assertTrue(JobTestSupport.asked(server, "/v1/email_reset/create"));
        ScreenTestSupport.press(AlertDialog.BUTTON_POSITIVE);

        // Cleared so the unregister check below can only match the sign-out's request, not the one
        // made earlier while freeing a device slot.
        server.requests.clear();
        activity = open("com-access-signout");
        // The sign-out scene asks for confirmation first. Confirming with ok unregisters this
        // device and clears the stored account.
        assertEquals(activity.getString(R.string.signout_msg_signout), ScreenTestSupport.waitForAlert());
        pressLabelled(activity.getString(R.string.signin_btn_ok));
        assertEquals(activity.getString(R.string.signout_msg_singout_succeeded), ScreenTestSupport.waitForAlert());
        assertTrue(JobTestSupport.asked(server, "/accounts/unregister"));
        assertNull(app.getAccountManager().getAccount());
        // Signed out, the app clears the shelves and opens the screen that deletes the downloaded books.
        assertEquals(ContentsFileDeleteAllActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
