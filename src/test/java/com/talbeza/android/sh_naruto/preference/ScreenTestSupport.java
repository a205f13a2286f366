package com.talbeza.android.sh_naruto.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;
import com.talbeza.android.sh_naruto.sync.SyncConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What the shelf part's screen tests share: the storage the app needs, and waiting for its answers. */
public final class ScreenTestSupport {
    private ScreenTestSupport() {
    }

    /**
     * The storage that downloads and web caches use. On a device MainActivity takes it with
     * MGFileManager.updateStorage(); under Robolectric that finds no mounted storage (ERROR), so the
     * app's files directory is set as the one storage directly.
     */
    public static void prepareStorage() {
        String dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getAbsolutePath();
        MGFileManager.setStorageDirs(new String[] {dir}, new String[] {dir});
    }

    /**
     * Runs the main looper, giving the app's background threads real time, until an alert (not a
     * progress dialog) shows; returns its message, or null after 15 s.
     */
    public static String waitForAlert() {
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return null;
            }
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof AlertDialog && d.isShowing() && !(d instanceof ProgressDialog)) {
                TextView message = d.findViewById(android.R.id.message);
                if (message != null) {
                    return message.getText().toString();
                }
            }
        }
        return null;
    }

    /**
     * Starts the app's network connection as its first screen does, which signs the device in (users/create for
     * a new device), and waits for the sign-in result and the start-up sync that follows (15 s at most each).
     */
    public static void signInAsOnStart() {
        NetworkConnection connection = ((PBApplication) RuntimeEnvironment.getApplication()).getNetworkConnection();
        if (connection.connected && !connection.isAuthenticating) {
            return;
        }
        final boolean[] signedIn = {false};
        Observer observer = new Observer() {
            @Override
            public void update(Observable o, Object data) {
                ObserverNotificationInfo info = (ObserverNotificationInfo) data;
                if (info.networkConnectionInfo != null && info.networkConnectionInfo.notifyType
                        == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.AUTH_RESULT) {
                    signedIn[0] = true;
                }
            }
        };
        connection.addObserver(observer);
        connection.start();
        idleUntil(() -> signedIn[0]);
        connection.deleteObserver(observer);
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        idleUntil(() -> !app.getSyncManager().isSyncing(SyncConfig.SyncType.CONTENT)
                && !app.getSyncManager().isSyncing(SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND)
                && !app.getSyncManager().isSyncing(SyncConfig.SyncType.MAIN_SHELF)
                && !app.getDownloadManager().hasPendingRequests() && !app.getContentsManager().isProcessing());
    }

    /** Runs the main looper, giving the app's background threads real time, until the condition holds or 15 s pass. */
    private static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Presses a button of the alert on show; waitForAlert then waits for the next alert. */
    public static void press(int whichButton) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ShadowDialog.reset();
        d.getButton(whichButton).performClick();
        ShadowLooper.idleMainLooper();
        if (d.isShowing()) {
            d.dismiss();
        }
    }
}
