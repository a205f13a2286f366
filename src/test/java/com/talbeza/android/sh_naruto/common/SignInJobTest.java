package com.talbeza.android.sh_naruto.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talbeza.android.sh_naruto.PBApplication;

import org.junit.Before;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/**
 * Sign-in: the auth queue of the app's account manager creates a user and a session on the
 * stand-in server, the session cookie is kept for the next requests, and a request that meets an
 * ended session ("110") signs in again and is retried.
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
