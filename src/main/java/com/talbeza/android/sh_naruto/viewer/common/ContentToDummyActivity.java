/*
 * Turns an intent's contentId or url extra into a viewer URI, passes it to ExtensionSchemeUtils,
 * and finishes once the viewer reports it was shown. onCreate wires the application's managers
 * into an ExtendUriAction, onStart and onStop register and unregister that action with UriAction,
 * and onResume builds and sends the URI. The launched flag stops repeat sends on later resumes
 * until onViewerNotShown clears it. Back presses are ignored, so the activity ends through
 * finishRunnable or when the required extras are missing.
 */
package com.talbeza.android.sh_naruto.viewer.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.talbeza.android.sh_naruto.ExtendUriAction;
import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.UriAction;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.ContentsInfo;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_naruto.store.ImplExtendActionInterfaceForActivity;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.util.WindowUtil;

/**
 * コンテンツを連携する機能を持つActivity。
 * uriを受け取りコンテンツを表示する。
 */
public class ContentToDummyActivity extends CustomActivity {

    private ExtendUriAction extendUriAction = null;
    private NetworkConnection networkConnection = null;
    private MGPurchaseContentsManager contentsManager = null;
    private SyncManager syncManager = null;
    /**
     * Set after the URI is handed off; cleared when the viewer is not shown so that the next
     * resume tries again.
     */
    private boolean launched = false;

    /**
     * Main-looper handler so that finishRunnable runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips finish when the activity is already finishing.
            if (isFinishing()) {
                return;
            }

            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowUtil.setFullscreen(getWindow(), true);

        /** 操作するオブジェクトを取得する。*/
        PBApplication application = ((PBApplication) getApplication());
        // The same application-wide managers are passed to ExtendUriAction below.
        contentsManager = application.getContentsManager();
        MGDatabaseManager databaseManager = application.getDatabaseManager();
        MGDownloadManager downloadManager = application.getDownloadManager();
        MGDownloadServiceManager downloadServiceManager = application.getDownloadServiceManager();
        MGFileManager fileManager = application.getFileManager();
        MGAccountManager accountManager = application.getAccountManager();
        syncManager = application.getSyncManager();
        CoinManager coinManager = application.getCoinManager();

        /** NetworkConnectionの取得。*/
        networkConnection = ((PBApplication) getApplication())
            .getNetworkConnection();

        /** ExtendUriAction を生成して uri の処理に必要なマネージャを設定する. */
        extendUriAction = new ExtendUriAction(this);
        extendUriAction.setManagers(contentsManager, databaseManager, downloadManager,
            downloadServiceManager, fileManager, accountManager, syncManager,
            coinManager);

        extendUriAction.extendActionInterface = new ImplExtendActionInterfaceForActivity(
            this, contentsManager, coinManager);

        extendUriAction.showViewerInterface =
                new ExtendUriAction.ShowViewerInterface() {
            @Override
            public final void onViewerShown() {
                // Removing before posting leaves at most one pending finish, and the finish runs
                // after this callback returns.
                handler.removeCallbacks(finishRunnable);
                handler.post(finishRunnable);
            }
            @Override
            public final void onViewerNotShown() {
                launched = false;
            }
            @Override
            public final void showViewer() {}
            @Override
            public final void onViewerClosed() {}
            @Override
            public final void onViewerResumed() {}
        };

        // The interface is attached only when ExtendUriAction has a showViewerHandler.
        if (extendUriAction.showViewerHandler != null) {
            extendUriAction.showViewerHandler.setShowViewerInterface(extendUriAction.showViewerInterface);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Started together with registering the action; onStop removes the action again.
        networkConnection.start();
        contentsManager.onActivityStart();
        UriAction.addExtendInterface(extendUriAction);
    }

    /**
     * Back is ignored so the user cannot leave before the hand-off completes.
     */
    @Override
    public void onBackPressed() {
        //何もしない
        return;
    }

    @Override
    public void onResume() {
        super.onResume();

        // 表示中のコンテンツ情報をクリアする
        contentsManager.setCurrentContents((ContentsInfo) null);
        // Network and sync work resume on every resume, before the intent is checked.
        networkConnection.resume();
        syncManager.resume();

        Intent intent = getIntent();
        // Without an intent there is nothing to open, so the activity closes.
        if (intent == null) {
            finish();
            return;
        }
        String contentId = intent.getStringExtra("contentId");
        String startPosition = intent
                .getStringExtra("startPosition");
        String url = intent.getStringExtra("url");

        // At least one of contentId or url is required.
        if (contentId == null && url == null) {
            finish();
            return;
        }
        if (launched) {
            return;
        }
        String targetUrl;
        if (contentId != null) {
            StringBuilder urlBuffer = new StringBuilder();
            urlBuffer.append("com-access-view:///");
            urlBuffer.append(contentId);
            if (startPosition != null) {
                urlBuffer.append("?page=").append(startPosition);
            }
            targetUrl = urlBuffer.toString();
        } else {
            targetUrl = url;
        }

        // The return value is not checked, and launched is set either way.
        ExtensionSchemeUtils.canHandleUri(this, targetUrl);
        launched = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sync is paused by setting its flag directly, unlike the resume() call in onResume.
        networkConnection.pause();
        syncManager.paused = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes the registration made in onStart.
        UriAction.removeExtendInterface(extendUriAction);
    }
}
