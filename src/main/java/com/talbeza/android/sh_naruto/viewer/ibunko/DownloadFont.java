/*
 * Offers to download and install the reader's gothic and mincho font files into an app-private
 * fonts directory. showDownloadDialog first copies the bundled mincho font from assets. Only if
 * the gothic file is missing or the wrong size does it ask the user to confirm; on confirmation a
 * DownloadTask fetches one zip archive, and its callbacks drive a progress dialog. When the
 * download completes, the archive length is checked against a fixed byte count, each .otf entry is
 * extracted with an .enc suffix, and the archive is deleted. The static mDialogActive flag keeps a
 * second flow from opening while one runs, and download outcomes and prompt button presses reach
 * the caller's OnDownloadListener as a code.
 */
package com.talbeza.android.sh_naruto.viewer.ibunko;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;
import android.view.Window;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.SLIM;
import com.talbeza.android.sh_naruto.widget.CustomProgressDialog;
import com.talbeza.android.util.DownloadTask;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.openintents.filemanager.util.FileUtils;

public class DownloadFont
{
	private static final String LOG_TAG = "PUBLIS";
    private static final String FONT_ARCHIVE_FILE_NAME = "access_epub_gothic_20130802.zip";
    public final static String FONT_ARCHIVE_PATH = SLIM.dataDirectory + FONT_ARCHIVE_FILE_NAME;
    public final static String EXTERNAL_DATA_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.talbeza.android.sh_naruto";
    private static final String APP_DATA_DIRECTORY = EXTERNAL_DATA_DIRECTORY;
    public static String mGothicFontPath = SLIM.dataDirectory + "libOTFShinGo.otf";
    public static String mMinchoFontPath = SLIM.dataDirectory + "lib/libOTFRyumin.so";
    public static String MINCHO_FONT_ASSET_PATH = "font/libOTFRyumin.otf";
    public static String FONTS_DIRECTORY_NAME = "fonts";

    /**
     * ALL stands for both fonts together; isAllFontsInstalled expands it into a check of MINCHO
     * and GOTHIC.
     */
    public static enum TYPE {MINCHO, GOTHIC, ALL};
    /**
     * Codes produced in this class are 0 for success, 1 for a cancel or decline, -101 for too
     * little free space and -4 for a wrong archive length or a failed extraction; other non-zero
     * codes from the download task are passed on unchanged.
     */
    public static interface OnDownloadListener { void onResult(int errorCode); }

    /**
     * Static, so it is shared by every instance: set when the confirmation dialog opens and
     * cleared by the decline button, a dialog cancel, the low-space path or finishDownload; while
     * set, showDownloadDialog returns at once.
     */
    private static boolean mDialogActive = false;

    private final TYPE type;
    private final MGFileManager fileManager;
    private final Activity activity;
    private OnDownloadListener listener = null;
    private final String downloadUrl;
    private final long expectedSize;
    private final String targetFilePath;
    private DownloadTask downloadTask = null;
    private AlertDialog alertDialog = null;
    private CustomProgressDialog progressDialog = null;
    private boolean cancelled = false;    // ダウンロード中のキャンセルがされたかどうか

    public DownloadFont(Context context, TYPE type)
    {
        // The caller must pass an Activity, since the cast throws ClassCastException otherwise,
        // and the activity is needed for dialogs, assets and the file manager.
        this.activity = (Activity)context;

        this.fileManager = ((PBApplication)activity.getApplication()).getFileManager();

        // 個別の種別指定はサポートしないため、常にTYPE.ALLを使用する
        if (type != TYPE.ALL) {
            this.type = TYPE.ALL;
            Log.w(LOG_TAG, "DownloadFont:DownloadFont() does not support type(" + type + "). It change to TYPE.ALL autimatically");
        } else {
            this.type = type;
        }

        // With type forced to ALL above, the default branch is the one that runs, so the instance
        // downloads the whole archive, compares it with the archive's byte count and stores it in
        // the fonts directory under its own name.
        switch (this.type)
        {
        case GOTHIC:
            this.downloadUrl = com.talbeza.android.sh_naruto.common.SLIM_CONFIG.scheme + "://" + System.getProperty("data.example", "data.example") + "/Fonts/access_epub_gothic_20130802.zip";
            this.expectedSize = 5093648;
            this.targetFilePath = getFontDirectory(activity).getAbsolutePath()+"/libOTFShinGo.otf.enc";
            break;

        case MINCHO:
            this.downloadUrl = com.talbeza.android.sh_naruto.common.SLIM_CONFIG.scheme + "://" + System.getProperty("data.example", "data.example") + "/Fonts/access_epub_gothic_20130802.zip";
            this.expectedSize = 9446104;
            this.targetFilePath = getFontDirectory(activity).getAbsolutePath()+"/libOTFRyumin.otf.enc";
            break;

        default:
            this.downloadUrl = com.talbeza.android.sh_naruto.common.SLIM_CONFIG.scheme + "://" + System.getProperty("data.example", "data.example") + "/Fonts/access_epub_gothic_20130802.zip";
            // Exact byte length the finished archive must have; onFinish rejects any other length
            // with code -4.
            this.expectedSize = 5095333;
            this.targetFilePath = getFontDirectory(activity).getAbsolutePath()+"/"+"access_epub_gothic_20130802.zip";
            break;
        }

        if (!(context instanceof Activity))
        {
            return;
        }
    }

    /**
     * Returns the fonts folder under the app's internal files directory, creating it on first use
     * so callers can open files in it straight away.
     */
    public static File getFontDirectory(Context context){
        File fontsDirectory = new File(context.getApplicationContext().getFilesDir(), FONTS_DIRECTORY_NAME);
        if (!fontsDirectory.exists()){
            fontsDirectory.mkdirs();
        }
        return fontsDirectory;
    }

    /** 指定された種別のフォントが全て存在するかを返す */
    public final boolean isAllFontsInstalled()
    {
        // For ALL, both single-font types must pass; the loop skips ALL itself and returns false
        // at the first missing or wrong-sized file.
        if (type == TYPE.ALL) {
            for (TYPE t : TYPE.values()) {
                if (t == TYPE.ALL) {
                    continue;
                }
                if (isFontFileValid(t) == false) {
                    return false;
                }
            }
            return true;
        } else {
            // フォントのダウンロードに使用したtypeを引数に渡して試用
            return isFontFileValid(type);
        }
    }

    /**
     * A font counts as valid only if its .enc file exists and its length equals the fixed size for
     * that type; for example, a mincho file of 9446103 bytes fails. Any other type, ALL included,
     * is logged and rejected.
     */
    private boolean isFontFileValid(TYPE aType)
    {
        File fontFile;
        long expectedSize;
        if( TYPE.MINCHO == aType){
            fontFile = new File(getFontDirectory(activity), "libOTFRyumin.otf.enc");
            expectedSize = 9446104;
        } else if( TYPE.GOTHIC == aType){
            fontFile = new File(getFontDirectory(activity), "libOTFShinGo.otf.enc");
            expectedSize = 5093648;
        }else{
            Log.e(LOG_TAG, "DownloadFont:[error] Unknown font file");
            return false;
        }


        if(fontFile.exists() == false || expectedSize != fontFile.length()){
            Log.e(LOG_TAG , "DownloadFont:[error] Nothing file");
            return false;
        }

        return true;
    }

    /**
     * Copies the bundled mincho font into the fonts directory so it never has to be downloaded; a
     * wrong-sized file is deleted first. Errors are only printed, so a failed copy leaves
     * isFontFileValid(MINCHO) false without telling the caller.
     */
    private void installMinchoFromAssets(){
        if(isFontFileValid(TYPE.MINCHO)){
            return; // すでにフォント存在するためimport不要
        }

        // Assetsからコピーを実行
        File destFontFile = new File(getFontDirectory(activity), "libOTFRyumin.otf.enc");
        if(destFontFile.exists()){
            destFontFile.delete();
        }

        InputStream is;
        try {
            is = activity.getAssets().open(MINCHO_FONT_ASSET_PATH);
            FileOutputStream out = new FileOutputStream(destFontFile);
            try {
                ByteStreams.copy(is, out);
            } finally {
                out.close();
                is.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** フォントダウンロードの確認ダイアログを表示する */
    public final void showDownloadDialog(OnDownloadListener aListener)
    {
        // Returns without showing anything and without calling the listener when another flow is
        // active, so this call then yields no result callback.
        if (activity == null || mDialogActive)
            return;

        installMinchoFromAssets();

        // On this early return the listener is neither stored nor called.
        if(isFontFileValid(TYPE.GOTHIC)) {
            // ゴシック体フォントが存在する場合、ダウンロードダイアログの表示は行わない
            return;
        }

        mDialogActive = true;
        // Stored so the button handlers and the download callbacks, which run later, can report to
        // it; finishDownload clears it again.
        this.listener = aListener;

        String btnInstallText = activity.getResources().getString(R.string.dnfontdialog_install);
        String btnCancelText = activity.getResources().getString(R.string.dnfontdialog_cancel);

        alertDialog = new AlertDialog.Builder(activity)
            .setMessage(R.string.dnfontdialog_text)
            .setPositiveButton(btnCancelText, new DialogInterface.OnClickListener()
		    {
		        public void onClick(DialogInterface dialog, int which)
		        {
                    listener.onResult(1);
                    alertDialog = null;
                    mDialogActive = false;
		        }
		    })
            .setNegativeButton(btnInstallText, new DialogInterface.OnClickListener()
		    {
		        public void onClick(DialogInterface dialog, int which)
		        {
		            // Free space is checked before starting: for ALL against the fixed 20683661
		            // bytes, otherwise against the single file's expected size.
		            long spaceRequired = (type == TYPE.ALL) ? 20683661L : expectedSize;
		            if (MGFileManager.isSpaceAvailable(spaceRequired))
		            {
    		            // DownloadTask reports through downloadListener, whose onStart builds the
    		            // progress dialog; downloadUrl and targetFilePath are passed as the task's
    		            // two string arguments.
    		            downloadTask = new DownloadTask(fileManager, downloadListener);
    	                downloadTask.execute(new String[]{downloadUrl, targetFilePath});
		            }
		            else
		            {
		                // 空き容量不足
		                listener.onResult(-101);
                        // Cleared here because no task is started, so finishDownload never runs to
                        // clear it.
                        mDialogActive = false;

		                MGDialogManager.showSingleBtnAlertSimple(
		                    activity,
		                    activity.getString(R.string.contents_downloading_error_when_internaldiskfull),
		                    activity.getString(R.string.reader_ok),
		                    null);
		            }
		            alertDialog = null;
		        }
		    })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
		    {
		        // Cancelling the prompt only clears the flag; no result code reaches the listener
		        // in this case.
		        public void onCancel(DialogInterface dialog)
		        {
                    mDialogActive = false;
		        }
		    })
            .create();

        MGDialogManager.setBackKeyListener(alertDialog);
        MGDialogManager.registerDialogContext(alertDialog, activity);
        alertDialog.show();
        //	フォントダウンロードダイアログの横幅調整
        MGDialogManager.adjustDialogWidth(alertDialog.getContext(), alertDialog.getWindow());
    }

    /**
     * Callbacks from DownloadTask. They share the outer fields progressDialog, downloadTask,
     * cancelled, listener and targetFilePath, and each path through onCancel and onFinish ends in
     * finishDownload.
     */
    private final DownloadTask.OnDownloadListener downloadListener = new DownloadTask.OnDownloadListener()
    {
        @Override
        public final void onStart()
        {
            progressDialog = new CustomProgressDialog(activity);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            String dialogMessage = activity.getResources().getString(R.string.dnfontdialog_downloading);
            String dialogCancelText = activity.getResources().getString(R.string.dnfontdialog_close);

            progressDialog.setMessage(dialogMessage);
            // Cancelable, so the back key cancels it, which runs the cancel listener below.
            progressDialog.setCancelable(true);
            progressDialog.setMaxValue(100);
            progressDialog.setProgressValue(0);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // cancel(false) lets the task run to its end. The cancelled flag makes
                    // onFinish discard the result instead of extracting it.
                    cancelled = true;
                    MGFileManager.deleteRecursively(targetFilePath);
                    downloadTask.cancel(false);
                    progressDialog = null;
                }
            });

            // Pressing close sets the flag and calls cancel(), which runs the OnCancelListener
            // above to delete the partial file and stop the task.
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, dialogCancelText, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    cancelled = true;
                    if (progressDialog != null)
                    {
                        progressDialog.cancel();
                        progressDialog = null;
                    }
                }
            });
            progressDialog.style = ProgressDialog.STYLE_HORIZONTAL;

            MGDialogManager.setBackKeyListener(progressDialog);
            // Starts indeterminate until the first progress report arrives.
            progressDialog.setIndeterminateMode(true);
            progressDialog.show();
            //	フォントダウンロード中ダイアログの横幅調整
            MGDialogManager.adjustDialogWidth(progressDialog.getContext(), progressDialog.getWindow());
        }

        @Override
        public final void onProgress(int value)
        {
            if (progressDialog != null)
            {
                CustomProgressDialog dialog = progressDialog;
                // The first progress value switches the bar to determinate mode; the state is read
                // from the bar when it exists, otherwise from the dialog's own fields.
                if (dialog.progressBar != null ? dialog.progressBar.isIndeterminate() : dialog.indeterminate)
                {
                    progressDialog.setIndeterminateMode(false);
                }
                CustomProgressDialog currentDialog = progressDialog;
                // Progress only moves forward: with the bar at 40, a report of 35 is ignored and
                // 55 is shown.
                if ((currentDialog.progressBar != null ? currentDialog.progressBar.getProgress() : currentDialog.progress) < value)
                {
                    progressDialog.setProgressValue(value);
                }
            }
        }

        @Override
        public final void onCancel()
        {
            MGFileManager.deleteRecursively(targetFilePath);
            // A task cancel is reported as 1, the same code as declining the prompt.
            finishDownload(1);
        }

        @Override
        public final void onFinish(int result)
        {
            // A non-zero result from the task is forwarded as is, after the partial file is
            // removed.
            if (result != 0)
            {
                MGFileManager.deleteRecursively(targetFilePath);
                finishDownload(result);
            }
            else
            {
                // ダウンロード要求自体がキャンセルされている
                if (cancelled)
                {
                    MGFileManager.deleteRecursively(targetFilePath);
                    finishDownload(1);
                    return;
                }

                // ダウンロードしたファイルのサイズが期待値と一致するか確認する
                if (new File(targetFilePath).length() != expectedSize)
                {
                    // A missing file has length 0 and also fails here, so extraction only ever
                    // sees a file of exactly the expected size.
                    MGFileManager.deleteRecursively(targetFilePath);
                    finishDownload(-4);
                    return;
                }

                // ダウンロードした一時ファイルを解凍する
                if (new File(targetFilePath).exists() == true)
                {
                    try
                    {
                        // extractArchive receives 0 and reports it unless extraction fails; the
                        // finally block deletes the archive in both cases, leaving only the
                        // extracted fonts.
                        extractArchive(result);
                    }
                    finally
                    {
                        MGFileManager.deleteRecursively(targetFilePath);
                    }
                }
            }
        }

        private synchronized void extractArchive(int resultCode)
        {
            // Each entry is copied in 1024-byte chunks through this one buffer.
            final int BUF_SIZE = 1024;
            byte[] data = new byte[BUF_SIZE];
            int count;
            try
            {
                FileInputStream fileInputStream = new FileInputStream(targetFilePath);
                ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);// ZIPファイルを読み込む
                try
                {
                    ZipEntry entry;
                    // Entries are read in archive order; each getNextEntry call moves the stream
                    // to the next entry's data.
                    while ((entry = zipInputStream.getNextEntry()) != null)
                    {
                        String ext = FileUtils.getExtensionWithoutDot(entry.getName());    // 解答するファイルの拡張子を取得
                        // Only entries whose extension is exactly lowercase otf are extracted;
                        // every other entry is skipped.
                        if ((ext != null) && (ext.compareTo("otf") == 0))
                        {
                            String fileName = entry.getName();
                            // Each font is written with an added .enc suffix, so a name like x.otf
                            // becomes x.otf.enc, the form isFontFileValid looks for.
                            File outputFile = new File(getFontDirectory(activity),fileName + ".enc");
                            // Appending the separator to the prefix means a path such as
                            // files/fonts2/x does not pass as being inside files/fonts.
                            if( !outputFile.getCanonicalPath().startsWith(getFontDirectory(activity).getCanonicalPath() + File.separator))
                                throw new SecurityException();

                            if (outputFile.exists())
                            {
                                // 既存の同名ファイルを消す
                                outputFile.delete();
                            }
                            FileOutputStream outputStream = new FileOutputStream(outputFile);
                            try
                            {
                                // read returns -1 at the end of the current entry, so only that
                                // entry's bytes are written to this file.
                                while ((count = zipInputStream.read(data)) != -1)
                                {
                                    outputStream.write(data, 0, count);
                                }
                            }
                            finally
                            {
                                outputStream.close();
                            }
                        }
                    }
                }
                finally
                {
                    zipInputStream.close();
                }
            }
            catch (FileNotFoundException e)
            {
                Log.e(LOG_TAG, "DownloadFont:" + e.getStackTrace());
                // Any failure turns the code into -4; files already extracted before the error
                // stay in place.
                resultCode = -4;
            }
            catch (IOException e)
            {
                Log.e(LOG_TAG, "DownloadFont:" + e.getStackTrace());
                resultCode = -4;
            }
            catch (SecurityException e) // zip slip 対策用
            {
                Log.e(LOG_TAG, "DownloadFont:" + e.getStackTrace());
                resultCode = -4;
            }
            // Success and failure both end here, so the extraction step makes exactly one
            // finishDownload call.
            finishDownload(resultCode);
        }

        private void finishDownload(int resultCode)
        {
            // The listener is notified before the progress dialog closes; clearing it, together
            // with mDialogActive, lets a new showDownloadDialog call start over.
            listener.onResult(resultCode);
            listener = null;

            if (progressDialog != null)
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
            downloadTask = null;

            mDialogActive = false;
        }

    };

    /**
     * Name of the gothic file inside the fonts directory, the same one isFontFileValid checks.
     */
    public static final String getGothicFileName()
    {
        return "libOTFShinGo.otf.enc";
    }

}
