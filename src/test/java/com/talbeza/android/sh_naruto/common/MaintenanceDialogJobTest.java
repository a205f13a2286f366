package com.talbeza.android.sh_naruto.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * Job 6, maintenance: a server answer that means maintenance (-24, "H503") opens the maintenance
 * dialog, which shows the message that the notice host announces.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class MaintenanceDialogJobTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
    }

    @Test
    public void maintenanceCodeShowsTheAnnouncedMessage() {
        JobTestSupport.app();
        server.maintenanceMessage = "Back at 10:00";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertEquals(-24, MGConnectionManager.errorStringToCode("H503"));
        final AlertDialog dialog = MGDialogManager.showErrorCodeDialog(activity, -24, null);
        assertNotNull(dialog);
        final TextView message = (TextView) dialog.findViewById(R.id.txt_dialog_message);
        JobTestSupport.await(() -> "Back at 10:00".contentEquals(message.getText()), 10000);
    }
}
