/*
 * Tests EndFunction in three situations: a next id the catalogue lacks, reaching the end of a
 * downloaded novel in ReaderActivity, and buying the next volume with coins against the stub
 * server. buyAndRead is a public helper that works through whichever purchase dialogs appear. It
 * clicks each dialog's positive button once until the purchase notice shows, then opens the volume
 * and returns the intent that starts its viewer. Both steps rely on Robolectric's ShadowDialog
 * tracking of shown dialogs and on JobTestSupport.await polling.
 */
package com.talbeza.android.sh_naruto.viewer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.talbeza.android.sh_naruto.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_naruto.viewer.ibunko.ReaderActivity;
import com.talbeza.android.sh_naruto.viewer.ibunko.ReaderActivityTest;

import jp.welvimex.android.mars.core.MarsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

import stubserver.StubServer;

/**
 * End of book: the next volume is offered and bought with coins; a next volume that the
 * catalogue does not list is not offered: the reader says it could not be loaded and opens nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class EndFunctionTest {

    @Test
    public void unlistedNextVolumeGetsTheLoadErrorAndOpensNothing() {
        PBApplication app = JobTestSupport.app();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // An id the catalogue does not list has to end in an error alert rather than a purchase
        // flow.
        new EndFunction(activity, "HL-E0000001", "NO-SUCH-ID").showNextContentDialog(false);

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The next volume could not be loaded.", shadowOf(alert).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** A bought first novel volume, downloaded with the server's layer archive, offers the second past its last page. */
    @Test
    public void endOfTheFirstNovelVolumeOffersTheSecond() throws Exception {
        PBApplication app = JobTestSupport.app();
        // downloadBought makes QG-V0000001 owned and stored on disk before the reader opens it.
        JobTestSupport.downloadBought(app, StubServer.shared(), "QG-V0000001");
        ReaderActivity reader = ReaderActivityTest.open(app, "QG-V0000001", null).get();
        for (int page = 1; page <= 3; page++) {
            // The direction comes from the open book, and each turn's MarsView frames are run so
            // that turn finishes before the next one starts.
            reader.turnPage(reader.isPageDirectionRight());
            ReaderActivityTest.runFrames((MarsView) reader.pageView.getChildAt(0));
        }
        // The end dialog appears asynchronously, and both checks are needed because a dialog can
        // exist before it is showing.
        JobTestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Read \"The Quiet Garden 2\" next?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void nextVolumeIsBoughtWithCoins() throws Exception {
        StubServer server = StubServer.shared();
        PBApplication app = JobTestSupport.app();
        JobTestSupport.signInWithDownloads(app);
        Activity reader = Robolectric.buildActivity(Activity.class).setup().get();
        ActivitySettingUtils.addActivity(reader);
        // The balance is read before the flow starts, and clearing the recorded requests lets the
        // later check see only calls made by this purchase.
        int coins = server.user(app.getDeviceId_2()).coins;
        server.requests.clear();

        // Episode 1 ends; its volume is offered next.
        new EndFunction(reader, "HL-E0000001", "HL-V0000001").showNextContentDialog(false);
        assertEquals("HL-V0000001", buyAndRead(reader).getStringExtra("CONTENT_ID"));
        assertTrue(JobTestSupport.asked(server, "/api4app/v2/coin_checkouts"));
        // The balance must fall by exactly 50 coins over the whole flow.
        assertEquals(coins - 50, server.user(app.getDeviceId_2()).coins);
    }

    /** Confirms each dialog up to the purchase notice; reads the volume: its viewer's intent. */
    public static Intent buyAndRead(Activity reader) {
        // Dialogs already clicked are remembered, so one that is still showing while its action
        // runs is not clicked twice.
        final Set<Dialog> seen = new HashSet<Dialog>();
        JobTestSupport.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // An AlertDialog counts as ready at once; any other dialog counts only once its
            // positive button exists and is enabled.
            boolean ready = d instanceof AlertDialog || d != null && d.findViewById(R.id.dialog_positive_button) != null
                    && d.findViewById(R.id.dialog_positive_button).isEnabled();
            // seen.add returns false for a dialog already handled, and progress dialogs are never
            // clicked, only waited through.
            if (ready && d.isShowing() && seen.add(d) && !(d instanceof ProgressDialog)) {
                if (d instanceof AlertDialog) {
                    // The purchase notice ends the loop without being clicked, so the step after
                    // the loop can press it.
                    if (shadowOf((AlertDialog) d).getMessage().toString().startsWith("You purchased")) {
                        return true;
                    }
                    ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                } else {
                    d.findViewById(R.id.dialog_positive_button).performClick();
                }
            }
            // Returning false keeps the poll going, for up to 40 seconds in all.
            return false;
        }, 40000);
        // The bought volume opens in the viewer.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Intent[] started = new Intent[1];
        // The download dialog's read button opens it once the download is done.
        JobTestSupport.await(() -> {
            // Every shown dialog is scanned because the download dialog may not be the latest one;
            // its read button is clicked once it is enabled.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                android.view.View read = d.findViewById(R.id.dialog_positive_button);
                if (d.isShowing() && read != null && read.isEnabled()) {
                    read.performClick();
                }
            }
            // The assignment keeps the intent the check saw, because getNextStartedActivity
            // removes it from the shadow's queue.
            return (started[0] = shadowOf(reader).getNextStartedActivity()) != null;
        }, 30000);
        return started[0];
    }
}
