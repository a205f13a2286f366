package com.talbeza.android.sh_naruto.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.preference.PublisPreferenceManager;
import com.talbeza.android.sh_naruto.preference.ScreenTestSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
        // The phone's Google account.
        shadowOf(AccountManager.get(app)).addAccount(new Account("reader@gmail.example", "com.google"));
        installPlayStore();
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

    /** The Play Store of a phone, at a current version, as MainActivity's start checks for subscriptions. */
    public static void installPlayStore() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 84000000;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
    }

    /** Signs in through the app's auth queue (no account: the device's user) and waits for the result. */
    public static Boolean signIn(PBApplication app, String account, String password) {
        final Boolean[] signedIn = new Boolean[1];
        app.getAccountManager().enqueueAuth(account, password, new MGAccountManager.AccountManagerAuthListener() {
            @Override
            public void onAuthResult(boolean result, int errCode, String errMessage) {
                signedIn[0] = result;
            }

            @Override
            public boolean onAuthError(int errorCode, String errorMessage) {
                return false;
            }
        });
        await(() -> signedIn[0] != null);
        return signedIn[0];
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

    /** Binds the download service for MGDownloadServiceManager as the platform does, signs in as on start, waits for the contents list. */
    public static void signInWithDownloads(PBApplication app) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MGDownloadService.class),
                Robolectric.setupService(MGDownloadService.class).onBind(null));
        ScreenTestSupport.signInAsOnStart();
        await(app.getContentsManager()::isContentsListReceived, 30000);
    }

    /** A title the user bought on the server, downloaded through the download service as after its purchase. */
    public static void downloadBought(PBApplication app, StubServer server, String cid) {
        signInWithDownloads(app);
        server.user(app.getDeviceId_2()).purchased.add(cid);
        final int[] result = {1};
        app.getDownloadManager().requestDownload(cid, false, (state, code, id, item, subContents) -> {
            result[0] = state == 1 ? code : result[0];
            return false;
        }, new DownloadPlan(false, false, false, false), false);
        await(() -> result[0] == 0, 30000);
    }

    /** The views of the type under root (depth first) that are set visible. */
    public static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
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

    /** The share list on show holds its three targets as drawn; taps the named one and returns the intent it starts. */
    public static Intent share(Activity activity, String target) {
        ShadowLooper.idleMainLooper();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> shown = new ArrayList<String>();
        for (TextView row : findAll(list, TextView.class)) {
            shown.add(row.getText().toString());
        }
        assertEquals(Arrays.asList("Twitter", "Facebook", "LINE"), shown);
        int row = shown.indexOf(target);
        list.performItemClick(list.getChildAt(row), row, row);
        return shadowOf(activity).getNextStartedActivity();
    }
}
