package com.talbeza.android.sh_naruto.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.bookshelf.Bookshelf;
import com.talbeza.android.sh_naruto.bookshelf.BookshelfDB;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDownloadService;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_naruto.viewer.common.BookMarkListItem;

import android.app.Activity;
import android.content.ComponentName;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/**
 * Job 4, sync: the main-shelf sync puts the device's purchase on the main shelf; with an e-mail
 * account signed in, the CONTENT sync updates the contents list, then pushes the shelves and
 * bookmarks to the stand-in server and pulls the merged state back; the batch download fetches the
 * main shelf's title.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class SyncJobTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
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

    private static String get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.base() + path).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Starts the type's sync as the screens do and waits for its end. */
    private static SyncNotifyData syncAndWait(SyncManager syncManager, SyncConfig.SyncType type) {
        final AtomicReference<SyncNotifyData> end = new AtomicReference<SyncNotifyData>();
        assertTrue(syncManager.startSyncWithObserver(type, new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                SyncNotifyData data = (SyncNotifyData) arg;
                if (data.state == SyncNotifyData.State.SYNC_END) {
                    end.set(data);
                }
            }
        }));
        JobTestSupport.await(() -> end.get() != null, 30000);
        return end.get();
    }

    private static void assertOk(SyncNotifyData end) {
        assertTrue(end.type + " " + end.result + " " + server.requests, end.result == SyncNotifyData.Result.RESULT_OK
                || end.result == SyncNotifyData.Result.RESULT_OK_NOUPDATE);
    }

    private static boolean onShelf(Bookshelf shelf, String contentId) {
        shelf.reload(false);
        return shelf.getBookIds().contains(contentId);
    }

    @Test
    public void purchasesReachTheMainShelfShelvesAndBookmarksArePushedAndPulledAndTheShelfIsDownloaded() throws Exception {
        PBApplication app = JobTestSupport.app();
        // The platform binds the download service for MGDownloadServiceManager.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MGDownloadService.class),
                Robolectric.setupService(MGDownloadService.class).onBind(null));
        SyncManager syncManager = app.getSyncManager();
        assertEquals(Boolean.TRUE, JobTestSupport.signIn(app, null, ""));
        // This device owns a volume on the server.
        server.user(app.getDeviceId_2()).purchased.add("HL-V001");
        // The first screen's start fetches the contents list.
        app.getContentsManager().onActivityStart();
        JobTestSupport.await(() -> !app.getContentsManager().isUpdatingContents(), 30000);
        // The start-up shelf sync (no account yet) ends; run again, it puts the purchase on the main shelf.
        JobTestSupport.await(() -> !syncManager.isSyncing(SyncConfig.SyncType.MAIN_SHELF), 30000);
        assertTrue(syncManager.forceSync(SyncConfig.SyncType.MAIN_SHELF));
        assertOk(syncAndWait(syncManager, SyncConfig.SyncType.MAIN_SHELF));
        BookshelfDB.getInstance();
        final Bookshelf mainShelf = BookshelfDB.getMainShelf();
        assertEquals(Bookshelf.ShelfType.ALL_SHELF, mainShelf.shelfType);
        JobTestSupport.await(() -> onShelf(mainShelf, "HL-V001"));

        // With an e-mail account the content sync updates the contents list, then pushes and pulls
        // the shelves and the bookmarks.
        registerAccount(app.getDeviceId_2(), "sync@example.com", "pass1234");
        // A shelf of the user's own (what the shelf editor's "create" stores), the book opened and a bookmark on its
        // page 3 (what the viewer stores).
        BookshelfDB.getInstance().deleteShelf(new Bookshelf(null, "Mine", "", Bookshelf.SortType.NONE,
                Bookshelf.ShelfType.MY_SHELF, BookshelfDB.getInstance()));
        app.getDatabaseManager().saveShelfDate("HL-V001", "LAST_OPEN_DATE", new Date());
        BookMarkListItem mark = new BookMarkListItem();
        mark.contentId = "HL-V001";
        mark.pageNumber = 3;
        mark.timestamp = System.currentTimeMillis();
        MGContentsManager.saveBookMarks(app.getDatabaseManager(), new ArrayList<BookMarkListItem>(Arrays.asList(mark)));
        server.requests.clear();
        assertEquals(Boolean.TRUE, JobTestSupport.signIn(app, "sync@example.com", "pass1234"));
        // The sign-in itself starts the content sync, once the contents list is in (AccountAuthEventObserver).
        JobTestSupport.await(() -> JobTestSupport.asked(server, "/account_bookmark_info/pull")
                && !syncManager.isSyncing(SyncConfig.SyncType.CONTENT), 30000);
        assertTrue(server.requests.toString(), JobTestSupport.asked(server, "/v1/contents?"));
        assertTrue(server.requests.toString(), JobTestSupport.asked(server, "/account_shelf_info/push"));
        assertTrue(server.requests.toString(), JobTestSupport.asked(server, "/account_shelf_info/pull"));
        assertTrue(server.requests.toString(), JobTestSupport.asked(server, "/account_bookmark_info/push"));
        assertTrue(server.requests.toString(), JobTestSupport.asked(server, "/account_bookmark_info/pull"));
        assertTrue(onShelf(mainShelf, "HL-V001"));
        // Both are still on the device, and a second device signed in to the account pulls them.
        assertTrue(BookshelfDB.getShelves().stream().anyMatch(shelf -> "Mine".equals(shelf.title)));
        List<BookMarkListItem> marks = new ArrayList<BookMarkListItem>();
        app.getDatabaseManager().loadBookmarks(marks, "HL-V001");
        assertEquals(1, marks.size());
        assertEquals(3, marks.get(0).pageNumber);
        registerAccount("second-device", "sync@example.com", "pass1234");
        assertTrue(get("/account_shelf_info/pull?DID=second-device&LAST_SYNC=1970-01-01T00:00:00%2B0000").contains("\"Mine\""));
        String bookmarks = get("/account_bookmark_info/pull?DID=second-device&LAST_SYNC=1970-01-01T00:00:00%2B0000");
        assertTrue(bookmarks, bookmarks.matches(".*\"HL-V001\".*\"label\":\"3\".*"));

        // The batch download (from the shelf screen) fetches the main shelf's titles.
        ActivitySettingUtils.addActivity(Robolectric.buildActivity(Activity.class).setup().get());
        server.requests.clear();
        assertOk(syncAndWait(syncManager, SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL));
        final MGOnlineContentsListItem item = MGContentsManager.getOnlineItem("HL-V001");
        JobTestSupport.await(item::isPurchasedAndDownloaded, 30000);
        assertTrue(server.requests.toString(), JobTestSupport.asked(server, "/user_contents/check"));
        assertTrue(server.requests.toString(), JobTestSupport.asked(server, "/books/"));
    }
}
