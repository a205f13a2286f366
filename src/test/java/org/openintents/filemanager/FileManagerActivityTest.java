/*
 * Drives the file manager screens under Robolectric against files created in the external storage
 * root before each test. The tests click list rows by title through the adapter, then check the
 * listing, currentDirectory, the started activity, the result handed to a caller, a new folder and
 * a toast. A zip opens as a folder with an images entry, and that entry opens the reader. A pick
 * intent returns the chosen file, and a corrupt zip stays closed with a cannot-read message.
 */
package org.openintents.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.browsefile.FolderActivity;
import com.talbeza.android.sh_naruto.viewer.ibunko.ReaderActivity;
import com.talbeza.bookreader.container.ContainerOpenTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileManagerActivityTest {

    private File root;

    @Before
    public void makeFiles() throws Exception {
        // Fixture: a visible folder, a hidden folder, an empty text file and a zip.
        root = Environment.getExternalStorageDirectory();
        new File(root, "books").mkdirs();
        new File(root, ".hidden").mkdirs();
        new FileOutputStream(new File(root, "a.txt")).close();
        // Arguments after the file alternate entry name and content, giving a top-level image, an
        // image in folder c and a text file.
        ContainerOpenTest.zip(new File(root, "comic.zip"), "p1.jpg", "1", "c/1.jpg", "1", "readme.txt", "1");
    }

    /**
     * Reads each row's IconifiedText title from the adapter in display order, so tests can compare
     * whole listings.
     */
    private static List<String> titles(FileManagerActivity activity) {
        List<String> titles = new ArrayList<String>();
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((IconifiedText) list.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    private static void click(FileManagerActivity activity, String title) {
        ListView list = activity.getListView();
        int position = titles(activity).indexOf(title);
        // Gets the row view from the adapter and clicks it through the ListView, so the activity's
        // item-click handling runs as for a tap. The position also serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void folderScreenBrowsesFoldersAndAZipMakesAFolderAndOpensTheZipsImages() {
        // FolderActivity is a FileManagerActivity, and setup brings it to resumed, so the root is
        // already listed.
        FileManagerActivity activity = Robolectric.buildActivity(FolderActivity.class).setup().get();
        // FolderActivity makes its three folders under the root; folders and zips come first, hidden entries are
        // left out
        assertEquals(root, activity.currentDirectory);
        // Names sort alphabetically within each group, so a folder named new later lands between
        // data and sample.
        assertEquals(List.of("aozora", "books", "comic.zip", "data", "sample", "a.txt"), titles(activity));

        click(activity, "comic.zip");
        String images = activity.getString(R.string.filemanager_zipfile_image_string);
        // Inside the zip, the images entry leads, followed by folder c and the files. readme.txt
        // is listed even though it is not an image.
        assertEquals(List.of(images, "c", "p1.jpg", "readme.txt"), titles(activity));
        click(activity, "c");
        assertEquals(new File(root, "comic.zip/c"), activity.currentDirectory);
        assertEquals(List.of(images, "1.jpg"), titles(activity));
        // Back goes up one level inside the zip, not out of it.
        activity.onBackPressed();
        assertEquals(new File(root, "comic.zip"), activity.currentDirectory);

        // the images of the zip open in the reader
        click(activity, images);
        // Only the class of the launched activity is checked, not the data it receives.
        assertEquals(ReaderActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // From the zip's top level, back returns to the storage root.
        activity.onBackPressed();
        assertEquals(root, activity.currentDirectory);
        activity.findViewById(R.id.newfolder_imagebutton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("new");
        // Confirms the dialog with the typed name. Idling the main looper then lets any work the
        // button posted finish before the checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(root, "new").isDirectory());
        assertEquals(List.of("aozora", "books", "comic.zip", "data", "new", "sample", "a.txt"), titles(activity));
    }

    @Test
    public void picksAFileForTheCaller() {
        // The pick action makes a click on a file answer the caller instead of opening the file.
        Intent pick = new Intent("org.openintents.action.PICK_FILE");
        FileManagerActivity activity = Robolectric.buildActivity(FileManagerActivity.class, pick).setup().get();
        click(activity, "a.txt");
        // The result carries the file Uri of the chosen file, and the activity finishes once it is
        // set.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Uri.fromFile(new File(root, "a.txt")), shadowOf(activity).getResultIntent().getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCorruptZipIsNotShownAsAnEmptyFolder() throws Exception {
        // A file named like a zip whose bytes are not a zip archive.
        FileOutputStream out = new FileOutputStream(new File(root, "broken.zip"));
        out.write("not a zip".getBytes("US-ASCII"));
        out.close();
        FileManagerActivity activity = Robolectric.buildActivity(FolderActivity.class).setup().get();

        click(activity, "broken.zip");
        // Opening fails, so the screen stays at the root instead of showing an empty folder, and a
        // toast names the file.
        assertEquals(root, activity.currentDirectory);
        assertEquals(activity.getString(R.string.filemanager_cannot_read, "broken.zip"), ShadowToast.getTextOfLatestToast());
    }
}
