/*
 * Full-screen waiting screen that opens a viewer once the content can be read locally. onResume
 * rebuilds the item from the intent's CONTENT_ID, copies the launch options from the intent into
 * the item's extras, then checks ViewerStarter.canOpenLocally every 100 ms and, once true, calls
 * ViewerStarter.start and finishes. onPause stops the checks and the next onResume starts them
 * again, and Back is ignored while waiting.
 */
package com.talbeza.android.sh_naruto.viewer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.util.WindowUtil;

/**
 * コンテンツをローカルから開ける状態になるまで待機し、ViewerStarterからビューア起動を行うためのActivity。
 */
public class ViewerStarterDummyActivity extends CustomActivity {

    /**
     * Created with the activity, so it uses the looper of the thread building it; all checks below
     * run on that thread.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowUtil.setFullscreen(getWindow(), true);
    }

	@Override
	public void onResume() {
		super.onResume();

		final PBApplication application = (PBApplication) getApplication();
		final MGDatabaseManager databaseManager = application.getDatabaseManager();
		final MGContentsManager contentsManager = application.getContentsManager();
		final MGDownloadManager downloadManager = application.getDownloadManager();
		final SyncManager syncManager = application.getSyncManager();
		final Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}
        final String contentId = intent.getStringExtra("CONTENT_ID");
		if (contentId == null) {
			finish();
			return;
		}
		final MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
		if (item == null) {
			finish();
			return;
		}
		// ViewerStarter.start reads its launch options from the item's extras, so a null bundle
		// ends the screen without opening anything.
		Bundle extras = item.getExtras();
		if(extras == null) {
			finish();
			return;
		}
		// Defaults match createIntent: false for both flags and -1 for START_POS.
		extras.putBoolean("isLookInside", intent.getBooleanExtra("isLookInside", false));
		extras.putBoolean("IsStreaming", intent.getBooleanExtra("IsStreaming", false));
		extras.putString("START_INDEX", intent.getStringExtra("START_INDEX"));
		extras.putInt("START_POS",  intent.getIntExtra("START_POS", -1));

		// コンテンツを開ける状態になるまで定期的に確認し、開けるようになったらビューアを起動する
		handler.post(new Runnable() {

			@Override
			public void run() {
				// On success the viewer is started and this screen finishes; otherwise the same
				// runnable is posted again after 100 ms.
				if (ViewerStarter.canOpenLocally(item, downloadManager)) {
					ViewerStarter.start(ViewerStarterDummyActivity.this, item, databaseManager, contentsManager, syncManager);
					finish();
					return;
				}
				// 確認を継続する
				handler.postDelayed(this, 100);
			}
		});
	}

    @Override
    public void onPause() {
        // 待機中の確認を止める（onResumeで再開される）
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // 「戻る」キーを無効にする
    }

}
