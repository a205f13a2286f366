package com.talbeza.android.sh_naruto.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.bookshelf.Bookshelf;
import com.talbeza.android.sh_naruto.bookshelf.BookshelfDB;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.StorageManager;
import com.talbeza.android.sh_naruto.preference.PublisPreferenceManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.os.Environment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Job 4, sync: with an e-mail account signed in, the CONTENT sync pushes this device's shelves and
 * bookmarks to the stand-in server and pulls the merged state back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class SyncJobTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static boolean asked(String path) {
        for (String request : new ArrayList<String>(server.requests)) {
            if (request.contains(path)) {
                return true;
            }
        }
        return false;
    }

    /** Setup: the account exists on the server for this device (what the account screens register). */
    private static void registerAccount(String did, String email, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.base() + "/accounts/register").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String body = "DID=" + URLEncoder.encode(did, "UTF-8") + "&USER_ID=" + URLEncoder.encode(email, "UTF-8")
                + "&PASSWORD=" + URLEncoder.encode(password, "UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    private static Boolean signIn(PBApplication app, String account, String password) {
        final AtomicReference<Boolean> signedIn = new AtomicReference<Boolean>();
        app.getAccountManager().enqueueAuth(account, password, new MGAccountManager.AccountManagerAuthListener() {
            @Override
            public void onAuthResult(boolean result, int errCode, String errMessage) {
                signedIn.set(result);
            }

            @Override
            public boolean onAuthError(int errorCode, String errorMessage) {
                return false;
            }
        });
        await(() -> signedIn.get() != null);
        return signedIn.get();
    }

    /**
     * The device's shared storage, mounted, as the screens find it when they start (see common's
     * JobTestSupport): the contents list update that the screen starts writes there.
     */
    private static void mountStorage(PBApplication app) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageManager.refreshStoragePaths(app);
        try {
            Field stale = StorageManager.class.getDeclaredField("mountListStale");
            stale.setAccessible(true);
            stale.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(StorageManager.getMountedPaths().get(0)));
        StorageManager.refreshStoragePaths(app);
        try {
            Method defaultPath = StorageManager.class.getDeclaredMethod("getDefaultPath");
            defaultPath.setAccessible(true);
            PublisPreferenceManager.getInstance().setValue(R.string.setting_key_download_target, (String) defaultPath.invoke(null));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        assertEquals(MGFileManager.StorageUpdateResult.OK, app.getFileManager().updateStorage(false));
    }

    @Test
    public void shelvesAndBookmarksArePushedAndPulled() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        mountStorage(app);
        assertEquals(Boolean.TRUE, signIn(app, null, ""));
        registerAccount(app.getDeviceId_2(), "sync@example.com", "pass1234");
        assertEquals(Boolean.TRUE, signIn(app, "sync@example.com", "pass1234"));
        assertEquals("sync@example.com", app.getAccountManager().getAccount());

        // The shelves the bookshelf builds on its first use (the presets, with the main shelf).
        // (The singleton outlives the previous test's app and database in this JVM: it is dropped first.)
        java.lang.reflect.Field instance = BookshelfDB.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        BookshelfDB.getInstance();
        assertEquals(Bookshelf.ShelfType.ALL_SHELF, BookshelfDB.getMainShelf().shelfType);
        server.requests.clear();
        final AtomicReference<SyncNotifyData> end = new AtomicReference<SyncNotifyData>();
        SyncManager syncManager = app.getSyncManager();
        assertTrue(syncManager.startSyncWithObserver(SyncConfig.SyncType.CONTENT, new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                SyncNotifyData data = (SyncNotifyData) arg;
                if (data.type == SyncConfig.SyncType.CONTENT && data.state == SyncNotifyData.State.SYNC_END) {
                    end.set(data);
                }
            }
        }));
        await(() -> end.get() != null);
        assertTrue(String.valueOf(end.get().result), end.get().result == SyncNotifyData.Result.RESULT_OK
                || end.get().result == SyncNotifyData.Result.RESULT_OK_NOUPDATE);
        String requests = server.requests.toString();
        assertTrue(requests, asked("/account_shelf_info/"));
        assertTrue(requests, asked("/account_bookmark_info/"));
    }
}
