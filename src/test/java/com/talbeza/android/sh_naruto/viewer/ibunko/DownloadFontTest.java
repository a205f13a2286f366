/*
 * Tests that opening a text book without fonts leads through the font prompt, the download and the
 * install to the reader, and that a cut download ends in an error toast. Both tests go through
 * openNovelAndInstall, then poll with JobTestSupport.await, because the download and any later
 * activity start happen asynchronously. The shared StubServer keeps fontArchiveCut between tests,
 * so each test sets it first.
 */
package com.talbeza.android.sh_naruto.viewer.ibunko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.viewer.ViewerScreensTest;
import com.talbeza.android.sh_naruto.viewer.ViewerStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubserver.StubServer;

/**
 * Opening a text book without the fonts first offers the font download; the archive comes
 * from the server, its fonts are installed (Mincho from the app's assets) and the book opens. A
 * download that arrives short is refused: no font is installed and the book does not open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class DownloadFontTest {

    /** Opens the novel as the shelf does and presses "install" on the font prompt. */
    private static Activity openNovelAndInstall(PBApplication app) {
        MGOnlineContentsListItem item = ViewerScreensTest.fetch(app.getContentsManager(), "QG-V0000001");
        Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
        ViewerStarter.start(shelf, item, app.getDatabaseManager(), app.getContentsManager(), null);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the message ensures the button pressed next belongs to the font prompt and not
        // to some other dialog.
        assertEquals(shelf.getString(R.string.dnfontdialog_text), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        return shelf;
    }

    @Test
    public void fontsAreDownloadedBeforeTheNovelOpens() throws Exception {
        // A cut of 0 serves the archive whole, whatever an earlier test left set.
        StubServer.shared().fontArchiveCut = 0;
        PBApplication app = JobTestSupport.app();
        final Activity shelf = openNovelAndInstall(app);
        // The reader starts only after the fonts are installed, so a recorded start marks the end
        // of the whole download path.
        JobTestSupport.await(() -> shadowOf(shelf).peekNextStartedActivity() != null);

        assertEquals(ReaderActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new DownloadFont(shelf, DownloadFont.TYPE.ALL).isAllFontsInstalled());
        // Installing keeps the fonts but leaves no downloaded archive behind in the font
        // directory.
        assertFalse(new File(DownloadFont.getFontDirectory(app), "access_epub_gothic_20130802.zip").exists());
    }

    @Test
    public void aShortDownloadIsRefused() throws Exception {
        // A 1000-byte cut makes the archive arrive short.
        StubServer.shared().fontArchiveCut = 1000;
        PBApplication app = JobTestSupport.app();
        Activity shelf = openNovelAndInstall(app);
        // The toast is the only sign that the download failed, so the test waits for it.
        JobTestSupport.await(() -> ShadowToast.getLatestToast() != null);
        // Restores the whole archive for later tests that share the server.
        StubServer.shared().fontArchiveCut = 0;

        assertEquals(shelf.getString(R.string.dnfont_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(shelf).getNextStartedActivity());
        assertFalse(new File(DownloadFont.getFontDirectory(app), DownloadFont.getGothicFileName()).exists());
    }
}
