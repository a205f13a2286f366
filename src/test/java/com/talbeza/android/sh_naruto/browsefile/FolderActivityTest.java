/*
 * Drives one FolderActivity against the stub server, with files placed on disk inside the folder
 * that the activity's path label shows. The test makes a subfolder holding a text file, opens it
 * from the list, starts the FTP screen, imports an image from a URL, and then opens the text file
 * through the font dialog into the reader. positionOf finds list rows by their label, and
 * refreshList is called after each change on disk so that the list picks it up.
 */
package com.talbeza.android.sh_naruto.browsefile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.talbeza.android.sh_naruto.viewer.ibunko.ReaderActivity;
import com.talbeza.android.sh_naruto.viewer.ibunko.ReaderActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

/** Local files: the browser lists the storage folder, a folder opens, and its FTP button starts the FTP screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class FolderActivityTest {

    /**
     * Each row is built with getView and its R.id.text label is compared; returns -1 when no label
     * matches.
     */
    private static int positionOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = list.getAdapter().getView(i, null, list).findViewById(R.id.text);
            if (text != null && name.contentEquals(text.getText())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A folder opens, and its FTP button starts the FTP screen; a file imported from a URL lands in the folder
     * on screen and opens (an image, in the image dialog); a text book opens in the reader, at its page, once the
     * font it needs is downloaded.
     */
    @Test
    public void browsesIntoAFolderImportsFromAUrlAndOpensABook() throws Exception {
        StubServer server = StubServer.shared();
        JobTestSupport.app();
        FolderActivity folder = Robolectric.buildActivity(FolderActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The storage folder is taken from the on-screen path label, so the test writes exactly
        // where the activity lists.
        File books = new File(((TextView) folder.findViewById(R.id.filemanager_path)).getText().toString(), "mybooks");
        // mkdirs returns false when the folder already exists, so isDirectory lets a leftover
        // folder pass.
        assertTrue(books.mkdirs() || books.isDirectory());
        new File(books, "story.txt").createNewFile();
        // The list was built before the folder existed, so it has to be refreshed before the
        // folder can be found in it.
        folder.refreshList();
        ShadowLooper.idleMainLooper();
        ListView list = folder.findViewById(android.R.id.list);
        int position = positionOf(list, "mybooks");
        assertTrue(position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
        // After the folder is opened, the path label must show the subfolder's absolute path.
        File shown = new File(((TextView) folder.findViewById(R.id.filemanager_path)).getText().toString());
        assertEquals(books.getAbsolutePath(), shown.getPath());
        assertTrue(positionOf(list, "story.txt") >= 0);

        folder.findViewById(R.id.ftp_imagebutton).performClick();
        assertEquals(FtpServerActivity.class.getName(), shadowOf(folder).getNextStartedActivity().getComponent().getClassName());

        folder.findViewById(R.id.download_imagebutton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.url_dl_address)).setText(server.base() + "/covers/w0001.png");
        dialog.findViewById(R.id.url_dl_btn).performClick();
        // The dialog closes once the import ends, so the file size and the image dialog are only
        // checked after that.
        JobTestSupport.await(() -> !dialog.isShowing());
        assertTrue(new File(shown, "w0001.png").length() > 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ImageDisplayDlg);

        File book = new File(shown, "story.txt");
        // Writes text into the file created empty earlier, so the reader has content to lay out.
        Files.write(book.toPath(), "Once upon a time.".getBytes("UTF-8"));
        folder.refreshList();
        ShadowLooper.idleMainLooper();
        position = positionOf(list, "story.txt");
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
        AlertDialog fonts = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(folder.getString(R.string.dnfontdialog_text), shadowOf(fonts).getMessage().toString());
        // The font dialog is answered with its negative button, and the test then waits up to 30 s
        // for the reader to start.
        fonts.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // peek leaves the intent queued, so getNextStartedActivity on the next line returns that
        // same intent.
        JobTestSupport.await(() -> shadowOf(folder).peekNextStartedActivity() != null, 30000);
        Intent reader = shadowOf(folder).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(book.getAbsolutePath(), reader.getStringExtra("RAW_FILE_FULLPATH"));
        ReaderActivity opened = ReaderActivityTest.open(reader).get();
        // The one short sentence fits on a single page, so there is one page in total and the
        // current page is [1].
        assertEquals(1, opened.pageView.getTotalPageCount());
        assertArrayEquals(new int[]{1}, opened.pageView.getCurrentPageNumbers());
    }
}
