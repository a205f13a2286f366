package com.talbeza.android.sh_naruto.viewer.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.bookshelf.BookshelfDB;
import com.talbeza.android.sh_naruto.bookshelf.ShelfActivity;
import com.talbeza.android.sh_naruto.common.CoinDownloadJobTest;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.talbeza.android.sh_naruto.common.DownloadPlan;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGNativeManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;
import com.talbeza.android.sh_naruto.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_naruto.main.MainActivity;
import com.talbeza.android.sh_naruto.main.ToMainActivityAndOtherTranslatorActivity;
import com.talbeza.android.sh_naruto.store.StoreUtils;
import com.talbeza.android.sh_naruto.viewer.ViewerScreensTest;
import com.talbeza.android.sh_naruto.viewer.common.BookMarkDialog;
import com.talbeza.android.sh_naruto.viewer.common.EndFunctionTest;
import com.talbeza.android.sh_naruto.viewer.common.SettingViewerActivity;
import com.talbeza.android.sh_naruto.viewer.ibunko.ReaderActivity;
import com.talbeza.android.sh_naruto.viewer.ibunko.ReaderActivityTest;
import jp.welvimex.android.mars.core.MarsView;

import org.junit.Test;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.StubServer;

/**
 * Reading an image book: the viewer opens a downloaded book (its info_1_0_0.json and page
 * images, as the stand-in server delivers them), shows the first page and turns to the next one
 * on a page event; past the last page it stays. A pinch zooms the page and a pinch back in un-zooms it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class MGViewerActivityTest {
    private static final String CID = "T-IMG01";

    private static void write(String name, byte[] data) throws Exception {
        String path = MGFileManager.getFilePathWithLookup(CID + "/" + name, false);
        MGFileManager.ensureParentDirectory(path);
        MGFileManager.writeBytesToFile(data, path);
    }

    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void writeBook(String cid) throws Exception {
        ViewerScreensTest.write(cid + "/info_1_0_0.json", ("[{\"version\":\"1.0.0\",\"issues\":[{\"content_id\":\"" + cid + "\",\"content_name\":\"Test Book\","
                + "\"content_version\":\"1.0.0\",\"content_format\":\"jpg\",\"number_of_pages\":2,\"binding_type\":\"BoundOnTheRightHandSide\","
                + "\"image_prefix\":\"p\",\"image_suffix\":\".png\",\"screen_orientation\":\"portrait\",\"medium_image_width\":30,"
                + "\"medium_image_height\":40,\"large_image_width\":60,\"large_image_height\":80}]}]").getBytes("UTF-8"));
        ViewerScreensTest.write(cid + "/p_001_large.png", png(0xFFFF0000));
        ViewerScreensTest.write(cid + "/p_002_large.png", png(0xFF0000FF));
    }

    @Test
    public void opensTheFirstPageAndTurnsToTheNext() throws Exception {
        PBApplication app = JobTestSupport.app();
        writeBook(CID);

        Intent intent = new Intent(app, MGViewerActivity.class);
        intent.putExtra("CONTENT_ID", CID);
        intent.putExtra("CONTENT_TITLE", "Test Book");
        MGViewerActivity activity = Robolectric.buildActivity(MGViewerActivity.class, intent).create().get();
        ShadowLooper.idleMainLooper();

        assertEquals("Test Book", activity.contentsManager.getCurrentContentsInfo().contentName);
        assertEquals(0, activity.glSurfaceView.currentPage);

        activity.glSurfaceView.glHandler.sendEvent(26, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(1, activity.glSurfaceView.currentPage);

        activity.glSurfaceView.glHandler.sendEvent(26, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(1, activity.glSurfaceView.currentPage);

        // A pinch out zooms the page (the mgv engine keeps the scale, in percent, at most 4 times its minimum);
        // a pinch back in returns it to the minimum.
        pinch(activity, 100, 200);
        assertEquals(400, MGNativeManager.getWidePaneScale());
        pinch(activity, 200, 100);
        assertEquals(100, MGNativeManager.getWidePaneScale());
    }

    /** Two fingers on the page, moved from one distance apart to another, then lifted. */
    private static void pinch(MGViewerActivity activity, int from, int to) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        activity.dispatchTouchEvent(fingers(now, 261, from));
        activity.dispatchTouchEvent(fingers(now, MotionEvent.ACTION_MOVE, from));
        activity.dispatchTouchEvent(fingers(now, MotionEvent.ACTION_MOVE, (from + to) / 2));
        activity.dispatchTouchEvent(fingers(now, MotionEvent.ACTION_MOVE, to));
        activity.dispatchTouchEvent(fingers(now, 262, to));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 300, 0));
        ShadowLooper.idleMainLooper();
    }

    private static MotionEvent fingers(long now, int action, int distance) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        properties[1].id = 1;
        coords[0].x = 100;
        coords[1].x = 100 + distance;
        coords[0].y = coords[1].y = 300;
        return MotionEvent.obtain(now, now + 20, action, 2, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    public static Intent tap(MGViewerActivity activity, int x, int y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A finger always moves a little between down and up; the touch handler sends no up without it.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x + 1, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x + 1, y, 0));
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The layer items: on a page whose layer has a link, a mini-browser link, a video, an
     * inline video and a sound, a tap on each opens the browser, the mini browser or a video
     * player (which decrypts the content's video file and plays it) or plays the sound.
     */
    @Test
    public void layerItemsOpenBrowsersVideosAndSound() throws Exception {
        PBApplication app = JobTestSupport.app();
        writeBook(CID);
        write("p_001_layer.enc", ("[{\"type\":\"link\",\"x\":0,\"y\":0,\"width\":100,\"height\":100,\"url\":\"http://127.0.0.1/a.html\"},"
                + "{\"type\":\"minibrowser\",\"x\":0,\"y\":100,\"width\":100,\"height\":100,\"url\":\"http://127.0.0.1/b.html\"},"
                + "{\"type\":\"video\",\"x\":0,\"y\":200,\"width\":100,\"height\":100,\"target\":\"movie.mp4\"},"
                + "{\"type\":\"inline_video\",\"x\":0,\"y\":300,\"width\":100,\"height\":100,\"target\":\"clip.mp4\"},"
                + "{\"type\":\"sound\",\"x\":0,\"y\":400,\"width\":100,\"height\":100,\"target\":\"bell.mp3\"}]").getBytes("UTF-8"));
        byte[] licence = "stand-in licence".getBytes("UTF-8");
        write("license", licence);
        for (String name : new String[] {"movie.enc", "clip.enc", "bell.mp3"}) {
            write(name, name.endsWith(".enc") ? ViewerScreensTest.encrypt(licence, app.getDeviceId_2(), name.getBytes("UTF-8")) : new byte[] {1, 2, 3});
            app.getFileManager().saveWithKey(CID + "/" + name);
        }
        Intent intent = new Intent(app, MGViewerActivity.class);
        intent.putExtra("CONTENT_ID", CID);
        MGViewerActivity activity = Robolectric.buildActivity(MGViewerActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        Intent browser = tap(activity, 50, 50);
        assertEquals(MGBrowserActivity.class.getName(), browser.getComponent().getClassName());
        MGBrowserActivity page = Robolectric.buildActivity(MGBrowserActivity.class, browser).setup().get();
        assertEquals("http://127.0.0.1/a.html", shadowOf((WebView) page.findViewById(R.id.browser)).getLastLoadedUrl());

        Intent mini = tap(activity, 50, 150);
        assertEquals(MGMiniBrowserActivity.class.getName(), mini.getComponent().getClassName());
        assertEquals("http://127.0.0.1/b.html", mini.getStringExtra("url"));
        Robolectric.buildActivity(MGMiniBrowserActivity.class, mini).setup();

        Intent video = tap(activity, 50, 250);
        final MGVideoActivity player = Robolectric.buildActivity(MGVideoActivity.class, video).setup().get();
        final VideoView videoView = (VideoView) player.findViewById(R.id.VideoView01);
        JobTestSupport.await(() -> shadowOf(videoView).getVideoPath() != null || player.isFinishing());
        assertEquals("movie.enc", new String(MGFileManager.readFileBytes(shadowOf(videoView).getVideoPath()), "UTF-8"));

        Intent inline = tap(activity, 50, 350);
        final MGInlineVideoActivity inlinePlayer = Robolectric.buildActivity(MGInlineVideoActivity.class, inline).setup().get();
        final VideoView inlineView = (VideoView) inlinePlayer.findViewById(R.id.VideoView01);
        JobTestSupport.await(() -> shadowOf(inlineView).getVideoPath() != null || inlinePlayer.isFinishing());
        assertEquals("clip.enc", new String(MGFileManager.readFileBytes(shadowOf(inlineView).getVideoPath()), "UTF-8"));

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(app.getCacheDir(), "mg_sound.tmp").getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertNull(tap(activity, 50, 450));
        JobTestSupport.await(() -> activity.soundManager.currentItem != null);
    }

    /**
     * The control of the words: a button of them, else their row (child -1) or the row's child (the panel's image
     * button over them, a row's check box).
     */
    public static View control(View root, String words, int child) {
        View word = JobTestSupport.findAll(root, TextView.class).stream().filter(t -> words.contentEquals(t.getText())).findFirst().get();
        return word.isClickable() ? word : child < 0 ? (View) word.getParent() : ((ViewGroup) word.getParent()).getChildAt(child);
    }

    private static String text(View panel) {
        return shadowOf((WebView) panel.findViewById(R.id.text_web)).getLastLoadDataWithBaseURL().data;
    }

    /** Options on the reader's bar (shown by a tap on the page's middle), then the menu's entry (its row, or its check box). */
    private static void option(MGViewerActivity viewer, String entry, int child) {
        if (!viewer.viewManager.getViewMenu().isMainMenuShown()) {
            tap(viewer, viewer.getScreenWidth() / 2, 100);
        }
        control(viewer.getWindow().getDecorView(), "Options", -1).performClick();
        control(viewer.findViewById(R.id.popup_option_menu_area), entry, child).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The end of book: a bought first volume, downloaded with the server's layer archive, offers the second
     * volume when turned past its last page. On the way, page 2's text area shows its text,
     * Options opens the menu at each tap and the bar's label names the page from the front, whole at
     * either end of the bar, where a drag shows the page it names.
     */
    @Test
    public void endOfTheFirstVolumeOffersTheSecond() throws Exception {
        PBApplication app = JobTestSupport.app();
        JobTestSupport.downloadBought(app, StubServer.shared(), "HL-V0000001");
        Intent intent = new Intent(app, MGViewerActivity.class).putExtra("CONTENT_ID", "HL-V0000001");
        MGViewerActivity viewer = Robolectric.buildActivity(MGViewerActivity.class, intent).setup().get();
        assertEquals("1/3", label(viewer));
        // Page 2's text area shows its text; Previous page shows page 1's, Text size enlarges it, Close hides it.
        viewer.glSurfaceView.glHandler.sendEvent(26, 0);
        tap(viewer, 160, 340);
        View left = viewer.findViewById(R.id.mg_text_left);
        View right = viewer.findViewById(R.id.mg_text_right);
        JobTestSupport.await(() -> viewer.textViewShown);
        assertTrue(text(left).contains("The lamp turns; a ship answers from the fog."));
        control(left, "Previous page", 0).performClick();
        JobTestSupport.await(() -> viewer.textViewShown && left.getVisibility() == View.GONE);
        assertTrue(text(right).contains("The keeper's daughter climbs the tower at dusk."));
        control(right, "Text size", 0).performClick();
        assertEquals(WebSettings.TextSize.LARGEST, ((WebView) right.findViewById(R.id.text_web)).getSettings().getTextSize());
        control(right, "Close", 0).performClick();
        JobTestSupport.await(() -> right.getVisibility() == View.GONE);
        // A tap on the left turns the right-bound book on, to its last page.
        tap(viewer, 20, 100);
        assertEquals("3/3", label(viewer));

        // Options opens the menu at each tap, and each entry does its job.
        option(viewer, "Bookmarks", -1);
        assertEquals(BookMarkDialog.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        option(viewer, "Pages", -1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PageSwitcherDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        option(viewer, "Lock rotation", 1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, viewer.getRequestedOrientation());
        option(viewer, "Settings", -1);
        assertEquals(SettingViewerActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        option(viewer, "Tweet", -1);
        assertEquals("https://twitter.com/intent/tweet?text=Harbor%20Lights%201", shadowOf(viewer).getNextStartedActivity().getDataString());
        // The label at the bar's left end, dragged to its right end, where it reads 1/3: page 1 shows.
        SeekBar bar = (SeekBar) viewer.findViewById(R.id.reader_seekbar);
        assertTrue(bar.getPaddingLeft() - bar.getThumbOffset() + bar.getThumb().getBounds().left >= 0);
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, bar.getWidth() - 1, 10, 0));
        assertEquals("1/3", label(viewer));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, bar.getWidth() - 1, 10, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(0, viewer.glSurfaceView.currentPage);
        assertTrue(bar.getPaddingLeft() - bar.getThumbOffset() + bar.getThumb().getBounds().right <= bar.getWidth());
        for (int i = 0; i < 3; i++) {
            viewer.glSurfaceView.glHandler.sendEvent(26, 0);
        }
        JobTestSupport.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Read \"Harbor Lights 2\" next?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    /** The page label over the seek bar's thumb. */
    private static String label(MGViewerActivity viewer) {
        View thumb = ReflectionHelpers.getField(viewer.viewManager.getViewMenu(), "pageIndicatorView");
        return ((TextView) thumb.findViewById(R.id.slider_thumb_text)).getText().toString();
    }

    /** The store top, as the store screen keeps it once shown (the viewer's chapter menu reads it). */
    public static void keepStoreTop(PBApplication app, StubServer server) throws Exception {
        try (java.io.InputStream in = new java.net.URL(server.base() + "/009/top.xml").openStream()) {
            app.getSharedPreferences("pref_store_top_view", Context.MODE_PRIVATE).edit()
                    .putString("key_top_xml_data", new String(in.readAllBytes(), "UTF-8")).commit();
        }
    }

    /**
     * The chapter side menu of an episode read with coins: it lists the work's episodes of the
     * store top's chapter, and picking another one offers it.
     */
    @Test
    public void chapterMenuListsTheEpisodesAndOffersAnother() throws Exception {
        StubServer server = StubServer.shared();
        PBApplication app = JobTestSupport.app();
        keepStoreTop(app, server);
        // The episodes as the work's page listed them before the first one was opened.
        ViewerScreensTest.fetch(app.getContentsManager(), "HL-E0000001");
        ViewerScreensTest.fetch(app.getContentsManager(), "HL-E0000002");
        writeBook("HL-E0000001");
        Intent intent = new Intent(app, MGViewerActivity.class);
        intent.putExtra("CONTENT_ID", "HL-E0000001");
        intent.putExtra("IS_PPV_CONTENT", true);
        MGViewerActivity activity = Robolectric.buildActivity(MGViewerActivity.class, intent).setup().get();

        final RecyclerView chapters = (RecyclerView) activity.findViewById(R.id.list_view_inside_nav);
        JobTestSupport.await(() -> chapters.getAdapter() != null && chapters.getAdapter().getItemCount() == 3);
        chapters.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        chapters.layout(0, 0, 480, 800);
        chapters.findViewHolderForAdapterPosition(1).itemView.performClick();
        JobTestSupport.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Read \"Episode 2: Fog\" next?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // The chapter menu of the first episode of the other work (the chapter work's colour edition, its alt label) lists its two.
        ViewerScreensTest.fetch(app.getContentsManager(), "QG-E0000001");
        writeBook("QG-E0000001");
        MGViewerActivity other = Robolectric.buildActivity(MGViewerActivity.class, intent.putExtra("CONTENT_ID", "QG-E0000001")).setup().get();
        final RecyclerView otherChapters = (RecyclerView) other.findViewById(R.id.list_view_inside_nav);
        JobTestSupport.await(() -> otherChapters.getAdapter() != null && otherChapters.getAdapter().getItemCount() == 2);
    }

    /**
     * The streaming, on the image book: a free episode is taken (a PPV right) and downloaded from the server file
     * by file; the viewer opens (as the episode starter does) once its first file is in. The server holds page 2 back:
     * the viewer, turned to it, waits with its spinner, and shows it once it arrives.
     */
    @Test
    public void streamedEpisodeOpensWhileItsPagesArrive() throws Exception {
        PBApplication app = JobTestSupport.app();
        StubServer server = StubServer.shared();
        JobTestSupport.signInWithDownloads(app);
        final AtomicBoolean firstFile = new AtomicBoolean();
        final AtomicBoolean downloaded = new AtomicBoolean();
        app.getDownloadManager().downloadServiceManager.addObserver((o, data) -> {
            ObserverNotificationInfo info = (ObserverNotificationInfo) data;
            if (info.observerType == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER && "HL-E0000001".equals(info.downloadingInfo.contentsId)) {
                firstFile.compareAndSet(false, info.downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE);
                downloaded.compareAndSet(false, info.downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED);
            }
        });
        keepStoreTop(app, server);
        Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem("HL-E0000001");

        // An episode is read under a PPV right, as the episode starter takes it first.
        final AtomicBoolean right = new AtomicBoolean();
        app.getContentsManager().ppvManager.postPpvRights("HL-E0000001", "0", (response, rights) -> right.set(rights != null));
        JobTestSupport.await(right::get);
        server.heldBookFiles = "p_002";
        try {
            app.getDownloadManager().requestDownload("HL-E0000001", false, (state, code, cid, it, subContents) -> false,
                    new DownloadPlan(true, false, false, false), false);
            JobTestSupport.await(firstFile::get, 30000);
            StoreUtils.startViewerStreaming(shelf, item, app.getDatabaseManager(), false, app.getFileManager(), app.getContentsManager(), app.getSyncManager());
            // A PPV episode's viewer starts once the work's ad settings are in.
            JobTestSupport.await(() -> shadowOf(shelf).peekNextStartedActivity() != null);
            Intent started = shadowOf(shelf).getNextStartedActivity();
            assertTrue(started.getBooleanExtra("IsStreaming", false));
            final MGViewerActivity viewer = Robolectric.buildActivity(MGViewerActivity.class, started).setup().get();
            JobTestSupport.await(() -> ((ImageView) viewer.findViewById(R.id.mg_page_image)).getDrawable() != null, 30000);
            assertEquals(0, viewer.glSurfaceView.currentPage);

            viewer.glSurfaceView.glHandler.jumpToPage(1, false);
            ShadowLooper.idleMainLooper();
            assertEquals(1, viewer.streamingDataInfo.waitingPage);
            assertEquals(View.VISIBLE, viewer.loadingView.getVisibility());
            assertEquals(0, viewer.glSurfaceView.currentPage);
            server.heldBookFiles = null;
            JobTestSupport.await(() -> viewer.glSurfaceView.currentPage == 1, 30000);
            assertEquals(-1, viewer.streamingDataInfo.waitingPage);
            assertEquals(View.INVISIBLE, viewer.loadingView.getVisibility());
            JobTestSupport.await(downloaded::get, 30000);
            assertTrue(JobTestSupport.asked(server, "/books/"));
        } finally {
            server.heldBookFiles = null;
        }
    }

    /** The end of book twice from the launcher: the novel's, then the image book's in a turned viewer; then a volume from the store tab. */
    @Test
    public void twoEndOfBookPurchasesInOneSession() throws Exception {
        PBApplication app = JobTestSupport.app();
        BookshelfDB.getInstance();
        BookshelfDB.clearAllData();
        Robolectric.buildActivity(ToMainActivityAndOtherTranslatorActivity.class, ExtensionSchemeUtils.createMainIntent(app, null)).setup();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        JobTestSupport.passEulaAndTutorial();
        for (String cid : new String[] {"QG-V0000001", "HL-V0000001"}) {
            JobTestSupport.downloadBought(app, StubServer.shared(), cid);
        }
        main.get().findViewById(R.id.main_bookshelf).performClick();
        ActivityController<ShelfActivity> shelf = Robolectric.buildActivity(ShelfActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        main.pause().stop();
        shelf.get().onItemClick("QG-V0000001");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        JobTestSupport.await(() -> shadowOf(shelf.get()).peekNextStartedActivity() != null, 30000);
        ActivityController<ReaderActivity> n = ReaderActivityTest.open(shadowOf(shelf.get()).getNextStartedActivity());
        shelf.pause().stop();
        for (int i = 0; i < 3; i++) {
            n.get().turnPage(n.get().isPageDirectionRight());
            ReaderActivityTest.runFrames((MarsView) n.get().pageView.getChildAt(0));
        }
        ActivityController<ReaderActivity> v2 = ReaderActivityTest.open(EndFunctionTest.buyAndRead(n.get()));
        n.pause().stop().destroy();
        v2.get().onBackPressed();
        v2.pause().stop().destroy();
        shelf.get().onItemClick("HL-V0000001");
        JobTestSupport.await(() -> shadowOf(shelf.get()).peekNextStartedActivity() != null);
        // The phone is turned in the image viewer: the activity is recreated.
        ActivityController<MGViewerActivity> turned = Robolectric.buildActivity(MGViewerActivity.class, shadowOf(shelf.get()).getNextStartedActivity()).setup().recreate();
        MGViewerActivity viewer = turned.get();
        for (int i = 0; i < 3; i++) {
            viewer.glSurfaceView.glHandler.sendEvent(26, 0);
        }
        assertEquals("HL-V0000002", EndFunctionTest.buyAndRead(viewer).getStringExtra("CONTENT_ID"));
        // Back on the store tab, a volume bought there gets its coin dialog.
        viewer.onBackPressed();
        turned.pause().stop().destroy();
        main.restart().resume();
        CoinDownloadJobTest.buyWithCoins(app, main.get(), MGContentsManager.getOnlineItem("GN-V0000001"));
        StubServer.User user = StubServer.shared().user(app.getDeviceId_2());
        JobTestSupport.await(() -> user.purchased.contains("GN-V0000001"));
    }

    /**
     * The chapter menu's list grown by a further chapter as the menu grows it (it hands the list all its rows so far):
     * each row shows once, and the insert notice covers the new row only.
     */
    @Test
    public void chapterListGrowsByTheNextChapterOnly() throws Exception {
        StubServer.shared();
        PBApplication app = JobTestSupport.app();
        java.util.List<com.talbeza.android.sh_naruto.common.MGLightContentsListItem> rows = new java.util.ArrayList<>();
        for (String cid : new String[] {"HL-E0000001", "HL-E0000002", "HL-E0000003"}) {
            rows.add(new com.talbeza.android.sh_naruto.common.MGLightContentsListItem(ViewerScreensTest.fetch(app.getContentsManager(), cid)));
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(host));
        MGChapterAdapter adapter = new MGChapterAdapter(host, true, "HL-E0000001");
        list.setAdapter(adapter);
        host.setContentView(list);
        final int[] inserted = new int[2];
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] = positionStart;
                inserted[1] = itemCount;
            }
        });
        adapter.addBottomData(rows.subList(0, 2));
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        adapter.addBottomData(rows);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(3, adapter.getItemCount());
        assertEquals(2, inserted[0]);
        assertEquals(1, inserted[1]);
        assertEquals(3, list.getChildCount());
    }

    /** After a pinch zoom that the engine then undoes itself, two fingers set down and lifted unmoved leave its scale. */
    @Test
    public void twoFingersLiftedUnmovedKeepTheEnginesScale() throws Exception {
        PBApplication app = JobTestSupport.app();
        writeBook(CID);
        Intent intent = new Intent(app, MGViewerActivity.class);
        intent.putExtra("CONTENT_ID", CID);
        MGViewerActivity activity = Robolectric.buildActivity(MGViewerActivity.class, intent).create().get();
        ShadowLooper.idleMainLooper();
        pinch(activity, 100, 200);
        assertEquals(400, MGNativeManager.getWidePaneScale());
        activity.glSurfaceView.glHandler.sendEvent(25, 100);
        ShadowLooper.idleMainLooper();
        pinch(activity, 150, 150);
        assertEquals(100, MGNativeManager.getWidePaneScale());
    }

    /**
     * A video with subtitles starts at 0 s; its first subtitle, from 1 s to 3 s, is not
     * shown before 1 s, and shows once the video is at 1.5 s.
     */
    @Test
    public void firstSubtitleWaitsForItsStartTime() throws Exception {
        PBApplication app = JobTestSupport.app();
        writeBook(CID);
        write("p_001_layer.enc", "[{\"type\":\"video\",\"x\":0,\"y\":0,\"width\":100,\"height\":100,\"target\":\"movie.mp4\",\"message\":\"sub.srt\"}]".getBytes("UTF-8"));
        byte[] licence = "stand-in licence".getBytes("UTF-8");
        write("license", licence);
        write("movie.enc", ViewerScreensTest.encrypt(licence, app.getDeviceId_2(), "movie.enc".getBytes("UTF-8")));
        app.getFileManager().saveWithKey(CID + "/movie.enc");
        write("sub.srt", "1\n00:00:01,000 -> 00:00:03,000\nThe lamp turns.\n\n".getBytes("UTF-8"));
        app.getFileManager().saveWithKey(CID + "/sub.srt");
        Intent intent = new Intent(app, MGViewerActivity.class);
        intent.putExtra("CONTENT_ID", CID);
        MGViewerActivity activity = Robolectric.buildActivity(MGViewerActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        final MGVideoActivity player = Robolectric.buildActivity(MGVideoActivity.class, tap(activity, 50, 50)).setup().get();
        final VideoView videoView = (VideoView) player.findViewById(R.id.VideoView01);
        JobTestSupport.await(() -> shadowOf(videoView).getVideoPath() != null || player.isFinishing());
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(videoView.isPlaying());
        TextView subtitle = (TextView) player.findViewById(R.id.video_sub);
        assertEquals("", subtitle.getText().toString());
        videoView.seekTo(1500);
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("The lamp turns.", subtitle.getText().toString());
    }

    /** A sound tapped on a page and the viewer closed before the sound is ready: it does not start. */
    @Test
    public void soundTappedBeforeClosingDoesNotStartAfterwards() throws Exception {
        PBApplication app = JobTestSupport.app();
        writeBook(CID);
        write("p_001_layer.enc", "[{\"type\":\"sound\",\"x\":0,\"y\":0,\"width\":100,\"height\":100,\"target\":\"bell.mp3\"}]".getBytes("UTF-8"));
        write("bell.mp3", new byte[] {1, 2, 3});
        app.getFileManager().saveWithKey(CID + "/bell.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(app.getCacheDir(), "mg_sound.tmp").getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent intent = new Intent(app, MGViewerActivity.class);
        intent.putExtra("CONTENT_ID", CID);
        ActivityController<MGViewerActivity> viewer = Robolectric.buildActivity(MGViewerActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        MGSoundManager sound = viewer.get().soundManager;
        // The sound's check waits on the file manager until the viewer is closed.
        synchronized (app.getFileManager()) {
            assertNull(tap(viewer.get(), 50, 50));
            viewer.pause().stop().destroy();
        }
        java.util.concurrent.ExecutorService executor = ReflectionHelpers.getField(sound, "executor");
        assertTrue(executor.awaitTermination(20, java.util.concurrent.TimeUnit.SECONDS));
        assertNull(sound.currentItem);
    }

    /** A streamed book closed: the reader's bar no longer observes the app's downloads. */
    @Test
    public void closedViewerLeavesNoBarObserverOnTheDownloads() throws Exception {
        PBApplication app = JobTestSupport.app();
        StubServer.shared();
        ViewerScreensTest.fetch(app.getContentsManager(), "HL-E0000001");
        writeBook("HL-E0000001");
        Intent intent = new Intent(app, MGViewerActivity.class);
        intent.putExtra("CONTENT_ID", "HL-E0000001");
        intent.putExtra("IsStreaming", true);
        ActivityController<MGViewerActivity> viewer = Robolectric.buildActivity(MGViewerActivity.class, intent).setup();
        java.util.Observer bar = viewer.get().viewManager.getViewMenu().downloadObserver;
        assertTrue(bar != null);
        viewer.pause().stop().destroy();
        int observers = viewer.get().downloadNotifier.countObservers();
        viewer.get().downloadNotifier.deleteObserver(bar);
        assertEquals(observers, viewer.get().downloadNotifier.countObservers());
    }
}
