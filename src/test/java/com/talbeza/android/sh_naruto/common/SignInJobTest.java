package com.talbeza.android.sh_naruto.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.talbeza.android.sh_naruto.PBApplication;

import org.junit.Before;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/**
 * Sign-in: the auth queue of the app's account manager creates a user and a session on the
 * stand-in server, the session cookie is kept for the next requests, and a request that meets an
 * ended session ("110") signs in again and is retried; when that sign-in fails, the request's listener hears it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class SignInJobTest {
    private static StubServer server;
    private PBApplication app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
    }

    @Before
    public void setUp() {
        app = JobTestSupport.app();
        server.requests.clear();
    }

    /** The contents list update that the sign-in starts ends before the next test. */
    @After
    public void waitForUpdate() {
        JobTestSupport.await(() -> !app.getContentsManager().isUpdatingContents(), 30000);
    }

    @Test
    public void firstStartCreatesUserAndSessionAndExpiredSessionSignsInAgain() {
        assertEquals(Boolean.TRUE, JobTestSupport.signIn(app, null, ""));
        // The server knows a user for the device (made by users/create on the first start) and
        // gave this start a session.
        assertNotNull(server.user(app.getDeviceId_2()));
        assertTrue(server.requests.toString(), JobTestSupport.asked(server, "/user_sessions/create"));

        // The kept cookie opens the coin balance without another sign-in.
        server.requests.clear();
        assertEquals(CoinManager.CoinManagerResult.RESULT_OK, coinInfo(app.getCoinManager()));
        assertTrue(!JobTestSupport.asked(server, "/user_sessions/create"));

        // An ended session answers "110": the app signs in again and the request succeeds.
        server.expireSessions();
        server.requests.clear();
        assertEquals(CoinManager.CoinManagerResult.RESULT_OK, coinInfo(app.getCoinManager()));
        assertTrue(server.requests.toString(), JobTestSupport.asked(server, "/user_sessions/create"));
    }

    /** The reading-bonus check meets an ended session, and signing in again fails: its listener hears the failure. */
    @Test
    public void failedSignInAgainReachesTheAlreadyAchievedCheck() throws Exception {
        passwordChangedOnAnotherDevice("achieves@example.com");
        final AtomicReference<CoinManager.CoinManagerResponse> response = new AtomicReference<CoinManager.CoinManagerResponse>();
        app.getCoinManager().new NotifyContentAlreadyAchievesTask(app, "HL-E0000001", (r, info, histories) -> response.set(r))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        JobTestSupport.await(() -> response.get() != null);
        assertNotEquals(CoinManager.CoinManagerResult.RESULT_OK, response.get().result);
    }

    /** The custom-event histories meet an ended session, and signing in again fails: their listener hears the failure. */
    @Test
    public void failedSignInAgainReachesTheCustomEventHistories() throws Exception {
        passwordChangedOnAnotherDevice("histories@example.com");
        final AtomicReference<CoinManager.CoinManagerResponse> response = new AtomicReference<CoinManager.CoinManagerResponse>();
        app.getCoinManager().new GetCustomEventHistoriesTask(app, "1", "20", "2", (r, histories) -> response.set(r))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        JobTestSupport.await(() -> response.get() != null);
        assertNotEquals(CoinManager.CoinManagerResult.RESULT_OK, response.get().result);
    }

    /** The device signed in with an e-mail account whose password another device then changed; the session ends. */
    private void passwordChangedOnAnotherDevice(String mail) throws Exception {
        assertEquals(Boolean.TRUE, JobTestSupport.signIn(app, null, ""));
        post("/accounts/register?DID=" + app.getDeviceId_2() + "&USER_ID=" + URLEncoder.encode(mail, "UTF-8") + "&PASSWORD=old1234");
        assertEquals(Boolean.TRUE, JobTestSupport.signIn(app, mail, "old1234"));
        post("/accounts/update?USER_ID=" + URLEncoder.encode(mail, "UTF-8") + "&PASSWORD=old1234&PIN2=new1234");
        server.expireSessions();
    }

    private static void post(String pathAndQuery) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.base() + pathAndQuery).openConnection();
        c.setRequestMethod("POST");
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    private static CoinManager.CoinManagerResult coinInfo(CoinManager coinManager) {
        final AtomicReference<CoinManager.CoinManagerResult> result = new AtomicReference<CoinManager.CoinManagerResult>();
        coinManager.updateCoinInfo(new CoinManager.GetCoinInfoListener() {
            @Override
            public void onGetCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo coinInfo) {
                result.set(response.result);
            }
        });
        JobTestSupport.await(() -> result.get() != null, 20000);
        return result.get();
    }
}
