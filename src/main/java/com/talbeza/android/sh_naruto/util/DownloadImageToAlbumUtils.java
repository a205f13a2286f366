/*
 * Saves an image from a URL into the public Pictures directory and registers it with the media
 * scanner so gallery apps can list it. downloadImageToAlbum checks that the context is an Activity
 * and that contentDisposition ends in a supported extension, then requests storage permission. On
 * grant it calls doDownloadImage, which builds the target file from contentDisposition and rejects
 * names that escape Pictures. It then shows a cancelable progress dialog and runs DownloadTask on
 * the thread-pool executor. The download listener moves the progress bar, shows a result dialog,
 * and cancelling the progress dialog cancels the task.
 */
package com.talbeza.android.sh_naruto.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.permission.PermissionConfig;
import com.talbeza.android.util.DownloadTask;

import java.io.File;
import java.io.IOException;

public class DownloadImageToAlbumUtils {
    /**
     * Matched against the lowercased end of contentDisposition, so "Photo.JPG" passes as ".jpg"
     * while "a.webp" is refused.
     */
    private static final String[] imageExtensions = {".jpeg", ".jpg", ".gif", ".png"};
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void downloadImageToAlbum(final Context context, final String url, final String contentDisposition) {

        // contextがActivity以外である場合はダウンロードさせない
        if (!(context instanceof Activity)) {
            Log.e("PUBLIS", "DownloadImageUtils:downloadImageToAlbum fail to start to download because context is not activity.");
            return;
        }

        // contentDispositionが対応するフォーマットじゃない場合はダイアログを出して戻る
        boolean containsExpectedExtension = false;
        // A null contentDisposition counts as unsupported and leads to the format dialog below.
        if (contentDisposition != null) {
            final String contentDispositionLower = contentDisposition.toLowerCase();
            for (final String imageExtension : imageExtensions) {
                if (contentDispositionLower.endsWith(imageExtension)) {
                    containsExpectedExtension = true;
                    break;
                }
            }
        }
        if (!containsExpectedExtension) {
            // ダイアログを出す
            MGDialogManager.showSingleBtnAlertSimple(context,
                    context.getString(R.string.webview_non_supported_image_file_format),
                    context.getString(R.string.MGV_DLG_LABEL_OK),
                    (MGDialogManager.SingleBtnAlertDlgListener) null);
            return;
        }

        // Denial is ignored silently: no download starts and no message is shown.
        PermissionUtils.requestPermission(context, PermissionConfig.PERMISSION_STORAGE,
                new PermissionUtils.CheckPermissionListener() {
                    @Override
                    public void onGranted() {
                        doDownloadImage(context, url, contentDisposition);
                    }

                    @Override
                    public void onDenied() {

                    }
                });
    }

    /**
     * Casts context to Activity and its application to PBApplication without checking, so direct
     * callers must pass an Activity of this app or get ClassCastException.
     */
    public static void doDownloadImage(final Context context, final String url, final String contentDisposition) {
        // ファイルマネージャの取得
        final MGFileManager fileManager = ((PBApplication) ((Activity) context).getApplication()).getFileManager();

        // 画像ファイルダウンロード先の決定
        final File picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // contentDisposition is used as a relative file name under Pictures and may contain path
        // segments.
        final File downloadedImageFile = new File(picturesDirectory, contentDisposition);
        // The canonical-path check rejects names such as "../x.png" that resolve outside Pictures.
        if (!isInsideDirectory(picturesDirectory, downloadedImageFile)) {
            // エラーダイアログを出す
            MGDialogManager.showSingleBtnAlertSimple(
                    context,
                    context.getString(R.string.webview_download_image_error),
                    context.getString(R.string.MGV_DLG_LABEL_OK),
                    (MGDialogManager.SingleBtnAlertDlgListener) null);
            return;
        }
        final String downloadedImageFilePath = downloadedImageFile.getAbsolutePath();
        // 変数finalへの代入
        final String filePath = downloadedImageFilePath;

        // ダウンロード中ダイアログの表示
        final ProgressDialog progressDialog = MGDialogManager.createCancelableProgressDialog(context, context.getString(R.string.webview_downloading_image), true, null);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.show();

        DownloadTask.OnDownloadListener onDownloadListener = new DownloadTask.OnDownloadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int percent) {
                // UI updates are skipped once the activity is finishing. Progress only moves
                // forward, so a report of 30 after 40 is ignored.
                if (!(context instanceof Activity && ((Activity) context).isFinishing())) {
                    if (progressDialog != null && progressDialog.isShowing() && progressDialog.getProgress() < percent) {
                        progressDialog.setProgress(percent);
                    }
                }
            }

            @Override
            public void onCancel() {
                if (!(context instanceof Activity && ((Activity) context).isFinishing())) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }

            @Override
            public void onFinish(int error) {
                if (!(context instanceof Activity && ((Activity) context).isFinishing())) {
                    switch (error) {
                        // 0 is success, 1 only closes the progress dialog without a message, and
                        // every other code shows the download-error dialog.
                        case 0:
                            // アルバムアプリに ダウンロードした file を登録する
                            String[] paths = {filePath};
                            // The file is scanned by its absolute path. The completion callback is
                            // posted to the main handler so that the dialog work runs on the main
                            // thread whichever thread delivers it.
                            MediaScannerConnection.scanFile(context, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Checked again because the activity may have started
                                            // finishing while the scan ran.
                                            if (!(context instanceof Activity && ((Activity) context).isFinishing())) {
                                                // ダウンロード完了ダイアログを出す
                                                if (progressDialog != null && progressDialog.isShowing()) {
                                                    progressDialog.dismiss();
                                                }
                                                MGDialogManager.showSingleBtnAlertSimple(
                                                        context,
                                                        context.getString(R.string.webview_complete_downloading_image),
                                                        context.getString(R.string.MGV_DLG_LABEL_OK),
                                                        (MGDialogManager.SingleBtnAlertDlgListener) null);
                                            }
                                        }
                                    });
                                }
                            });
                            break;

                        case 1:

                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            break;

                        default:
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // エラーダイアログを出す
                            MGDialogManager.showSingleBtnAlertSimple(
                                    context,
                                    context.getString(R.string.webview_download_image_error),
                                    context.getString(R.string.MGV_DLG_LABEL_OK),
                                    (MGDialogManager.SingleBtnAlertDlgListener) null);
                            break;
                    }
                }
            }
        };

        // ダウンロード実行
        final DownloadTask task = new DownloadTask(fileManager, onDownloadListener);

        // Registered after the task exists so the listener can capture it; cancelling the dialog
        // interrupts the running task.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                task.cancel(true);
            }
        });

        // url and filePath are passed as the task's two execution arguments, in that order.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, filePath);
    }

    /**
     * Appending the separator stops a sibling such as /Pictures2/a.png from matching /Pictures,
     * and also rejects a file equal to the directory itself. An IOException counts as outside, so
     * the error dialog is shown.
     */
    private static boolean isInsideDirectory(final File directory, final File file) {
        try {
            final String directoryPath = directory.getCanonicalPath();
            final String filePath = file.getCanonicalPath();
            return filePath.startsWith(directoryPath + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
