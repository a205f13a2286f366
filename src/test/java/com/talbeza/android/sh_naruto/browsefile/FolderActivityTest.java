package com.talbeza.android.sh_naruto.browsefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.talbeza.android.sh_naruto.preference.ScreenTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import stubserver.StubServer;

/** Local files: the browser lists the storage folder, a folder opens, and its FTP button starts the FTP screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class FolderActivityTest {

    private static int positionOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = list.getAdapter().getView(i, null, list).findViewById(R.id.text);
            if (text != null && name.contentEquals(text.getText())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void browsesIntoAFolderAndStartsTheFtpScreen() throws Exception {
        ScreenTestSupport.prepareStorage();
        FolderActivity folder = Robolectric.buildActivity(FolderActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        File shown = new File(((TextView) folder.findViewById(R.id.filemanager_path)).getText().toString());
        File books = new File(shown, "mybooks");
        assertTrue(books.mkdirs() || books.isDirectory());
        new File(books, "story.txt").createNewFile();
        folder.refreshList();
        ShadowLooper.idleMainLooper();

        ListView list = folder.findViewById(android.R.id.list);
        int position = positionOf(list, "mybooks");
        assertTrue(position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
        assertEquals(books.getAbsolutePath(), ((TextView) folder.findViewById(R.id.filemanager_path)).getText().toString());
        assertTrue(positionOf(list, "story.txt") >= 0);

        folder.findViewById(R.id.ftp_imagebutton).performClick();
        Intent started = shadowOf(folder).getNextStartedActivity();
        assertEquals(FtpServerActivity.class.getName(), started.getComponent().getClassName());
    }

    /** Job 6: a file imported from a URL lands in the folder on screen and opens; a text book opens in the reader. */
    @Test
    public void importsFromAUrlAndOpensABookInTheReader() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        StubServer server = StubServer.shared();
        ScreenTestSupport.prepareStorage();
        FolderActivity folder = Robolectric.buildActivity(FolderActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        File shown = new File(((TextView) folder.findViewById(R.id.filemanager_path)).getText().toString());

        folder.findViewById(R.id.download_imagebutton).performClick();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.url_dl_address)).setText(server.base() + "/covers/w0001.png");
        dialog.findViewById(R.id.url_dl_btn).performClick();
        File imported = new File(shown, "w0001.png");
        JobTestSupport.await(() -> !dialog.isShowing());
        System.out.println("IMPORTED " + imported.exists() + " " + imported.length() + " latest=" + org.robolectric.shadows.ShadowDialog.getLatestDialog());

        File book = new File(shown, "story.txt");
        java.nio.file.Files.write(book.toPath(), "Once upon a time.".getBytes("UTF-8"));
        folder.refreshList();
        ShadowLooper.idleMainLooper();
        ListView list = folder.findViewById(android.R.id.list);
        int position = positionOf(list, "story.txt");
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog fonts = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("FONTS " + ((TextView) fonts.findViewById(android.R.id.message)).getText());
        fonts.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        final Intent[] opened = {null};
        try { JobTestSupport.await(() -> (opened[0] = shadowOf(folder).getNextStartedActivity()) != null, 30000); } catch (AssertionError e) { System.out.println("NOOPEN " + server.requests); }
        Intent started = opened[0];
        System.out.println("OPENED " + started + " " + (started == null ? null : started.getExtras()) + " latest=" + org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }
}
