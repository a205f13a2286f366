package com.talbeza.android.sh_naruto.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.common.MGFileManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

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
     * Runs the main looper until the server has been asked, after its first {@code from} requests, a request
     * line containing {@code text} (e.g. the start-up sign-in); false after 15 s.
     */
    public static boolean waitForRequest(java.util.List<String> requests, int from, String text) {
        for (int i = 0; i < 300; i++) {
            synchronized (requests) {
                for (int j = from; j < requests.size(); j++) {
                    if (requests.get(j).contains(text)) {
                        return true;
                    }
                }
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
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
