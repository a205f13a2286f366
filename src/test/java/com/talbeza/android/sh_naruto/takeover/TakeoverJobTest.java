package com.talbeza.android.sh_naruto.takeover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Environment;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.TakeoverManager;
import com.talbeza.android.sh_naruto.takeover.model.TakeoverCodeData;
import com.talbeza.android.sh_naruto.takeover.model.TakeoverPostStoreServerResult;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Job 3, takeover: the stand-in server issues this device's code, and a code it does not know
 * comes back as its "407" error, which the restore reports as a code that does not exist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class TakeoverJobTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Test
    public void codeIsIssuedAndAnUnknownCodeIsReportedAsNotExisting() {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.getFileManager().updateStorage(false);
        final AtomicReference<Boolean> signedIn = new AtomicReference<Boolean>();
        app.getAccountManager().enqueueAuth(null, "", new MGAccountManager.AccountManagerAuthListener() {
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
        assertEquals(Boolean.TRUE, signedIn.get());

        TakeoverManager manager = app.getTakeoverManager();
        // The issuing request of GetTakeoverCodeFromServerTask, off the main thread as the task runs it.
        final AtomicReference<MGConnectionManager.MGResponse> issued = new AtomicReference<MGConnectionManager.MGResponse>();
        final String userId = manager.userId;
        new Thread(() -> issued.set(MGConnectionManager.connectTakeoverCode(userId))).start();
        await(() -> issued.get() != null);
        TakeoverCodeData code = TakeoverConnectTools.parseTakeoverCodeData(issued.get().body);
        assertNotNull(code);
        assertTrue(code.code, code.code.matches("[0-9]{8}"));
        assertEquals(server.user(app.getDeviceId_2()).takeoverCode, code.code);

        Shadows.shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        final AtomicReference<TakeoverManager.PostTakeoverCodeResult> result = new AtomicReference<TakeoverManager.PostTakeoverCodeResult>();
        final AtomicReference<TakeoverPostStoreServerResult> answer = new AtomicReference<TakeoverPostStoreServerResult>();
        manager.new PostTakeoverToServerTask(new TakeoverManager.PostTakeoverCodeListener() {
            @Override
            public void onPostResult(TakeoverManager.PostTakeoverCodeResult r, TakeoverPostStoreServerResult serverResult) {
                answer.set(serverResult);
                result.set(r);
            }
        }, "00000000").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        await(() -> result.get() != null);
        assertEquals(TakeoverManager.PostTakeoverCodeResult.NOT_EXIST_TAKEOVER_CODE, result.get());
        assertEquals(-39, answer.get().resultCode);
    }
}
