package com.talbeza.android.sh_naruto.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.talbeza.android.sh_naruto.PBApplication;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/**
 * PPV: a pay-per-view right bought with coins is fetched back with the rights of the user,
 * and once deleted it is gone from them; an episode rented twice is reported as rented already.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class PpvRightsJobTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
    }

    /** The contents list update that the sign-in starts ends before the next test. */
    @After
    public void waitForUpdate() {
        JobTestSupport.await(() -> !((PBApplication) org.robolectric.RuntimeEnvironment.getApplication()).getContentsManager().isUpdatingContents(), 30000);
    }

    @Test
    public void boughtRightIsFetchedAndDeleted() {
        PBApplication app = JobTestSupport.app();
        JobTestSupport.signIn(app, null, "");
        PpvManager ppv = app.getContentsManager().ppvManager;

        final AtomicReference<PpvRights> posted = new AtomicReference<PpvRights>();
        ppv.postPpvRights("HL-E0000002", "30", new PpvManager.PostPpvRightsListener() {
            @Override
            public void onPpvRightsPosted(MGConnectionManager.MGResponse response, PpvRights rights) {
                posted.set(rights);
            }
        });
        JobTestSupport.await(() -> posted.get() != null, 20000);
        assertEquals("HL-E0000002", posted.get().contentId);

        PpvRights[] rights = fetch(ppv);
        assertEquals(1, rights.length);
        assertEquals("HL-E0000002", rights[0].contentId);

        final AtomicReference<MGConnectionManager.MGResponse> deleted = new AtomicReference<MGConnectionManager.MGResponse>();
        ppv.deletePpvRights(rights[0].id, new PpvManager.DeletePpvRightsListener() {
            @Override
            public void onPpvRightsDeleted(MGConnectionManager.MGResponse response) {
                deleted.set(response);
            }
        });
        JobTestSupport.await(() -> deleted.get() != null, 20000);
        assertEquals(0, fetch(ppv).length);

        // A rental with a medal the user holds, posted as the series screen does (the medal of the coin info, the
        // work, the episode's short id): the server stores the episode's rental and uses the medal up.
        StubServer.User user = server.user(app.getDeviceId_2());
        user.medals.put("w0001", 1);
        final AtomicReference<CoinInfo> coins = new AtomicReference<CoinInfo>();
        app.getCoinManager().getCoinInfo((response, info) -> coins.set(info));
        JobTestSupport.await(() -> coins.get() != null, 20000);
        final AtomicReference<Integer> rented = new AtomicReference<Integer>();
        ppv.postPpvRentalRight2(coins.get().findWorkMedal("w0001").name, "w0001", "hl-e0000003", (result, right) -> rented.set(result));
        JobTestSupport.await(() -> rented.get() != null, 20000);
        assertEquals(Integer.valueOf(0), rented.get());
        assertEquals("HL-E0000003", user.rentalRights.get(0).get("content_id").getAsString());
        assertEquals(Integer.valueOf(0), user.medals.get("w0001"));
        // The same episode again: the server answers that it is rented already.
        rented.set(null);
        ppv.postPpvRentalRight2(coins.get().findWorkMedal("w0001").name, "w0001", "hl-e0000003", (result, right) -> rented.set(result));
        JobTestSupport.await(() -> rented.get() != null, 20000);
        assertEquals(Integer.valueOf(-26), rented.get());
    }

    private static PpvRights[] fetch(PpvManager ppv) {
        final AtomicReference<PpvRights[]> result = new AtomicReference<PpvRights[]>();
        ppv.getPpvRights(new PpvManager.GetPpvRightsListener() {
            @Override
            public void onPpvRightsReceived(MGConnectionManager.MGResponse response, PpvRights[] rights) {
                result.set(rights == null ? new PpvRights[0] : rights);
            }
        });
        JobTestSupport.await(() -> result.get() != null, 20000);
        assertNotNull(result.get());
        return result.get();
    }
}
