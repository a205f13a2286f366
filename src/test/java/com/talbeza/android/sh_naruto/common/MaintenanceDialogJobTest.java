package com.talbeza.android.sh_naruto.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/**
 * Maintenance: a server answer that means maintenance (-24, "H503") opens the maintenance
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

    /**
     * A server in maintenance answers the sign-in of the start 503: the network connection reports
     * -24, MainActivity's error dialog for it is the maintenance dialog, and the page that the 503
     * names holds the message.
     */
    @Test
    public void signInDuringMaintenanceShowsTheMaintenanceDialog() throws Exception {
        PBApplication app = JobTestSupport.app();
        server.maintenanceMessage = "Back at 10:00";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicReference<ObserverNotificationInfo.NetworkConnectionInfo> auth = new AtomicReference<>();
        app.getNetworkConnection().addObserver((observable, data) -> {
            ObserverNotificationInfo.NetworkConnectionInfo info = ((ObserverNotificationInfo) data).networkConnectionInfo;
            if (info != null && info.notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.AUTH_RESULT) {
                auth.set(info);
            }
        });

        app.getNetworkConnection().resume();
        JobTestSupport.await(() -> auth.get() != null, 20000);
        assertFalse(auth.get().success);
        assertEquals(-24, auth.get().errorCode);
        final AlertDialog dialog = MGDialogManager.showNetworkErrorDialog(activity, auth.get());
        assertNotNull(dialog);
        final TextView message = (TextView) dialog.findViewById(R.id.txt_dialog_message);
        JobTestSupport.await(() -> "Back at 10:00".contentEquals(message.getText()), 10000);

        // The search screens show the page of the 503's iframe.
        FutureTask<String> page = new FutureTask<String>(MGConnectionManager::getMaintenanceModeErrorString);
        new Thread(page).start();
        assertEquals("Back at 10:00", page.get());
    }
}
