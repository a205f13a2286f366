package com.talbeza.android.sh_naruto.takeover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.os.AsyncTask;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.TakeoverManager;
import com.talbeza.android.sh_naruto.takeover.model.TakeoverCodeData;
import com.talbeza.android.sh_naruto.takeover.model.TakeoverPostStoreServerResult;

import com.talbeza.android.sh_naruto.common.JobTestSupport;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/**
 * Job 3, takeover: the stand-in server issues this device's code, a code it does not know comes
 * back as its "407" error, which the restore reports as a code that does not exist, and another
 * device's code brings that device's purchases to this one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class TakeoverJobTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
    }

    @Test
    public void codeIsIssuedAnUnknownCodeIsRefusedAndAnotherDevicesCodeRestores() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        assertEquals(Boolean.TRUE, JobTestSupport.signIn(app, null, ""));

        TakeoverManager manager = app.getTakeoverManager();
        // The issuing request of GetTakeoverCodeFromServerTask, off the main thread as the task runs it.
        final AtomicReference<MGConnectionManager.MGResponse> issued = new AtomicReference<MGConnectionManager.MGResponse>();
        final String userId = manager.userId;
        new Thread(() -> issued.set(MGConnectionManager.connectTakeoverCode(userId))).start();
        JobTestSupport.await(() -> issued.get() != null);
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
        JobTestSupport.await(() -> result.get() != null);
        assertEquals(TakeoverManager.PostTakeoverCodeResult.NOT_EXIST_TAKEOVER_CODE, result.get());
        assertEquals(-39, answer.get().resultCode);

        // Another device's code brings its purchases here. The Drive copy has no signed-in account
        // (FAIL_TO_SAVE_DRIVE), which the screen treats as a restore that succeeded.
        String otherCode = otherDeviceCode("HL-E002");
        result.set(null);
        manager.new PostTakeoverToServerTask(new TakeoverManager.PostTakeoverCodeListener() {
            @Override
            public void onPostResult(TakeoverManager.PostTakeoverCodeResult r, TakeoverPostStoreServerResult serverResult) {
                result.set(r);
            }
        }, otherCode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        JobTestSupport.await(() -> result.get() != null);
        assertEquals(TakeoverManager.PostTakeoverCodeResult.FAIL_TO_SAVE_DRIVE, result.get());
        assertTrue(server.user(app.getDeviceId_2()).purchased.contains("HL-E002"));
    }

    /** Setup: another device signs in on the server, owns the content and is issued a takeover code. */
    private static String otherDeviceCode(String contentId) throws Exception {
        post("/users/create", "DID=other-device", null);
        String cookie = post("/user_sessions/create", "DID=other-device", null).split(";")[0];
        server.user("other-device").purchased.add(contentId);
        HttpURLConnection c = (HttpURLConnection) new URL(server.base() + "/api4app/v1/users/my/takeover_code?did=other-device").openConnection();
        c.setRequestProperty("Cookie", cookie);
        try (InputStream in = c.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return JsonParser.parseString(body).getAsJsonObject().get("takeover_code").getAsString();
        }
    }

    /** POSTs the form and returns the Set-Cookie header. */
    private static String post(String path, String form, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.base() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        c.getResponseCode();
        return String.valueOf(c.getHeaderField("Set-Cookie"));
    }
}
