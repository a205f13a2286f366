/*
 * Wraps each checker around a plain EditText holding the text under test, then reads getResult and
 * errorMessageId. A plain Application is used, so no app start-up runs. The e-mail checker is
 * tried with an empty address, one without an at sign, and a well-formed one; the sentence checker
 * with empty and non-empty text.
 */
package com.talbeza.android.sh_naruto.preference;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.EditText;

import com.talbeza.android.sh_naruto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The contact form's field checks: an empty field is refused with its own message (the name: InquiryFormTest). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InquiryContentsCheckerTest {

    /**
     * Each call makes a new EditText on the test application, so no two checkers share a field.
     */
    private static EditText field(String text) {
        EditText editText = new EditText(RuntimeEnvironment.getApplication());
        editText.setText(text);
        return editText;
    }

    @Test
    public void emptyAndMalformedAddressesAreRefusedWithDifferentMessages() {
        InquiryEmailChecker empty = new InquiryEmailChecker(field(""));
        assertEquals(InquiryContentsChecker.Result.ERROR, empty.getResult());
        // An empty address gets the nothing-entered message, which differs from the
        // malformed-address message checked next.
        assertEquals(R.string.inquiry_form_content_error_nothing_email, empty.errorMessageId);

        InquiryEmailChecker noAt = new InquiryEmailChecker(field("reader.example.com"));
        assertEquals(InquiryContentsChecker.Result.ERROR, noAt.getResult());
        // An address with no at sign counts as malformed rather than empty.
        assertEquals(R.string.inquiry_form_content_error_not_validate_email, noAt.errorMessageId);

        assertEquals(InquiryContentsChecker.Result.OKAY, new InquiryEmailChecker(field("reader@example.com")).getResult());
    }

    @Test
    public void emptyMessageIsRefused() {
        InquirySentenceChecker sentence = new InquirySentenceChecker(field(""));
        assertEquals(InquiryContentsChecker.Result.ERROR, sentence.getResult());
        assertEquals(R.string.inquiry_form_content_error_nothing_sentence, sentence.errorMessageId);
        // Any non-empty message passes the sentence check.
        assertEquals(InquiryContentsChecker.Result.OKAY, new InquirySentenceChecker(field("The app is fine")).getResult());
    }
}
