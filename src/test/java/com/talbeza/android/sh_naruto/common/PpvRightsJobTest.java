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
 * Job 4, PPV: a pay-per-view right bought with coins is fetched back with the rights of the user,
 * and once deleted it is gone from them.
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
        ppv.postPpvRights("HL-E002", "30", new PpvManager.PostPpvRightsListener() {
            @Override
            public void onPpvRightsPosted(MGConnectionManager.MGResponse response, PpvRights rights) {
                posted.set(rights);
            }
        });
        JobTestSupport.await(() -> posted.get() != null, 20000);
        assertEquals("HL-E002", posted.get().contentId);

        PpvRights[] rights = fetch(ppv);
        assertEquals(1, rights.length);
        assertEquals("HL-E002", rights[0].contentId);

        final AtomicReference<MGConnectionManager.MGResponse> deleted = new AtomicReference<MGConnectionManager.MGResponse>();
        ppv.deletePpvRights(rights[0].id, new PpvManager.DeletePpvRightsListener() {
            @Override
            public void onPpvRightsDeleted(MGConnectionManager.MGResponse response) {
                deleted.set(response);
            }
        });
        JobTestSupport.await(() -> deleted.get() != null, 20000);
        assertEquals(0, fetch(ppv).length);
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
