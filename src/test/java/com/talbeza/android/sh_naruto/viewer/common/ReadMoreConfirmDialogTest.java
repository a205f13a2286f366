/*
 * Shows ReadMoreConfirmDialog in a plain activity, with a price of 1200 in its arguments and a
 * listener that records each answer. It then checks the message text, and checks that cancelling
 * reports exactly one negative answer and closes the dialog.
 */
package com.talbeza.android.sh_naruto.viewer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Buying the next volume with coins: the "read more" confirmation names the price, and a
 * back press counts as declining, reported once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReadMoreConfirmDialogTest {

    @Test
    public void confirmationShowsThePriceAndBackDeclinesOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> answers = new ArrayList<String>();
        ReadMoreConfirmDialog dialog = new ReadMoreConfirmDialog();
        Bundle args = new Bundle();
        // The price reaches the dialog through its fragment arguments under priceKey, and 1200 is
        // shown grouped as 1,200.
        args.putInt(ReadMoreConfirmDialog.priceKey, 1200);
        dialog.setArguments(args);
        dialog.buttonListener = new ReadMoreConfirmDialog.OnButtonClickListener() {
            @Override
            public void onPositiveClick() {
                answers.add("yes");
            }

            @Override
            public void onNegativeClick() {
                answers.add("no");
            }
        };
        dialog.show(activity.getFragmentManager(), "read_more");
        // executePendingTransactions makes the show take effect now, and idling the main looper
        // runs any posted work, so getDialog and its views exist below.
        activity.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();

        Dialog shown = dialog.getDialog();
        TextView message = (TextView) shown.findViewById(R.id.read_more_confirm_dialog_message);
        assertEquals("Read the next volume for 1,200 coins?", message.getText().toString());

        // cancel is what a back press does to a dialog, so it has to reach onNegativeClick.
        shown.cancel();
        ShadowLooper.idleMainLooper();
        // Exactly one recorded answer shows the decline was reported once and not twice.
        assertEquals(1, answers.size());
        assertEquals("no", answers.get(0));
        assertFalse(shown.isShowing());
    }
}
