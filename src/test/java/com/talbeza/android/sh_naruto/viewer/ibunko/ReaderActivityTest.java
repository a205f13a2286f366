package com.talbeza.android.sh_naruto.viewer.ibunko;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.CoinDownloadJobTest;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.preference.PublisPreferenceManager;
import com.talbeza.android.sh_naruto.viewer.ViewerScreensTest;
import com.talbeza.android.sh_naruto.viewer.ViewerStarter;
import com.talbeza.android.sh_naruto.viewer.common.BookMarkListItem;
import com.talbeza.android.sh_naruto.viewer.common.SettingViewerActivity;

import com.talbeza.bookreader.Configuration;
import com.talbeza.bookreader.container.ReflowableEpubZipContainer;
import jp.welvimex.android.mars.core.MarsView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.StubServer;

/**
 * Reading an EPUB: the reader opens a local book (as the file browser starts it), shows
 * its first page, a tap on the right third turns the page forwards, its contents and bookmarks open; a
 * broken one says it cannot be opened; a downloaded novel is read through the reader's menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class ReaderActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A three-page EPUB with a contents page, in the given page progression (ltr or rtl). */
    public static File book(TemporaryFolder tmp, String direction) throws Exception {
        String opf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>R</dc:title></metadata><manifest>"
                + "<item id=\"p1\" href=\"p1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"p2\" href=\"p2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"p3\" href=\"p3.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/></manifest>"
                + "<spine page-progression-direction=\"" + direction + "\"><itemref idref=\"p1\"/><itemref idref=\"p2\"/><itemref idref=\"p3\"/></spine></package>";
        String[] entries = {
                "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
                + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>",
                "OEBPS/content.opf", opf,
                "OEBPS/p1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>one</p></body></html>",
                "OEBPS/p2.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>two</p></body></html>",
                "OEBPS/p3.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>three</p></body></html>",
                "OEBPS/nav.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><body>"
                + "<nav epub:type=\"toc\"><ol><li><a href=\"p1.xhtml\">One</a></li><li><a href=\"p2.xhtml\">Two</a></li>"
                + "<li><a href=\"p3.xhtml\">Three</a></li></ol></nav></body></html>"};
        File file = tmp.newFile(direction + ".epub");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    /** Runs animation frames until the turn is over, as a device's choreographer would. */
    public static void runFrames(MarsView marsView) throws InterruptedException {
        for (int i = 0; i < 200 && (i < 2 || marsView.isBusy()); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            marsView.computeScroll();
        }
        marsView.computeScroll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Opens the book (a local file as the file browser does, or a downloaded one) and lays out its page view. */
    public static ActivityController<ReaderActivity> open(PBApplication app, String cid, File file) {
        Intent intent = new Intent(app, ReaderActivity.class);
        intent.putExtra("CONTENT_ID", cid);
        if (file != null) {
            intent.putExtra("RAW_FILE_FULLPATH", file.getPath());
        }
        intent.putExtra("IsStreaming", false);
        return open(intent);
    }

    /** Starts the reader with the intent (the file browser's, for one) and lays out its page view. */
    public static ActivityController<ReaderActivity> open(Intent intent) {
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        MarsView marsView = (MarsView) controller.get().pageView.getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(marsView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(marsView.getHolder(), 0, 480, 800);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < 300 && controller.get().pageView.isAnalyzing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            marsView.computeScroll();
        }
        return controller;
    }

    /** The settings list's row whose title reads so. */
    static View row(Activity screen, String title) {
        ArrayList<View> found = new ArrayList<View>();
        screen.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(title)) {
                while (!(view.getParent() instanceof ListView)) view = (View) view.getParent();
                return view;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The settings page's list, scrolled to the row at the position as a user would. */
    static void scroll(Activity screen, int position) {
        ((ListView) ((ViewGroup) screen.findViewById(R.id.setting_preference_contents)).getChildAt(0)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The "Page turn" row's toggle so labelled. */
    static CompoundButton toggle(Activity screen, String label) {
        scroll(screen, 5);
        ViewGroup buttons = row(screen, "Page turn").findViewById(R.id.setting_toggles_toggleframe);
        for (int i = 0; ; i++) if (((TextView) buttons.getChildAt(i)).getText().toString().equals(label)) return (CompoundButton) buttons.getChildAt(i);
    }

    static void click(View row) {
        ListView list = (ListView) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensALocalEpubAndTurnsPagesBothWays() throws Exception {
        PBApplication app = JobTestSupport.app();
        File file = book(tmp, "ltr");

        ReaderActivity activity = open(app, "local", file).get();
        MarsView marsView = (MarsView) activity.pageView.getChildAt(0);

        assertEquals(3, activity.pageView.getTotalPageCount());
        assertArrayEquals(new int[]{1}, activity.pageView.getCurrentPageNumbers());

        // A tap on the right third turns forward: the renderer answers it with no target.
        long now = SystemClock.uptimeMillis();
        int x = activity.pageView.getWidth() - 10, y = activity.pageView.getHeight() / 2;
        activity.pageView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.pageView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        runFrames(marsView);
        assertEquals(2, activity.getCurrentPageNumber());
        assertFalse(activity.isLastPage);

        // The page change tells the reader when the last page shows.
        activity.turnPage(false);
        runFrames(marsView);
        assertTrue(activity.isLastPage);
        activity.turnPage(true);
        runFrames(marsView);
        assertFalse(activity.isLastPage);

        activity.turnPage(true);
        runFrames(marsView);
        assertEquals(1, activity.getCurrentPageNumber());

        // The local book's contents list its chapters, and its bookmarks open.
        activity.findViewById(R.id.reader_menu_index).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final ListView index = (ListView) activity.findViewById(R.id.index_list);
        JobTestSupport.await(() -> index.getAdapter().getCount() == 3);
        activity.findViewById(R.id.reader_menu_bookmark).performClick();
        assertEquals(EpubBookMarkDialog.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // A local book has no store item, and the reader stays open without one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(activity.isFinishing());
    }

    /** A local EPUB that the renderer cannot read (no container.xml) says so, as a book that cannot be opened. */
    @Test
    public void brokenEpubShowsTheOpenError() throws Exception {
        File broken = tmp.newFile("broken.epub");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(broken))) {
            out.putNextEntry(new ZipEntry("OEBPS/p1.xhtml"));
            out.closeEntry();
        }
        PBApplication app = JobTestSupport.app();
        open(app, "broken", broken);
        assertEquals(app.getString(R.string.reader_open_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The store's novel, bought and downloaded from the server, lists its chapters in its table of contents. */
    @Test
    public void serverNovelListsItsChapters() throws Exception {
        PBApplication app = JobTestSupport.app();
        JobTestSupport.downloadBought(app, StubServer.shared(), "QG-V0000001");
        ReaderActivity activity = open(app, "QG-V0000001", null).get();
        activity.findViewById(R.id.reader_menu_index).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final ListView index = (ListView) activity.findViewById(R.id.index_list);
        JobTestSupport.await(() -> index.getAdapter().getCount() == 3);
        assertEquals("Rain", ((BookMarkListItem) index.getAdapter().getItem(1)).title);
    }

    /** The store's text book, bought with coins and opened as the shelf opens it (fonts installed first), shows its text. */
    @Test
    public void storeTextBookShowsItsText() throws Exception {
        StubServer.shared();
        PBApplication app = JobTestSupport.app();
        Activity store = CoinDownloadJobTest.buyAndDownload(app, "GN-V0000001");
        // No tmp folder in the app's data folder yet (none made before this first open): the book is decrypted into one made then.
        MGFileManager.deleteRecursively(MGFileManager.getFilePath("tmp"));
        ViewerStarter.start(store, MGContentsManager.getOnlineItem("GN-V0000001"), app.getDatabaseManager(), app.getContentsManager(), null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        JobTestSupport.await(() -> shadowOf(store).peekNextStartedActivity() != null, 30000);
        ReaderActivity reader = open(shadowOf(store).getNextStartedActivity()).get();
        assertEquals(1, reader.pageView.getTotalPageCount());
        String shown = new String(((ReflowableEpubZipContainer) reader.container).openContent("text.xhtml").readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(shown, shown.contains("<p>The garden behind the old bakery had been quiet for years.</p>"));
    }

    /**
     * The menu on a downloaded novel: the table of contents jumps to a chapter, the thumbnail
     * page switcher to a page, a bookmark
     * is added and opened again, the settings screen opens, and the book, closed and opened
     * again, starts at the page it was closed on.
     */
    @Config(qualifiers = "h800dp") // a phone's height: the settings list holds the rows down to Page turn
    @Test
    public void menuJumpsBookmarksSettingsAndResume() throws Exception {
        StubServer.shared();
        PBApplication app = JobTestSupport.app();
        assertNotNull(ViewerScreensTest.fetch(app.getContentsManager(), "QG-V0000001"));
        // The novel as its download leaves it: the licence and the encrypted EPUB.
        byte[] licence = "stand-in licence".getBytes(StandardCharsets.UTF_8);
        ViewerScreensTest.write("QG-V0000001/license", licence);
        ViewerScreensTest.write("QG-V0000001/QG-V0000001.epub.enc",
                ViewerScreensTest.encrypt(licence, app.getDeviceId_2(), Files.readAllBytes(book(tmp, "ltr").toPath())));
        ActivityController<ReaderActivity> controller = open(app, "QG-V0000001", null);
        ReaderActivity activity = controller.get();
        MarsView marsView = (MarsView) activity.pageView.getChildAt(0);

        activity.findViewById(R.id.reader_menu_index).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final ListView index = (ListView) activity.findViewById(R.id.index_list);
        JobTestSupport.await(() -> index.getAdapter().getCount() == 3);
        index.performItemClick(null, 1, 1);
        runFrames(marsView);
        assertEquals(2, activity.getCurrentPageNumber());

        activity.findViewById(R.id.reader_menu_page_switcher).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Gallery gallery = (Gallery) ShadowDialog.getLatestDialog().findViewById(R.id.page_gallery);
        gallery.performItemClick(null, 2, 2);
        runFrames(marsView);
        assertEquals(3, activity.getCurrentPageNumber());
        activity.turnPage(true);
        runFrames(marsView);
        assertEquals(2, activity.getCurrentPageNumber());

        activity.findViewById(R.id.reader_menu_bookmark).performClick();
        Intent bookmarks = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<EpubBookMarkDialog> dialog = Robolectric.buildActivity(EpubBookMarkDialog.class, bookmarks).setup();
        dialog.get().findViewById(R.id.bookmark_add_bookmark).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowDialog.getLatestDialog().findViewById(R.id.bookmarkmemo_button_save).performClick();
        ((ListView) dialog.get().findViewById(R.id.bookmark_bookmark_list)).performItemClick(null, 0, 0);
        dialog.pause().stop().destroy();
        ArrayList<BookMarkListItem> saved = new ArrayList<BookMarkListItem>();
        app.getDatabaseManager().loadBookmarks(saved, "QG-V0000001");
        assertEquals(1, saved.size());
        activity.turnPage(true);
        runFrames(marsView);
        shadowOf(activity).receiveResult(bookmarks, Activity.RESULT_CANCELED, shadowOf(dialog.get()).getResultIntent());
        runFrames(marsView);
        assertEquals(2, activity.getCurrentPageNumber());

        activity.findViewById(R.id.reader_menu_settings).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingViewerActivity.class.getName(), settings.getComponent().getClassName());
        // As on a new phone (the settings file outlives a run): brightness follows the system, the book's own font.
        PublisPreferenceManager.getInstance().setValue(R.string.setting_key_follow_system_brightness, 1);
        PublisPreferenceManager.getInstance().setValue(R.string.setting_key_font, 0);
        PublisPreferenceManager.getInstance().setValue(R.string.setting_key_page_animation, R.id.btn_set_oper_pa_slide);
        PublisPreferenceManager.getInstance().setValue(R.string.setting_key_fontsize_percent, 100);
        // The font size set on the slider (progress 60 of 70..140 %) reaches the page view when the settings close.
        ActivityController<SettingViewerActivity> settingsScreen = Robolectric.buildActivity(SettingViewerActivity.class, settings).setup();
        SeekBar fontSize = row(settingsScreen.get(), "Font size").findViewById(R.id.setting_seekbar);
        // Its row shows the size in per cent.
        assertTrue(((TextView) ((View) fontSize.getParent().getParent()).findViewById(android.R.id.summary)).getText().toString().matches("\\d+%"));
        fontSize.setProgress(60);
        shadowOf(fontSize).getOnSeekBarChangeListener().onProgressChanged(fontSize, 60, true);
        shadowOf(fontSize).getOnSeekBarChangeListener().onStopTrackingTouch(fontSize);
        // Brightness follows the system until its box is unticked; the slider then sets the reader's brightness.
        SeekBar brightness = row(settingsScreen.get(), "Brightness").findViewById(R.id.setting_seekbar);
        assertFalse(brightness.isEnabled());
        row(settingsScreen.get(), "Follow system brightness").findViewById(R.id.preference_checkbox).performClick();
        assertTrue(brightness.isEnabled());
        brightness.setProgress(30);
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        // Page turn: Curl stays chosen when the list is measured again (a scroll), and when it shows again after the font page.
        toggle(settingsScreen.get(), "Curl").performClick();
        assertTrue(toggle(settingsScreen.get(), "Curl").isChecked());
        scroll(settingsScreen.get(), 0);
        // The font page offers the fonts; Gothic, not installed yet, is downloaded from the server, then stored.
        click(row(settingsScreen.get(), "Font"));
        click(row(settingsScreen.get(), "Gothic"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        JobTestSupport.await(() -> PublisPreferenceManager.getInstance().getValue(R.string.setting_key_font).equals(2), 30000);
        settingsScreen.get().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The font size not saved yet shows there too, once the page is drawn again: 130 %, not the stored 100 %.
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar sizeAgain = row(settingsScreen.get(), "Font size").findViewById(R.id.setting_seekbar);
        assertEquals("130%", ((TextView) ((View) sizeAgain.getParent().getParent()).findViewById(android.R.id.summary)).getText().toString());
        assertEquals(60, sizeAgain.getProgress());
        assertTrue(toggle(settingsScreen.get(), "Curl").isChecked());
        settingsScreen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Math.round(130 * 16 / 100f), marsView.contentViewStyle.textZoom);
        assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(R.id.btn_set_oper_pa_curl, PublisPreferenceManager.getInstance().getValue(R.string.setting_key_page_animation));
        // Gothic reaches the page as the sans-serif face, and stays in the book opened again.
        assertEquals(Configuration.FontFace.SANS_SERIF, activity.pageView.getConfiguration().getFontFace());

        controller.pause().stop().destroy();
        ReaderActivity again = open(app, "QG-V0000001", null).get();
        assertEquals(2, again.getCurrentPageNumber());
        assertEquals(Configuration.FontFace.SANS_SERIF, again.pageView.getConfiguration().getFontFace());
    }

    /** The thumbnail page switcher opens on the page being read, in either reading direction. */
    @Test
    public void pageSwitcherSelectsTheCurrentPage() throws Exception {
        PBApplication app = JobTestSupport.app();
        for (String direction : new String[]{"ltr", "rtl"}) {
            ReaderActivity activity = open(app, "local-" + direction, book(tmp, direction)).get();
            MarsView marsView = (MarsView) activity.pageView.getChildAt(0);
            // Forward is to the left in a right-to-left book.
            activity.turnPage(direction.equals("rtl"));
            runFrames(marsView);
            assertEquals(2, activity.getCurrentPageNumber());
            activity.findViewById(R.id.reader_menu_page_switcher).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Gallery gallery = (Gallery) ShadowDialog.getLatestDialog().findViewById(R.id.page_gallery);
            assertEquals(direction, "2", ((TextView) gallery.getSelectedView().findViewById(R.id.page_swicher_pagenum)).getText().toString());
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    /** A contents entry whose link wraps its words in a span is listed with its link and jumps to its chapter. */
    @Test
    public void contentsEntryWithASpanJumpsToItsChapter() throws Exception {
        PBApplication app = JobTestSupport.app();
        File file = tmp.newFile("span.epub");
        try (java.util.zip.ZipFile in = new java.util.zip.ZipFile(book(tmp, "ltr"));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (ZipEntry entry : java.util.Collections.list(in.entries())) {
                String text = new String(in.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(text.replace(">Two</a>", "><span>Two</span></a>").getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        ReaderActivity activity = open(app, "local", file).get();
        MarsView marsView = (MarsView) activity.pageView.getChildAt(0);
        activity.findViewById(R.id.reader_menu_index).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final ListView index = (ListView) activity.findViewById(R.id.index_list);
        JobTestSupport.await(() -> index.getAdapter().getCount() == 3);
        assertEquals("Two", ((BookMarkListItem) index.getAdapter().getItem(1)).title);
        index.performItemClick(null, 1, 1);
        runFrames(marsView);
        assertEquals(2, activity.getCurrentPageNumber());
    }
}
