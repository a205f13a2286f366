package com.talbeza.android.sh_naruto.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.bookshelf.Bookshelf;
import com.talbeza.android.sh_naruto.bookshelf.BookshelfDB;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDownloadService;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_naruto.preference.AccountAuthActivity;
import com.talbeza.android.sh_naruto.preference.SettingActivity;
import com.talbeza.android.sh_naruto.preference.SettingActivityTest;
import com.talbeza.android.sh_naruto.viewer.common.BookMarkListItem;

import android.app.Activity;
import android.content.ComponentName;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.lang.reflect.Field;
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
 * Sync: the main-shelf sync puts the device's purchase on the main shelf; with an e-mail
 * account signed in, the CONTENT sync updates the contents list, then pushes the shelves and
 * bookmarks to the stand-in server and pulls the merged state back; the batch download fetches the
 * main shelf's title. Then a second device signs in to the account and shows the shelves with their books.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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
        server.user(app.getDeviceId_2()).purchased.add("HL-V0000001");
        // The start-up shelf sync (no account yet) ends; the first screen's start then fetches the contents list.
        JobTestSupport.await(() -> !syncManager.isSyncing(SyncConfig.SyncType.MAIN_SHELF), 30000);
        app.getContentsManager().onActivityStart();
        JobTestSupport.await(() -> !app.getContentsManager().isUpdatingContents(), 30000);
        // Run again, the shelf sync puts the purchase on the main shelf.
        assertTrue(syncManager.forceSync(SyncConfig.SyncType.MAIN_SHELF));
        assertOk(syncAndWait(syncManager, SyncConfig.SyncType.MAIN_SHELF));
        BookshelfDB.getInstance();
        final Bookshelf mainShelf = BookshelfDB.getMainShelf();
        assertEquals(Bookshelf.ShelfType.ALL_SHELF, mainShelf.shelfType);
        JobTestSupport.await(() -> onShelf(mainShelf, "HL-V0000001"));

        // With an e-mail account the content sync updates the contents list, then pushes and pulls
        // the shelves and the bookmarks.
        registerAccount(app.getDeviceId_2(), "sync@example.com", "pass1234");
        // A shelf of the user's own (what the shelf editor's "create" stores), the book opened and a bookmark on its
        // page 3 (what the viewer stores).
        Bookshelf mine = new Bookshelf(null, "Mine", "", Bookshelf.SortType.NONE, Bookshelf.ShelfType.MY_SHELF, BookshelfDB.getInstance());
        BookshelfDB.getInstance().deleteShelf(mine);
        mine.saveBookIds(Arrays.asList("HL-V0000001"));
        app.getDatabaseManager().saveShelfDate("HL-V0000001", "LAST_OPEN_DATE", new Date());
        BookMarkListItem mark = new BookMarkListItem();
        mark.contentId = "HL-V0000001";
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
        assertTrue(onShelf(mainShelf, "HL-V0000001"));
        // Both are still on the device.
        assertShelvesAndBookmark(app);

        // The batch download (from the shelf screen) fetches the main shelf's titles.
        ActivitySettingUtils.addActivity(Robolectric.buildActivity(Activity.class).setup().get());
        server.requests.clear();
        assertOk(syncAndWait(syncManager, SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL));
        final MGOnlineContentsListItem item = MGContentsManager.getOnlineItem("HL-V0000001");
        JobTestSupport.await(item::isPurchasedAndDownloaded, 30000);
        assertTrue(server.requests.toString(), JobTestSupport.asked(server, "/user_contents/check"));
        assertTrue(server.requests.toString(), JobTestSupport.asked(server, "/books/"));
    }

    private static void assertShelvesAndBookmark(PBApplication app) {
        List<BookMarkListItem> marks = new ArrayList<BookMarkListItem>();
        JobTestSupport.await(() -> {
            marks.clear();
            app.getDatabaseManager().loadBookmarks(marks, "HL-V0000001");
            return marks.size() == 1 && onShelf(BookshelfDB.getMainShelf(), "HL-V0000001") && BookshelfDB.getShelves().stream()
                    .anyMatch(shelf -> "Mine".equals(shelf.title) && onShelf(shelf, "HL-V0000001"));
        }, 30000);
        assertEquals(3, marks.get(0).pageNumber);
    }

    /** Another phone: its own device id (from ANDROID_ID) and, as each test, fresh app data. */
    public static class SecondDevice extends PBApplication {
        @Override
        public void onCreate() {
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "second-device");
            super.onCreate();
        }
    }

    /** After the first device's test: a second device signs in to the account from the settings and gets its shelves, books and bookmark. */
    @Test
    @Config(application = SecondDevice.class)
    public void secondDeviceSignedInFromTheSettingsShowsTheShelvesWithTheirBooks() throws Exception {
        // A new process: the shelves of the first device's app (kept in a static field) go.
        Field shelves = BookshelfDB.class.getDeclaredField("instance");
        shelves.setAccessible(true);
        shelves.set(null, null);
        PBApplication app = JobTestSupport.app();
        JobTestSupport.signInWithDownloads(app);
        AccountAuthActivity screen = Robolectric.buildActivity(AccountAuthActivity.class, SettingActivityTest.tapItem(
                Robolectric.buildActivity(SettingActivity.class).setup().get(), R.string.setting_item_signin)).setup().get();
        ((EditText) screen.findViewById(R.id.signin_mail_address)).setText("sync@example.com");
        ((EditText) screen.findViewById(R.id.signin_password)).setText("pass1234");
        screen.findViewById(R.id.signin_btn_signin).performClick();
        assertShelvesAndBookmark(app);
    }
}
