/*
 * Extends the file manager screen with book opening, an FTP server button, a new-folder button and
 * URL downloads into the folder on screen. openFile maps the FileUtils type code of a file to a
 * reader mode. It starts ReaderActivity for books and image archives, or shows ImageDisplayDlg for
 * single images, and openBook first makes sure all fonts are installed. browseTo hides the
 * download and new-folder buttons while a type-4 path is shown. The shown folder is saved under
 * resume_folder in onStop and read back by getInitialDirectory, which also creates the root,
 * aozora, data and sample folders.
 */
package com.talbeza.android.sh_naruto.browsefile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.app.CustomFileManagerActivity;
import com.talbeza.android.sh_naruto.util.BookInfoUtils;
import com.talbeza.android.sh_naruto.viewer.ibunko.DownloadFont;
import com.talbeza.android.sh_naruto.viewer.ibunko.ReaderActivity;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openintents.filemanager.util.FileUtils;

public class FolderActivity extends CustomFileManagerActivity {
    /**
     * 各フォルダーのパス。rootFolder は基準パスに連結され、
     * 他のフォルダーは rootFolder 配下に作成される。
     */
    static public String rootFolder = "";
    /**
     * Each suffix is appended to rootPath + rootFolder in getInitialDirectory; with rootPath "/s"
     * they give "/s/aozora", "/s/data" and "/s/sample". The fields are static and mutable, so a
     * change affects every later call.
     */
    static public String aozoraFolder = "/aozora";
    static public String dataFolder  = "/data";
    static public String sampleFolder = "/sample";

    private ImageButton ftpButton;
    private ImageButton downloadButton;
    private ImageButton newFolderButton;
    /**
     * Holds this activity so the anonymous listeners can pass it where a Context is needed.
     */
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        ftpButton = (ImageButton) findViewById(R.id.ftp_imagebutton);
        ftpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplication(), FtpServerActivity.class);
                startActivity(i);
            }
        });

        newFolderButton = (ImageButton) findViewById(R.id.newfolder_imagebutton);
        newFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests the activity's managed dialog with id 1.
                showDialog(1);
            }
        });

        downloadButton = (ImageButton) findViewById(R.id.download_imagebutton);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog saves into the folder on screen at click time, so each click binds
                // whatever currentDirectory is then.
                UrlDownloaderDlg dlg = new UrlDownloaderDlg(context, currentDirectory.getAbsolutePath());
                dlg.listener = new DownloaderDlgListener() {
                    @Override
                    public final void onDownloadResult(boolean success, String savePath)
                    {
                        // On success the list is refreshed so the new file appears, then browseTo
                        // is given the path UrlDownloader built as folder + "/" + name; on failure
                        // only the list is refreshed.
                        if (true == success) {
                            refreshList();
                            File savedFile = new File(savePath);
                            browseTo(savedFile);
                        }
                        else {
                            refreshList();
                        }
                    }
                };
                dlg.show();
            }
        });
    }

    /**
     * Starts ReaderActivity only for the MOJIMONO, AOZORA and EPUB modes; any other mode returns
     * doing nothing. CONTENT_ID is the file name without extension for EPUB and the current
     * folder's name otherwise.
     */
    private void openBook(BookInfoUtils.FileMode mode, String fileFullPathInZip) {
        if(mode== BookInfoUtils.FileMode.FILEMODE_MOJIMONO || mode== BookInfoUtils.FileMode.FILEMODE_AOZORA ||
                mode== BookInfoUtils.FileMode.FILEMODE_EPUB) {

            DownloadFont lo = new DownloadFont(context, DownloadFont.TYPE.ALL);
            // With all fonts present the reader starts at once; otherwise the same intent is built
            // and started only when the font download dialog reports 0.
            if (lo.isAllFontsInstalled()) {
                Intent intent = new Intent();
                intent.setClass(this, ReaderActivity.class);
                intent.putExtra("CONTENT_ID", mode== BookInfoUtils.FileMode.FILEMODE_EPUB? FileUtils.getNameWithoutExtension(fileFullPathInZip) : currentDirectory.getName());
                intent.putExtra("RAW_FILE_FULLPATH", fileFullPathInZip);
                intent.putExtra("IsStreaming", false);
                intent.putExtra("RAW_FOLDER_PATH", currentDirectory.getAbsolutePath());

                this.startActivity(intent);
                // The browser moves up to the parent folder right after the launch request in both
                // branches, without waiting for the reader or the font result.
                browseTo(currentDirectory.getParentFile());
            }else {
                final Intent intent = new Intent();
                intent.setClass(this, ReaderActivity.class);
                intent.putExtra("CONTENT_ID", mode== BookInfoUtils.FileMode.FILEMODE_EPUB? FileUtils.getNameWithoutExtension(fileFullPathInZip) : currentDirectory.getName());
                intent.putExtra("RAW_FILE_FULLPATH", fileFullPathInZip);
                intent.putExtra("IsStreaming", false);
                intent.putExtra("RAW_FOLDER_PATH", currentDirectory.getAbsolutePath());

                lo.showDownloadDialog(new DownloadFont.OnDownloadListener() {
                    @Override
                    public final void onResult(int Result) {
                        // 0:成功 1:キャンセル
                        if(Result==0){
                            context.startActivity(intent);
                        }else {
                            // Result 1 is a cancel and stays silent; any other non-zero result
                            // shows a toast.
                            if(Result!=1) {
                                Toast.makeText(context,R.string.dnfont_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
                browseTo(currentDirectory.getParentFile());
            }
        }
    }

    @Override
    public final void openFile(File file) {
        // File type codes from FileUtils drive the dispatch: 7 opens as EPUB, 1 as MOJIMONO, 2 in
        // ImageDisplayDlg, and 4 becomes IMG mode only when FileUtils.isImageArchive accepts the
        // path.
        String fileFullPath = file.getPath();
        int type = FileUtils.getFileType(fileFullPath);
        BookInfoUtils.FileMode mode = BookInfoUtils.FileMode.FILEMODE_UNKNOWN;

        if (type == 4) {
            if (FileUtils.isImageArchive(fileFullPath)) {
                mode = BookInfoUtils.FileMode.FILEMODE_IMG;
            }

        }

        // These three types return here, so the checks below only run for the remaining types.
        if(type== 7){
            openBook(BookInfoUtils.FileMode.FILEMODE_EPUB,fileFullPath);
            return;
        } else if(type== 1){
            openBook(BookInfoUtils.FileMode.FILEMODE_MOJIMONO,fileFullPath);
            return;
        } else if(type== 2){
            ImageDisplayDlg imagedlg = new ImageDisplayDlg(this, fileFullPath);
            imagedlg.show();
            return;
        }

        // 表示中のフォルダがアーカイブで、ファイル名が画像用の接尾辞で終わる場合は画像モードにする
        String filename = fileFullPath; // zipファイルのパス
        int folderType = FileUtils.getFileType(currentDirectory.getAbsolutePath());
        // An entry shown inside a type-4 folder whose path ends with the
        // filemanager_zipfile_image_string resource is read as a page of that archive.
        if ((folderType == 4) &&
                (fileFullPath.endsWith(context.getResources().getString(R.string.filemanager_zipfile_image_string))))
        {
            mode = BookInfoUtils.FileMode.FILEMODE_IMG;
            // Greedy .+ keeps the last ".zip/" that still has text after it: "/b/c.zip/001.jpg"
            // gives group 1 "/b/c.zip", which becomes filename. The character classes accept
            // ".zip" in any letter case.
            Pattern p = Pattern.compile("^(.+\\.[Zz][Ii][Pp])/(.+)$");
            Matcher m = p.matcher(fileFullPath);
            boolean isFind = m.find();
            if (isFind) {
                filename = m.group(1);
            } else {
                // Without a match filename stays the full entry path, and the reader is still
                // started with it because mode is already IMG.
                Log.e("PUBLIS", "FolderActivity:illegal state");
            }
        }

        // Files with no matching mode are ignored: nothing is launched and the buttons are left as
        // they are.
        if (mode == BookInfoUtils.FileMode.FILEMODE_UNKNOWN) return;

        Intent intent = new Intent(getApplication(), ReaderActivity.class);
        // For an archive opened directly, filename is the archive itself; for an entry it is the
        // enclosing .zip path, so CONTENT_ID and RAW_FOLDER_PATH name the archive in both cases.
        intent.putExtra("CONTENT_ID", FileUtils.getNameWithoutExtension(filename));
        intent.putExtra("RAW_FILE_FULLPATH", fileFullPath);
        intent.putExtra("IsStreaming", false);
        intent.putExtra("RAW_FOLDER_PATH", filename);
        startActivity(intent);
        setButtonsVisibility(View.VISIBLE);
    }

    @Override
    public final void selectFile(File file) {
        String fileFullPath = file.getPath();
    }

    /**
     * mkdirs also creates missing parent folders; its boolean result is not checked.
     */
    private static void makeFolder(String initialFolder){
        File folder = new File(initialFolder);
        if(!folder.exists()){
            folder.mkdirs();//無ければ作る
        }
    }

    @Override
    public final File getInitialDirectory() {
        File result = null;

        // rootFolder is empty by default, so the root is rootPath itself; all four folders are
        // created on every call before the resume folder is chosen.
        String  initialRootFolder = rootPath + rootFolder;
        String  initialAozoraFolder = initialRootFolder + aozoraFolder;
        String  initialDataFolder = initialRootFolder + dataFolder;
        String  initialSampleFolder = initialRootFolder + sampleFolder;

        // Falls back to the root folder when resume_folder was never stored; a value saved by
        // onStop is used without checking that the folder still exists.
        String lastFolder = Config.getInstance().getString("resume_folder", initialRootFolder);//初期化時にレジューム機能で起動

        makeFolder(initialRootFolder);
        makeFolder(initialAozoraFolder);
        makeFolder(initialDataFolder);
        makeFolder(initialSampleFolder);

        // Only an empty stored string reaches the "/" branch, since a missing key already yields
        // initialRootFolder.
        if (!TextUtils.isEmpty(lastFolder)) {
            // 設定値が有効
            File folder = new File(lastFolder);
            result = folder;
        } else {
            // 設定値未設定
            result = new File("/");
        }

        return result;
    }

    /**
     * Acts only while some view has focus; otherwise both buttons keep their current visibility.
     * The FTP button is never touched.
     */
    private void setButtonsVisibility(int visibility) {
        if (getCurrentFocus() != null) {
            downloadButton.setVisibility(visibility);
            newFolderButton.setVisibility(visibility);
        }
    }

    @Override
    public final void browseTo(File file) {
        // Visibility is set twice: from the requested file before super.browseTo, then from
        // currentDirectory after it, since the folder actually shown may differ from the one
        // requested.
        if (FileUtils.getFileType(file.getAbsolutePath()) == 4) {
            // アーカイブ内を表示している間はボタンを非表示にする
            setButtonsVisibility(View.GONE);
        } else {
            setButtonsVisibility(View.VISIBLE);
        }
        super.browseTo(file);
        if (FileUtils.getFileType(currentDirectory.getAbsolutePath()) != 4) {
            // A zip that can't be read is not entered: the folder shown keeps its buttons.
            setButtonsVisibility(View.VISIBLE);
        }
    }

    // アクティビティが最後に見ていたフォルダ名を保存する
    @Override
    protected void onStop() {
        super.onStop();
        // Stored under the same resume_folder key that getInitialDirectory reads; setIfChanged is
        // given the path each time the activity stops.
        Config.getInstance().setIfChanged("resume_folder", currentDirectory.getAbsolutePath());
    }
}
