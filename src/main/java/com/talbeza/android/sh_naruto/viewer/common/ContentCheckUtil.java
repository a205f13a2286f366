/*
 * Checks content files through MGFileManager.restoreFile, one check at a time per instance. The
 * viewer subclass turns a failed check into a message 0 for its handler, which shows a
 * non-cancelable error dialog. The dialog's only button starts DeleteContent, which deletes the
 * constructor's content path in the background behind a progress dialog and then calls
 * listener.onContentDeleted if a listener is set.
 */
package com.talbeza.android.sh_naruto.viewer.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;

import java.io.IOException;

public class ContentCheckUtil {
    private final MGFileManager fileManager;
	/**
	 * Per-instance lock, so checks are serialized only among callers sharing this object.
	 */
	private final Object lock = new Object();
	public ContentCheckUtil(MGFileManager fileManager) {
        this.fileManager = fileManager;
    }

    /**
	 * 指定したコンテンツに問題がないかチェックし、問題なければＯＫ（ｔｒｕｅ）、問題があればｆａｌｓｅを返す。
	 */
    public final boolean isContentValid(String contentPath) throws IOException {
        // The boolean from restoreFile is the validity result; an IOException propagates to the
        // caller.
        synchronized (lock) {
            return fileManager.restoreFile(contentPath);
        }
    }

    public static class ContentCheckUtilForViewer extends ContentCheckUtil {
        private final String contentPath;
        private final Context context;
        /**
         * Created in the constructor, so dialogs are shown on the thread that built this object.
         */
        private final ChkHandler handler;
        /**
         * Kept so that a second failure does not stack another dialog while one is showing.
         */
        private Dialog dialog;
        private final MGContentsManager contentsManager;
        public ContentCheckUtilForViewer(Context context, MGFileManager fileManager, MGContentsManager contentsManager, String contentPath) {
            super(fileManager);
            this.context = context;
            this.contentPath = contentPath;
            this.contentsManager = contentsManager;
            handler = new ChkHandler();
        }

        /**
         * 指定したコンテンツに問題がないかチェックし、問題なければＯＫ（ｔｒｕｅ）、問題があればｆａｌｓｅを返す。<br>
         * 問題があればエラーダイアログの表示を行う。
         */
        public final boolean checkContent(String contentPath) throws IOException {
            // The argument is what gets checked, while the dialog's delete button removes the
            // contentPath given to the constructor.
            if (isContentValid(contentPath)) {
                return true;
            }
            else {
                // エラーダイアログはハンドラ経由で表示する（0: 不正コンテンツ）
                if (handler.hasMessages(0)) {
                    handler.removeMessages(0);
                }
                Message message = new Message();
                message.what = 0;
                // The dialog appears later on the handler's thread, so false is returned before it
                // is shown.
                handler.sendMessage(message);
                return false;
            }
        }

        public final void showErrorDialog(int messageResourceId) {
            // 二重にダイアログが出ることを避けるためのチェック
            if (dialog == null || !dialog.isShowing()) {
                dialog = new AlertDialog.Builder(context)
                        .setMessage(messageResourceId)
                        .setCancelable(false)
                        .setNegativeButton("Yes", deleteConfirmListener).create();
                // The dialog is registered with MGDialogManager for back-key handling and context
                // tracking before it is shown.
                MGDialogManager.setBackKeyListener(dialog);
                MGDialogManager.registerDialogContext(dialog, context);
                dialog.show();
            }
        }

        /**
         * Pressing the only button always starts deletion of the stored content path.
         */
        private final DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DeleteContent command = new DeleteContent(context,
                        contentPath);
                command.execute((Void) null);
            }
        };

        /**
         * Maps 0 to the invalid-content message and 1 to the missing-file message; other values
         * are ignored.
         */
        class ChkHandler extends Handler {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // 不正コンテンツ
                    case 0:
                        showErrorDialog(R.string.find_dishonest_content);
                        break;
                    // ファイルが存在しない
                    case 1:
                        showErrorDialog(R.string.reader_no_such_file_error);
                        break;
                    default:
                        break;
                }
            }
        }

        class DeleteContent extends AsyncTask<Void, Void, Void> {
            private final Context    context;
            private final String     contentPath;
            private ProgressDialog   progressDialog;

            public DeleteContent(Context context, String contentPath) {
                this.context = context;
                this.contentPath = contentPath;
            }

            @Override
            protected void onPreExecute() {
                // The spinner is shown on the UI thread before the background work starts and
                // cannot be cancelled.
                progressDialog = MGDialogManager.createProgressDialog(context);
                progressDialog.setMessage(context
                        .getString(R.string.deleting_content));
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... param) {
                // コンテンツ削除は重いのでバックグラウンドで実行
                MGContentsManager manager = contentsManager;
                // The recursive delete runs on the background thread so that it does not block the
                // UI.
                MGFileManager.deleteRecursively(contentPath);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The progress dialog is dismissed first, then the listener is told, if one is
                // set.
                progressDialog.dismiss();
                if (listener != null) {
                    listener.onContentDeleted();
                }
            }
        }

        /**
         * Public and set by the caller; while it is null, deletion finishes without a callback.
         */
        public ContentCheckUtilListener listener;

        // Callback Interface
        public interface ContentCheckUtilListener {
            /**
             * コンテンツが削除されたタイミングで呼び出される
             */
            public void onContentDeleted();
        }
    }
}
