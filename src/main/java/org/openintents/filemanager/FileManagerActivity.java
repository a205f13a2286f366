/*
 * Browses folders and zip archives through one shared field, currentDirectory, which browseTo sets
 * and refreshList reads to rebuild the adapter. A path counts as inside a zip when findZip finds
 * an ancestor that is an existing file of type code 4; innerPath turns the rest into a prefix that
 * listZip matches against entry names. Row clicks lead back to browseTo, selectFile or openFile,
 * and back walks up one parent at a time until rootPath.
 */
package org.openintents.filemanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_naruto.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.openintents.filemanager.util.FileUtils;

/**
 * File list of the OpenIntents file manager. It lists a folder, or a zip file as a folder (paths
 * such as "/a/b.zip/c"), with hidden entries left out. Tapping a folder or zip browses into it,
 * tapping a file opens it (or selects it when the screen was started to pick a file).
 * Subclasses override browseTo, openFile, selectFile and getInitialDirectory.
 */
public class FileManagerActivity extends ListActivity {

    private static final int DIALOG_NEW_FOLDER = 1;
    /**
     * Like ACTION_GET_CONTENT, this action makes a tapped file be returned to the caller instead
     * of opened.
     */
    private static final String ACTION_PICK_FILE = "org.openintents.action.PICK_FILE";

    /** The folder (or zip, or folder inside a zip) on screen. */
    protected File currentDirectory = new File("/");
    /** Base path of the initial folders. */
    protected String rootPath = FileUtils.getExternalStorageRoot();

    private IconifiedTextListAdapter adapter;
    private TextView pathView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filemanager_activity);
        pathView = (TextView) findViewById(R.id.filemanager_path);
        adapter = new IconifiedTextListAdapter(this);
        setListAdapter(adapter);
        // pathView and adapter must be set first, because browseTo may call refreshList, which
        // writes to both.
        browseTo(getInitialDirectory());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public File getInitialDirectory() {
        return new File(rootPath);
    }

    /**
     * Shows a folder or zip; any other file is opened.
     */
    public void browseTo(File file) {
        // For a plain path findZip returns null and the zip step is skipped; inside a zip, listZip
        // runs without output sets just to learn which entry names lie under the path.
        File zip = findZip(file);
        List<String> inZip = (zip == null) ? null : listZip(zip, innerPath(zip, file), null, null);
        // A null list means listZip hit an IOException, so the screen stays as it is and only a
        // toast appears.
        if (zip != null && inZip == null) {
            Toast.makeText(this, getString(R.string.filemanager_cannot_read, zip.getName()), Toast.LENGTH_SHORT).show();
            return;
        }
        // Inside a zip, the zip itself is a folder, and so is any path with an entry under it:
        // with entry c/d.jpg, /a/b.zip/c is a folder, while /a/b.zip/c/d.jpg has nothing under
        // prefix c/d.jpg/ and is opened.
        boolean folder = (zip == null) ? file.isDirectory()
                : (zip.equals(file) || !inZip.isEmpty());
        if (folder) {
            currentDirectory = file;
            refreshList();
        } else {
            openFile(file);
        }
    }

    /**
     * Rebuilds every row from currentDirectory: folder rows first, then file rows, then resets the
     * selection and scrolls to the top.
     */
    public void refreshList() {
        List<IconifiedText> dirs = new ArrayList<IconifiedText>();
        List<IconifiedText> files = new ArrayList<IconifiedText>();
        Drawable folderIcon = getResources().getDrawable(R.drawable.filemanager_folder);
        Drawable zipIcon = getResources().getDrawable(R.drawable.filemanager_zip);
        Drawable fileIcon = getResources().getDrawable(R.drawable.filemanager_file);

        File zip = findZip(currentDirectory);
        if (zip != null) {
            // TreeSets drop the repeated folder names that several entries under one folder
            // produce, and keep names in order.
            TreeSet<String> zipDirs = new TreeSet<String>();
            TreeSet<String> zipFiles = new TreeSet<String>();
            listZip(zip, innerPath(zip, currentDirectory), zipDirs, zipFiles);
            boolean hasImages = false;
            for (String name : zipDirs) {
                dirs.add(new IconifiedText(name, "", folderIcon, true));
            }
            for (String name : zipFiles) {
                // Zip rows show no size text; one file of type code 2 is enough to add the extra
                // first row.
                hasImages |= FileUtils.getFileType(name) == 2;
                files.add(new IconifiedText(name, "", fileIcon, false));
            }
            if (hasImages) {
                // A row that opens the images of this zip folder in the viewer.
                dirs.add(0, new IconifiedText(getString(R.string.filemanager_zipfile_image_string), "",
                        getResources().getDrawable(R.drawable.filemanager_image), false));
            }
        } else {
            // listFiles returns null for an unreadable folder or a non-folder, which leaves the
            // list empty.
            File[] children = currentDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (FileUtils.isHidden(child.getName())) {
                        continue;
                    }
                    if (child.isDirectory()) {
                        dirs.add(new IconifiedText(child.getName(), "", folderIcon, true));
                    } else if (FileUtils.getFileType(child.getName()) == 4) {
                        dirs.add(new IconifiedText(child.getName(), child.length() + " B", zipIcon, true));
                    } else {
                        files.add(new IconifiedText(child.getName(), child.length() + " B", fileIcon, false));
                    }
                }
            }
            // Zip folder names already arrive sorted from the TreeSet, so only this branch sorts
            // dirs, and the zip image row stays first.
            Collections.sort(dirs);
        }
        Collections.sort(files);
        // Appending files after dirs puts every folder and zip row above every file row.
        dirs.addAll(files);

        pathView.setText(currentDirectory.getAbsolutePath());
        adapter.mAllItems = dirs;
        adapter.mItems = dirs;
        adapter.mSelectedPos = -1;
        adapter.notifyDataSetChanged();
        getListView().setSelection(0);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        IconifiedText item = (IconifiedText) adapter.getItem(position);
        // The row title is the child name, so the file is rebuilt under currentDirectory; inside a
        // zip this gives a path like /a/b.zip/c.
        File file = new File(currentDirectory, item.title);
        // The arrow flag marks folder and zip rows; the zip image row has none, so its tap goes to
        // select or open.
        if (item.showArrow) {
            browseTo(file);
        } else if (ACTION_PICK_FILE.equals(getIntent().getAction())
                || Intent.ACTION_GET_CONTENT.equals(getIntent().getAction())) {
            selectFile(file);
        } else {
            openFile(file);
        }
    }

    public void openFile(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.filemanager_no_viewer, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the picked file to the caller.
     */
    public void selectFile(File file) {
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        finish();
    }

    @Override
    public void onBackPressed() {
        File parent = currentDirectory.getParentFile();
        // Stops at rootPath by comparing absolute paths, so back from there, or from the file
        // system root whose parent is null, leaves the activity.
        if (parent != null && !currentDirectory.getAbsolutePath().equals(new File(rootPath).getAbsolutePath())) {
            browseTo(parent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != DIALOG_NEW_FOLDER) {
            return super.onCreateDialog(id);
        }
        final EditText nameView = new EditText(this);
        nameView.setHint(R.string.filemanager_folder_name);
        return new AlertDialog.Builder(this)
                .setTitle(R.string.filemanager_new_folder)
                .setView(nameView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameView.getText().toString().trim();
                        nameView.setText("");
                        // Blank names are ignored; mkdirs also creates missing parents, and the
                        // list refreshes only when a folder was actually made.
                        if (name.length() > 0 && new File(currentDirectory, name).mkdirs()) {
                            refreshList();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * The zip file that the path is or lies in, or null.
     */
    private static File findZip(File file) {
        // Walks from the path up to the file system root and returns the nearest one, the path
        // itself included, that is an existing regular file of type code 4.
        for (File f = file; f != null; f = f.getParentFile()) {
            if (FileUtils.getFileType(f.getPath()) == 4 && f.isFile()) {
                return f;
            }
        }
        return null;
    }

    /** Path inside the zip, "" for its root, else ending with "/". */
    private static String innerPath(File zip, File file) {
        // findZip returns an ancestor, so file's path starts with zip's path; for /a/b.zip/c this
        // gives /c, then c, then c/.
        String inner = file.getPath().substring(zip.getPath().length());
        if (inner.startsWith("/")) {
            inner = inner.substring(1);
        }
        return inner.length() == 0 || inner.endsWith("/") ? inner : inner + "/";
    }

    /**
     * Collects the visible folders and files right under prefix in the zip (names decoded as
     * Shift_JIS); returns the names of all entries under it, or null if the zip cannot be read.
     */
    private static List<String> listZip(File zip, String prefix, TreeSet<String> dirs, TreeSet<String> files) {
        List<String> found = new ArrayList<String>();
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zip, "shift_jis");
            Enumeration<ZipEntry> entries = zipFile.getEntries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Entries outside the prefix, and the entry naming the prefix folder itself, are
                // skipped; with an empty prefix every entry counts.
                if (!name.startsWith(prefix) || name.length() == prefix.length()) {
                    continue;
                }
                found.add(name);
                String rest = name.substring(prefix.length());
                int slash = rest.indexOf('/');
                // Only the first path part below the prefix is kept: with prefix c/, entry
                // c/d/e.jpg gives folder d and c/f.jpg gives file f.jpg.
                String child = slash >= 0 ? rest.substring(0, slash) : rest;
                // Null dirs means the caller wants only the found names, as browseTo does.
                if (dirs == null || FileUtils.isHidden(child)) {
                    continue;
                }
                // A slash after the child means deeper entries exist, so it is a folder even when
                // the zip has no separate entry for it.
                if (slash >= 0 || entry.isDirectory()) {
                    dirs.add(child);
                } else {
                    files.add(child);
                }
            }
        } catch (IOException e) {
            // A read failure returns null, which browseTo reports with a toast; refreshList
            // ignores the result.
            e.printStackTrace();
            return null;
        } finally {
            ZipFile.closeQuietly(zipFile);
        }
        return found;
    }
}
