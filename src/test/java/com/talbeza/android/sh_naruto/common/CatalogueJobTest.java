package com.talbeza.android.sh_naruto.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talbeza.android.sh_naruto.PBApplication;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * Job 2, catalogue: the contents list update fetches the list pages from the stand-in server,
 * parses them into the online items and stores them in the contents list database, from which
 * the screens read a title's fields back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class CatalogueJobTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
    }

    @Test
    public void contentsListIsFetchedParsedStoredAndReadBack() {
        PBApplication app = JobTestSupport.app();
        final MGPurchaseContentsManager manager = app.getContentsManager();
        server.requests.clear();

        manager.onActivityStart();
        JobTestSupport.await(manager::isContentsListReceived, 30000);
        assertTrue(server.requests.toString(), JobTestSupport.asked(server, "/v1/contents"));

        MGOnlineContentsListItem episode = MGContentsManager.getOnlineItem("HL-E001");
        assertNotNull(episode);
        assertNotNull(episode.getName());
        // The row written for the title gives the same name back.
        assertEquals(episode.getName(), app.getDatabaseManager().contentListManager.getContentListField("HL-E001", "NAME"));
    }
}
