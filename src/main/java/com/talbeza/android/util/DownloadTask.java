package com.talbeza.android.util;

import android.os.AsyncTask;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager.DownloadProgressNotifycationListener;
import com.talbeza.android.sh_naruto.common.MGConnectionManager.MGResponse;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager.Cancellable;

/**
 * ダウンロードを非同期部分とコールバック処理を行うクラス
 */
public class DownloadTask extends AsyncTask<String, Integer, Integer> {
    /** ファイルのインストール処理を行うファイルマネージャ */
    private final MGFileManager fileManager;
    /** ダウンロードの状態を通知するリスナ */
    private OnDownloadListener  listener = null;

    /**
     * ダウンロードの状態を通知するリスナー
     */
    public static interface OnDownloadListener {
        public void onStart();
        public void onProgress(int progress);
        public void onCancel();
        public void onFinish(int errorCode);
    }

    /**
     * コンストラクタ。
     * @param fileManager ファイルのインストール処理を行うファイルマネージャ
     * @param listener ダウンロードの状態を通知するリスナ
     */
    public DownloadTask(final MGFileManager fileManager, final OnDownloadListener listener) {
        super();
        // Both are required; a null fails here instead of later on the background thread.
        if (fileManager == null || listener == null) {
            throw new IllegalArgumentException();
        }
        this.fileManager = fileManager;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (this.listener != null) {
            listener.onStart();
        }
    }

    @Override
    protected Integer doInBackground(String... params) {
        Integer rtn = -1;
        // params[0] is the URL and params[1] the destination path; missing or empty values give
        // -1.
        if (params == null || params.length < 2) {
            return rtn;
        }
        String url      = params[0];
        String destPath = params[1];

        if (url == null || url.equals("")
        		|| destPath == null || destPath.equals("")) {
            return rtn;
        }
        MGResponse res = MGConnectionManager.downloadFile(url, "", destPath, null,
                new DownloadProgressNotifycationListener() {
                    @Override
                    public final void onProgress(int percentage) {
                        // Runs on the worker thread; publishProgress delivers the value to
                        // onProgressUpdate on the UI thread.
                        publishProgress(percentage);
                    }
                }, new Cancellable() {
                    @Override
                    public final boolean checkCancelled() {
                        // Lets the download stop once cancel() has been called on this task.
                        return DownloadTask.this.isCancelled();
                    }
                }, fileManager);
        
        // A null response is treated as an empty one so the code mapping below still runs.
        if (res == null) {
            res = new MGResponse();
        }

        // The result is 0 for success, 1 when the mapped code is -7, and -1 for anything else.
        int errorCode = MGConnectionManager.mapErrorStringToCode(res.errorCode);
        switch (errorCode) {
        case -7:
            rtn = 1;
            break;
        case 0:
            rtn = 0;
            break;
        }
        return rtn;
    }
    
    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (progress == null | progress.length < 1) {
            return;
        }
        if (listener != null){
            listener.onProgress(progress[0]);
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (listener != null) {
            listener.onFinish(result);
            // Clearing the listener means finish or cancel is reported at most once, and the
            // reference is dropped.
            listener = null;
        }
    }
    
    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.onCancel();
            listener = null;
        }
    }
}
