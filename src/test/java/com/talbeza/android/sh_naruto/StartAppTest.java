package com.talbeza.android.sh_naruto;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.common.JobTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start: launches the app as the home screen does (MAIN/LAUNCHER on the launcher activity,
 * with the Application class of the manifest), follows the activities it starts, lets the splash
 * pass, prints what the first screen shows and saves a screenshot to target/start-screen.png.
 * Left out of the test run by the pom and run by name (see README); the stand-in server
 * (stubserver.StubServer) is started first and the app pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    private static final String PACKAGE = "com.talbeza.android.sh_naruto";

    /** The stand-in server runs before the Application starts (its start-up syncs call it). */
    @BeforeClass
    public static void startServer() throws Exception {
        try {
            Class.forName("stubserver.StubServer").getMethod("shared").invoke(null);
        } catch (ClassNotFoundException e) {
            // reported by start()
        }
    }

    @Test
    public void start() throws Exception {
        try {
            // The stand-in server of stubs/server, pointed at by the app's host settings.
            Object server = Class.forName("stubserver.StubServer").getMethod("shared").invoke(null);
            System.out.println("[start] stand-in server: " + server.getClass().getMethod("base").invoke(server));
        } catch (ClassNotFoundException e) {
            System.out.println("[start] no stand-in server; the app keeps its placeholder hosts");
        }
        System.out.println("[start] application: " + RuntimeEnvironment.getApplication().getClass().getName());
        mountSharedStorage();
        // The phone's Google account.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("reader@gmail.example", "com.google"));

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(PACKAGE, PACKAGE + ".main.ToMainActivityAndOtherTranslatorActivity");
        Activity current = null;
        // Follow the chain of started activities (launcher -> MainActivity, ...), at most a few.
        for (int hop = 0; hop < 4 && intent != null; hop++) {
            String className = intent.getComponent() == null ? null : intent.getComponent().getClassName();
            if (className == null) {
                break;
            }
            System.out.println("[start] starting " + className);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(className);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            current = controller.get();
            idle(3000);
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (!current.isFinishing()) {
                break;
            }
        }
        if (current == null) {
            System.out.println("[start] no activity was started");
            return;
        }
        // A first start: after the splash the user agrees to the EULA and skips the tutorial.
        JobTestSupport.passEulaAndTutorial();
        System.out.println("[start] EULA agreed, tutorial skipped");
        idle(5000);
        System.out.println("[start] first screen: " + current.getClass().getName());
        View root = current.getWindow().getDecorView();
        dump(root, "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("[start] dialog on top of it:");
                dump(dialog.getWindow().getDecorView(), "  ");
            }
        }
        File out = new File("target/start-screen.png");
        saveScreenshot(root, out);
        System.out.println("[start] screenshot: " + out.getAbsolutePath());
    }

    /**
     * The device's shared storage, as on a phone: mounted, one root holding the app's external
     * files (Robolectric starts with it removed, and with those files under another root than
     * Environment.getExternalStorageDirectory()), and the app told that it was mounted; with the
     * Play Store installed.
     */
    public static void mountSharedStorage() {
        File root = Environment.getExternalStorageDirectory();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
        // Free space on every file system (1 GB in 4 KB blocks), as the main screen checks it.
        ShadowStatFs.registerStats("/", 262144, 262144, 262144);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(root)));
        ShadowLooper.idleMainLooper();
        JobTestSupport.installPlayStore();
        System.out.println("[start] shared storage: " + root);
    }

    private static void idle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            try {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            } catch (RuntimeException e) {
                // Report what broke and go on, so the screen as far as it got is still shown.
                System.out.println("[start] error on the main thread: " + e);
                StackTraceElement[] trace = e.getStackTrace();
                for (int i = 0; i < Math.min(6, trace.length); i++) {
                    System.out.println("[start]     at " + trace[i]);
                }
            }
        }
    }

    private static void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                id = "";
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println("[start]" + indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static void saveScreenshot(View root, File out) throws Exception {
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        out.getParentFile().mkdirs();
        FileOutputStream stream = new FileOutputStream(out);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } finally {
            stream.close();
        }
    }
}
