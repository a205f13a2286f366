/*
 * Downloads a zip file to a given path on an AsyncTask and extracts it into that path's parent
 * directory, reporting to an optional listener from the background thread. The listener hears
 * onStart, then onResponse, then, for a 200 response only, onDownloaded and onComplete; a cancel
 * or an error response ends after onResponse carrying a result code, and a 304 ends after a plain
 * onResponse. Every exit path deletes the downloaded zip. The returned TaskInterface cancels the
 * running task.
 */
package com.talbeza.android.sh_naruto.util;

import android.os.AsyncTask;
import android.util.Log;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager.MGResponse;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;

import org.openintents.filemanager.util.FileUtils;

public class OperateRemoteZipFile {


	//リモートファイルを解凍する
	//aGetZipFilePath zipのダウンロード先PATH
	public final TaskInterface startReceiveAndExtractZip(final MGFileManager context, final String aGetURL, final String aGetZipFilePath, final String aSession, final ReceiveAndExtractZipListener aListener){

		final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				// NORM_PRIORITY - 4 is 1, the minimum thread priority, so the download yields to
				// other work.
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 4);

				//ダウンロード開始をListener連携
				if(aListener != null) {
					aListener.onStart();
				}

				final MGResponse response = MGConnectionManager.connectGetToFile(
						aGetURL, aGetZipFilePath, aSession, false, true, context);

				// Cancellation is first checked here, after the download call has returned.
				if(isCancelled()) {
					//キャンセル時にファイル破棄
					MGFileManager.deleteRecursively(aGetZipFilePath);

					if(aListener != null) {
						aListener.onResponse(withResultCode(response, "L04"));
					}
					return null;
				}

				// A null response or any status other than 200 or 304 counts as an error; 304
				// passes on and is handled below.
				if (response == null || (response.statusCode != 200 && response.statusCode != 304)) {
					//エラーレスポンス通知
					MGFileManager.deleteRecursively(aGetZipFilePath);

					if(aListener != null) {
						aListener.onResponse(withResultCode(response, "L08"));
					}
					return null;
				}

				if(aListener != null) {
					//レスポンス確定時通知
					aListener.onResponse(response);
				}

				// Here only 304 remains, so the listener has already heard onResponse but gets
				// neither onDownloaded nor onComplete.
				if(response.statusCode != 200) {
					//NotModified以降処理は不要
					MGFileManager.deleteRecursively(aGetZipFilePath);

					return null;
				}

				boolean isSuccess = false;

				if(aListener != null) {
					//ダウンロード完了時通知
					aListener.onDownloaded();
				}

				String saveFilePath = FileUtils.getParentPath(aGetZipFilePath);

				boolean result = MGFileManager.unzipArchive(aGetZipFilePath, saveFilePath, new MGTaskManager.Cancellable() {
					@Override
					public boolean checkCancelled() {
						// The unzip polls this callback, so a cancel also stops extraction.
						return isCancelled();
					}
				});

				// On failure the whole parent directory of the zip is deleted recursively.
				if (result == false) {
					Log.e("PUBLIS", "RemoteZipFileOperation#executeReceiveAndExtractZipFile failed to unzip file!!");

					// Zipファイルの解凍に失敗した場合
					// 途中まで解凍されたファイルは消しておく
					MGFileManager.deleteRecursively(saveFilePath);
				}
				else {
					isSuccess = true;
				}

				// ダウンロードしたZipファイルを削除
				MGFileManager.deleteRecursively(aGetZipFilePath);

				//保存完了時通知
				if(aListener != null) {
					aListener.onComplete(isSuccess);
				}

				return null;
			}
		};

		final TaskInterface result = new TaskInterface() {
			@Override
			public boolean cancel() {
				// The connection manager's state is reset first, then cancel(true) asks the task
				// to stop and may interrupt its thread.
				MGConnectionManager.resetStateOne();
				return task.cancel(true);
			}
		};

		task.execute();

		return result;
	}

	// レスポンスに結果コードを設定する(レスポンスがなければ生成する)
	static MGResponse withResultCode(MGResponse response, String resultCode) {
		if (response == null) {
			response = new MGResponse();
		}
		// The given response is changed in place and returned; null is replaced by a new empty
		// one.
		response.errorCode = resultCode;
		return response;
	}

	/**
	 * タスク制御用インターフェイス
	 */
	public interface TaskInterface {
		/**
		 * タスクをキャンセルする
		 * @return キャンセルが成功した場合は true
		 */
		boolean cancel() ;
	}

	//Zipファイルとりまわし用Listener
	public interface ReceiveAndExtractZipListener {

		void onStart();
		void onResponse(MGResponse response);
		void onDownloaded();
		void onComplete(boolean isSuccess);

	}

}
