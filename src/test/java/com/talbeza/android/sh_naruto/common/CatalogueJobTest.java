/*
 * Exercises the contents list. An observer on the network connection records the result of the
 * list update that resume starts, and the same item is then read through the in-memory lookup and
 * from the contents list database; a refresh afterwards must keep a download's status on the
 * replacement item. The second test writes content ids for two list pages in separate transactions
 * and checks that each page reads back only its own ids, in the order given.
 */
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

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/**
 * Catalogue: when a screen comes to the front the network connection signs in and loads the
 * contents list; its pages are parsed, stored in the contents list database and read back, by
 * content id as the store screens read them and from the database.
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
    public void listIsFetchedStoredAndReadBack() {
        PBApplication app = JobTestSupport.app();
        final MGPurchaseContentsManager manager = app.getContentsManager();
        final AtomicReference<Boolean> loaded = new AtomicReference<Boolean>();
        // The observer sees every notification; only UPDATE_CONTENTS_RESULT carries the outcome,
        // and its success flag ends the wait below.
        app.getNetworkConnection().addObserver((observable, data) -> {
            ObserverNotificationInfo.NetworkConnectionInfo info = ((ObserverNotificationInfo) data).networkConnectionInfo;
            if (info != null && info.notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.UPDATE_CONTENTS_RESULT) {
                loaded.set(info.success);
            }
        });

        app.getNetworkConnection().resume();
        // Up to 30000 ms, since sign-in and the list fetch both go to the server.
        JobTestSupport.await(() -> loaded.get() != null, 30000);
        assertEquals(Boolean.TRUE, loaded.get());
        assertTrue(JobTestSupport.asked(server, "/v1/contents"));

        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem("HL-V0000001");
        assertNotNull(item);
        assertEquals("Harbor Lights 1", item.getName());

        Map<String, MGOnlineContentsListItem> stored = new HashMap<String, MGOnlineContentsListItem>();
        // Reads the stored list into a map keyed by content id, under the same read and write
        // locks as the in-memory list.
        manager.databaseManager.contentListManager.loadCategorizedList(stored, MGContentsManager.contentsReadLock,
                MGContentsManager.contentsWriteLock, 0);
        assertNotNull(stored.get("HL-V0000001"));
        assertEquals("Harbor Lights 1", stored.get("HL-V0000001").getName());

        // A download in progress survives the next list update, which puts a new item in its place.
        item.setStatus(ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING);
        manager.refreshPurchasedContents();
        // The refresh runs in contentsSyncTask, so checks wait until it stops running.
        JobTestSupport.await(() -> !manager.contentsSyncTask.running, 30000);
        // The update builds a new item object, yet the downloading status is carried over to it.
        assertTrue(item != MGContentsManager.getOnlineItem("HL-V0000001"));
        assertEquals(ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING, MGContentsManager.getOnlineItem("HL-V0000001").getStatus());
    }

    @Test
    public void idsStoredForALaterPageAreReadBackFromThatPage() {
        MGPurchaseContentsManager manager = JobTestSupport.app().getContentsManager();
        MGContentListDatabaseManager ids = manager.databaseManager.contentListManager;
        // The lambda returns 0 when onListDatabase succeeds and 1 otherwise; page 0 is written
        // first, then page 1 in its own transaction.
        ids.runInTransaction(db -> new ContentsV1ToolAddProcess(manager.contentsV1Tool, Arrays.asList("P0-A", "P0-B"))
                .onListDatabase(db, 0, false) ? 0 : 1);
        ids.runInTransaction(db -> new ContentsV1ToolAddProcess(manager.contentsV1Tool, Arrays.asList("P1-A"))
                .onListDatabase(db, 1, false) ? 0 : 1);
        // Writing page 1 leaves page 0 untouched: each page returns only its own ids, in insertion
        // order.
        assertEquals(Arrays.asList("P1-A"), ids.getContentIds(ids.getDatabase(), 1));
        assertEquals(Arrays.asList("P0-A", "P0-B"), ids.getContentIds(ids.getDatabase(), 0));
    }
}
