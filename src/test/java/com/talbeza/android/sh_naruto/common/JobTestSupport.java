package com.talbeza.android.sh_naruto.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.preference.PublisPreferenceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Waiting for the background work of the data-layer job tests. */
public final class JobTestSupport {
    private JobTestSupport() {
    }

    /** The app's Application, with its storage set up as every screen does when it starts (CustomActivity). */
    public static PBApplication app() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        // The item caches are static: items of an earlier test's app (and its closed database) go.
        MGContentsManager.onlineItemCache.clearTotalItems();
        MGContentsManager.onlineItemCache.detailItems.clear();
        MGContentsManager.onlineItemCache.pageItems.clear();
        MGContentsManager.onlineItemCache.recentCache.evictAll();
        MGContentsManager.contentsListSnapshot = null;
        // The device's shared storage: Robolectric's external files root, mounted, with the
        // download target on it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Free space on every file system (1 GB in 4 KB blocks), as the downloads check it.
        ShadowStatFs.registerStats("/", 262144, 262144, 262144);
        StorageManager.refreshStoragePaths(app);
        try {
            // The mount list is static: read it again for this test's directories.
            Field stale = StorageManager.class.getDeclaredField("mountListStale");
            stale.setAccessible(true);
            stale.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(StorageManager.getMountedPaths().get(0)));
        StorageManager.refreshStoragePaths(app);
        PublisPreferenceManager.getInstance().setValue(R.string.setting_key_download_target, StorageManager.getDefaultPath());
        MGFileManager.StorageUpdateResult result = app.getFileManager().updateStorage(false);
        assertEquals(MGFileManager.StorageUpdateResult.OK, result);
        return app;
    }

    /** The first start, passed as a user does: "Agree" on the EULA, then "Skip" on the tutorial (30 s each at most). */
    public static void passEulaAndTutorial() {
        for (int button : new int[] {R.id.eula_button, R.id.layout_tutorial_skip_button}) {
            await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(button) != null, 30000);
            ShadowDialog.getLatestDialog().findViewById(button).performClick();
        }
    }

    /** Runs the main looper and waits until the condition holds, failing after 20 s. */
    public static void await(BooleanSupplier condition) {
        await(condition, 20000);
    }

    /** Runs the main looper and waits until the condition holds, failing after timeoutMillis. */
    public static void await(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Whether the server was asked for the path since its request list was cleared. */
    public static boolean asked(StubServer server, String path) {
        for (String request : new ArrayList<String>(server.requests)) {
            if (request.contains(path)) {
                return true;
            }
        }
        return false;
    }
}
