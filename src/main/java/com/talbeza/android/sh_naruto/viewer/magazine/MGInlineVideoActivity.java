/*
 * Plays one video inside a rectangle whose position and size come from the starting intent, in a
 * full-screen window, and reports back to the caller through result codes. The "fname" extra picks
 * the source: a string containing "://" is streamed as a URI, a local path is played directly, and
 * otherwise the file is decrypted by a background AsyncTask behind a progress dialog before
 * playback. Touches inside the rectangle toggle the media controller or close the screen, while
 * touches outside stop playback and return result 2 with the touch coordinates. Completion, back,
 * pause and configuration changes all end in finishWithResult, which releases the video before
 * setting the result and finishing; while decryption is running, pause and configuration changes
 * cancel the task instead, and the task's callbacks then finish.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.viewer.common.ContentCheckUtil;
import com.talbeza.android.sh_naruto.viewer.common.ViewerUtil;
import com.talbeza.android.util.WindowUtil;

public class MGInlineVideoActivity extends CustomActivity {

	private View layoutView;
	private VideoView videoView;

	/**
	 * Read by the worker thread in doInBackground and written on the main thread, where the
	 * decryption branch rewrites it to the extension-stripped path before the task starts.
	 */
	private volatile String fileName;

	private MGFileManager fileManager;

	private String deviceId;

	private String oldDeviceId;

	private MGContentsManager contentsManager;
	private ContentCheckUtil.ContentCheckUtilForViewer contentCheckUtil;

	/**
	 * Stays true until releaseVideo runs; while it is true, onPause sends the other-app broadcast,
	 * so once the video has been released the later onPause sends nothing.
	 */
	private boolean restartOnPause = true;

	/**
	 * Holds the decryption task only while it is pending; both onPostExecute and onCancelled set
	 * it back to null, and cancelLoading reads it to decide whether a task can still be cancelled.
	 */
	private AsyncTask<Void, Void, Integer> loadTask = null;

	/**
	 * Stays null unless the "controllable" extra is true; dispatchTouchEvent relies on this null
	 * to choose between toggling the controller and finishing.
	 */
	private MediaController mediaController = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.inlinevideo);
		PBApplication app = (PBApplication) this.getApplication();
		this.fileManager = app.getFileManager();
		this.contentsManager = app.getContentsManager();
		this.deviceId = app.getDeviceId_2();
		this.oldDeviceId = app.getOldDeviceId();
		this.contentCheckUtil = new ContentCheckUtil.ContentCheckUtilForViewer(this, this.fileManager, this.contentsManager, this.contentsManager.getCurrentContentsInfo().contentId);
		// When the content check reports the content as deleted, the activity finishes with result
		// code 3 rather than RESULT_OK.
		this.contentCheckUtil.listener = new ContentCheckUtil.ContentCheckUtilForViewer.ContentCheckUtilListener() {
			@Override
			public final void onContentDeleted() {
				finishWithResult(3);
			}
		};
		Intent intent = this.getIntent();
		WindowUtil.setFullscreen(this.getWindow(), true);

		//動画の座標をセット
		int x = intent.getIntExtra("x_pos", 0);
		int y = intent.getIntExtra("y_pos", 0);
		int width = intent.getIntExtra("width", ViewGroup.LayoutParams.WRAP_CONTENT);
		int height = intent.getIntExtra("height", ViewGroup.LayoutParams.WRAP_CONTENT);

		layoutView = this.findViewById(R.id.inline_video_video_base);
		// The cast only succeeds when the video base view sits inside an AbsoluteLayout, because
		// only that layout's params carry the x and y offsets set below.
		AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)layoutView.getLayoutParams();
		layoutParams.x = x;
		layoutParams.y = y;
		layoutParams.width = width;
		layoutParams.height = height;
		layoutView.setLayoutParams(layoutParams);

		this.videoView = (VideoView)this.findViewById(R.id.VideoView01);


		boolean controllable = intent.getBooleanExtra("controllable", false);
		if(controllable) {
			//コントローラーを表示
			mediaController = new MediaController(this);
			mediaController.setMediaPlayer(videoView);
			View decorView = this.getWindow().getDecorView();
			// Anchoring to the decor view lets the controller attach to the whole window rather
			// than to the small video rectangle.
			mediaController.setAnchorView(decorView);
		}

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
			}
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mp) {
				// When playback reaches the end, the screen closes and returns RESULT_OK.
				finishWithResult(Activity.RESULT_OK);
			}
		});

		// インラインビデオに必要な情報を取得
		this.fileName = intent.getStringExtra("fname");
		// A missing file name closes the screen at once; the return stops the listener setup from
		// going on to touch a null name.
		if (this.fileName == null) {
			this.finishWithResult(Activity.RESULT_OK);
			return;
		} else if (this.fileName.indexOf("://") != -1) {
			videoView.setVideoURI(Uri.parse(this.fileName));
			videoView.start();
		} else if (!MGViewerUtil.deleteIfNotStored(this.fileName, this.fileManager)) {
			videoView.setVideoPath(this.fileName);
			videoView.start();
		} else {
			// ファイルが暗号化されている場合は、暗号を解除して再生する
			this.fileName = this.fileName.substring(0, this.fileName.lastIndexOf("."));
			loadTask = new AsyncTask<Void, Void, Integer>() {
				ProgressDialog progressDialog;

				@Override
				protected void onPreExecute() {
					progressDialog = new ProgressDialog(MGInlineVideoActivity.this);
					//プログレスダイアログを表示
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage("Now loading... Please wait.");
					// Because the dialog cannot be cancelled, the back key cannot dismiss it while
					// decryption is running.
					progressDialog.setCancelable(false);
					MGDialogManager.registerDialogContext(progressDialog, MGInlineVideoActivity.this);
					progressDialog.show();
				}

				@Override
				protected Integer doInBackground(Void... params) {
					// Runs on the worker thread and returns one of the MGViewerUtil result codes,
					// which onPostExecute compares against RESULT_OK and RESULT_VERIFY_FAILED.
					return MGViewerUtil.decryptContent(fileName, fileManager, contentsManager, contentCheckUtil, deviceId, oldDeviceId);
				}

				@Override
				protected void onPostExecute(Integer decryptResult) {
					// The reference is cleared first, so a later cancelLoading finds no task and
					// lets its caller finish directly.
					MGInlineVideoActivity.this.loadTask = null;
					//プログレスダイアログを破棄する
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					if (this.isCancelled()) {
						//キャンセルされた
						finishWithResult(Activity.RESULT_OK);
						return;
					}

					if (decryptResult == MGViewerUtil.RESULT_OK) {
						// ファイルの復号成功。動画を再生する。
						videoView.setVideoPath(fileName);
						videoView.start();
					} else {
						// A verify failure leaves the activity open with nothing playing; every
						// other failure code closes it with RESULT_OK.
						if (decryptResult != MGViewerUtil.RESULT_VERIFY_FAILED) {
							MGInlineVideoActivity.this.finishWithResult(Activity.RESULT_OK);
						}
					}
				}

				@Override
				protected void onCancelled() {
					MGInlineVideoActivity.this.loadTask = null;
					//プログレスダイアログを破棄する
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// Cancellation always closes the screen, and this is why callers of
					// cancelLoading do not call finishWithResult themselves when it returns true.
					MGInlineVideoActivity.this.finishWithResult(Activity.RESULT_OK);
				}
			};
			loadTask.execute((Void) null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sound muting is toggled each time the screen becomes active, and onPause unmutes the
		// stream again.
		ViewerUtil.toggleSoundMute(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (this.restartOnPause) {
			ViewerUtil.sendOnChangeOtherAppBroadcast(this);
		}
		// Pausing always ends this screen: either the running task is cancelled and its
		// onCancelled finishes, or the screen finishes here.
		if (!this.cancelLoading()) {
			this.finishWithResult(Activity.RESULT_OK);
		}
		ViewerUtil.setStreamMute(this, false);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Only the finger lift is acted on, and it is always consumed; down and move events still
		// reach the normal dispatch, and with it the controller.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// 外部でインラインビデオが設定されているViewの範囲を取得
			AbsoluteLayout.LayoutParams layoutParams =
					(AbsoluteLayout.LayoutParams) layoutView.getLayoutParams();
			// タッチされた箇所を取得
			int currentTouchX = (int)event.getX();
			// The edges count as inside: with x=100 and width=200, touches at x=100 and x=300 both
			// hit the video area.
			int currentTouchY = (int)event.getY();
			// ビデオエリアにタッチされた箇所が含まれている場合
			if (layoutParams.x <= currentTouchX
					&& currentTouchX <= layoutParams.x + layoutParams.width
					&& layoutParams.y <= currentTouchY
					&& currentTouchY <= layoutParams.y + layoutParams.height) {
				// 終了処理の振り分け
				if (this.mediaController != null) {
					if (mediaController.isShown()) {
						mediaController.hide();
					} else {
						mediaController.show();
					}
				} else {
					this.finishWithResult(Activity.RESULT_OK);
				}
			} else {
				//ビデオ再生を解除し、ビューアに遷移する。
				this.releaseVideo();
				Intent intent = new Intent();
				intent.putExtra("touch_x", currentTouchX);
				intent.putExtra("touch_y", currentTouchY);
				setResult(2, intent);
				finish();
			}
			return true;
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A configuration change is handled like a pause: it cancels a running decryption or
		// closes the screen.
		if (!this.cancelLoading()) {
			this.finishWithResult(Activity.RESULT_OK);
		}
	}

	/**
	 * 本Activityの生成時に開始した非同期処理をキャンセルする。
	 * 非同期処理が存在しなかった場合は何もしない。
	 *
	 * @return キャンセルが行われた場合true
	 */
	private boolean cancelLoading() {
		// Only a RUNNING task counts, so a pending or finished task gives false. cancel(false)
		// does not interrupt the worker, so decryption runs to its end and onCancelled follows
		// afterwards.
		if (this.loadTask != null && this.loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			this.loadTask.cancel(false);
			// The video area stays hidden while the cancelled task winds down.
			layoutView.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	private void releaseVideo() {
		if (this.videoView.isPlaying()) {
			this.videoView.stopPlayback();
		}
		// In the decryption branch, fileName already holds the extension-stripped path at this
		// point.
		MGViewerUtil.deleteOriginalIfEncrypted(this.fileName);
		// Cleared here so the onPause that follows finish() sends no other-app broadcast.
		this.restartOnPause = false;
	}

	/**
	 * The video is released before setResult and finish, so playback has stopped and
	 * restartOnPause is false by the time onPause runs.
	 */
	private void finishWithResult(int resultCode) {
		this.releaseVideo();
		this.setResult(resultCode);
		this.finish();
	}

	@Override
	public void onBackPressed() {
		this.finishWithResult(Activity.RESULT_OK);
	}

}
