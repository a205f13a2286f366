/*
 * Fills in InquiryForm and OpinionBox on the shared StubServer and follows the alerts each send
 * produces: the refused-field message first, then the confirmation, then the completion. Each test
 * sets up storage and signs in as on app start before building its screen, then checks the
 * server's request log for the create endpoint. The inquiry test also reads back what the server
 * stored for this device's user, to confirm the id of the chosen category.
 */
package com.talbeza.android.sh_naruto.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/**
 * The contact form: the server's categories offered, an empty name refused by its checker, a filled form confirmed
 * and sent to the server under the chosen category.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class InquiryFormTest {

    /**
     * Shared across the tests; its request log and per-user records show what the forms sent.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
    }

    @Test
    public void anEmptyNameIsRefusedAndAFilledFormIsSent() {
        // The storage as on a device, so that the form stays open (CustomActivity).
        JobTestSupport.app();
        ScreenTestSupport.signInAsOnStart();
        InquiryForm form = Robolectric.buildActivity(InquiryForm.class).setup().get();
        // The spinner offers the server's categories; the reader picks one.
        Spinner categories = form.findViewById(R.id.inquiryform_category_spinner);
        // The categories arrive from the server asynchronously, so the spinner is polled until it
        // has items.
        JobTestSupport.await(() -> categories.getCount() > 0);
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < categories.getCount(); i++) {
            names.add(categories.getItemAtPosition(i));
        }
        // The labels and their order come from the server's category list.
        assertEquals(Arrays.asList("Purchases and coins", "Reading", "Account and takeover"), names);
        // Position 1 is the reading category, whose id token is checked in the stored inquiry at
        // the end.
        categories.setSelection(1);
        ((EditText) form.findViewById(R.id.inquiryform_edittext_mailaddr)).setText("reader@example.com");
        ((EditText) form.findViewById(R.id.inquiryform_edittext_inquiry)).setText("The cover of volume 2 does not load.");

        form.findViewById(R.id.inquiryform_button_send).performClick();
        // Address and message are filled but the name is not, so the send stops at the name
        // checker's message.
        assertEquals(form.getString(R.string.inquiry_form_content_error_nothing_name), ScreenTestSupport.waitForAlert());
        ScreenTestSupport.press(AlertDialog.BUTTON_POSITIVE);

        ((EditText) form.findViewById(R.id.inquiryform_edittext_yourname)).setText("Reader");
        form.findViewById(R.id.inquiryform_button_send).performClick();
        assertEquals(form.getString(R.string.inquiry_form_dialog_confirm_sending), ScreenTestSupport.waitForAlert());
        // Confirming the dialog is what sends the form; the completion alert follows once the
        // server answers.
        ScreenTestSupport.press(AlertDialog.BUTTON_POSITIVE);

        assertEquals(server.requests.toString(), form.getString(R.string.inquiry_form_dialog_send_complete),
                ScreenTestSupport.waitForAlert());
        assertTrue(server.requests.toString(), JobTestSupport.asked(server, "/inquiries/create_with_name_email"));
        // The device id selects the server's user record. Only the last stored inquiry is checked,
        // so inquiries left by earlier runs do not matter.
        List<JsonObject> stored = server.user(((PBApplication) form.getApplication()).getDeviceId_2()).inquiries;
        // The stored object is keyed by the request's field name, and its value must be the token
        // for category position 1.
        assertEquals("ic-reading", stored.get(stored.size() - 1).get("inquiry[inquiry_category_id_token]").getAsString());
    }

    /** The opinion box refuses an empty opinion and sends a written one under its fixed subject. */
    @Test
    public void theOpinionBoxSendsAWrittenOpinion() {
        ScreenTestSupport.prepareStorage();
        ScreenTestSupport.signInAsOnStart();
        OpinionBox box = Robolectric.buildActivity(OpinionBox.class).setup().get();
        // Idling the main looper lets the screen finish its start-up work before the first click.
        ShadowLooper.idleMainLooper();

        // Sending with the opinion field empty must stop at its checker's message.
        box.findViewById(R.id.opinionbox_button_send).performClick();
        assertEquals(box.getString(R.string.opinion_box_content_error_nothing_sentence), ScreenTestSupport.waitForAlert());
        ScreenTestSupport.press(AlertDialog.BUTTON_POSITIVE);

        ((EditText) box.findViewById(R.id.opinionbox_edittext_opinion)).setText("More volumes of Harbor Lights, please.");
        box.findViewById(R.id.opinionbox_button_send).performClick();
        assertEquals(box.getString(R.string.opinion_box_dialog_confirm_sending), ScreenTestSupport.waitForAlert());
        ScreenTestSupport.press(AlertDialog.BUTTON_POSITIVE);

        assertEquals(server.requests.toString(), box.getString(R.string.opinion_box_dialog_send_complete),
                ScreenTestSupport.waitForAlert());
        // The opinion box posts to the same create endpoint as the contact form.
        assertTrue(server.requests.toString(), JobTestSupport.asked(server, "/inquiries/create_with_name_email"));
    }
}
