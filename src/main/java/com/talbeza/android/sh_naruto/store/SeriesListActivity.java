/*
 * Shows the episode list of one work, whose id token comes from the launching intent; without that
 * token the screen closes at once. onCreate first requests the work's display data, and only after
 * that succeeds does it request episode pages of 50, using the work data's showListFrom1st flag as
 * the sort order. Each network callback returns early unless the activity is still running and
 * still holds the same work id. After the first page, the list view asks for later pages through a
 * listener, and each answer is reported back through a stored notifier. When opened from the
 * viewer, tapping an episode returns its content id to the caller and closes the screen.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_naruto.ExtendUriAction;
import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.UriAction;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.WorksInfo;
import com.talbeza.android.sh_naruto.common.connect.WorksInfoConnect;
import com.talbeza.android.sh_naruto.store.model.EpisodeItem;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.widget.ProgressListView;

import java.util.ArrayList;
import java.util.List;

/**
 * シリーズのエピソード一覧画面Activity
 */
public class SeriesListActivity extends CustomActivity implements SeriesBaseAdapter.OnItemClickListener, SeriesCommon.SeriesCommonInterface{

    private MGDatabaseManager databaseManager;
    private MGDownloadServiceManager downloadServiceManager;
    private MGDownloadManager downloadManager;
    private MGPurchaseContentsManager contentsManager;
    private MGFileManager fileManager;
    private MGAccountManager accountManager;
    private CoinManager coinManager;
    private NetworkConnection networkConnection;
    private SyncManager syncManager;

    /**
     * Id of the work being shown; callbacks compare it with the id they were started with and drop
     * their result if it no longer matches.
     */
    String workId = null;
    /**
     * True only when the launching intent sets "from_viewer"; it turns item taps into a selection
     * that is returned to the caller.
     */
    private boolean fromViewer = false;

    /**
     * Shared helper for the adapter and the episode requests; it is set to null in onDestroy,
     * which makes late callbacks return early.
     */
    SeriesCommon seriesCommon;
    private TextView titleView;
    SeriesBaseAdapter adapter;
    private ExtendUriAction uriAction;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series_list);

        final PBApplication app = (PBApplication) getApplication();
        databaseManager = app.getDatabaseManager();
        downloadServiceManager = app.getDownloadServiceManager();
        downloadManager = app.getDownloadManager();
        contentsManager = app.getContentsManager();
        fileManager = app.getFileManager();
        accountManager = app.getAccountManager();
        coinManager = app.getCoinManager();
        networkConnection = app.getNetworkConnection();
        syncManager = app.getSyncManager();

        Intent intent = getIntent();
        //表示する作品のworkIdを保持
        workId = intent.getStringExtra("KEY_WORK_ID_TOKEN");
        if (workId == null) {
            Log.e("PUBLIS", "SeriesListActivity::onCreate() work id token is null");
            finish();
            return;
        }
        seriesCommon = new SeriesCommon(this, databaseManager, contentsManager, syncManager, downloadServiceManager, downloadManager, fileManager, coinManager, workId);

        uriAction = new ExtendUriAction(this);
        uriAction.setManagers(contentsManager, databaseManager, downloadManager, downloadServiceManager, fileManager, accountManager, syncManager, coinManager);
        uriAction.extendActionInterface = new ImplExtendActionInterfaceForActivity(this, contentsManager, coinManager);

        fromViewer = intent.getBooleanExtra("from_viewer", false);

        //リスト表示設定
        titleView = (TextView) findViewById(android.R.id.title);
        titleView.setText(intent.getStringExtra("title"));

        progressBar = findViewById(R.id.progress_bar);

        adapter = new SeriesBaseAdapter(this, this, seriesCommon);
        listView = (ProgressListView) findViewById(R.id.series_list);
        listView.setErrorMessageForFailToAddItem(getString(R.string.connect_error_msg));
        listView.setAdapter(adapter);
        listView.setUseFooterProgressBar(false);
        final WorksInfoConnect connect = WorksInfoConnect.getInstance();
        // Final copy of the id for the callbacks, so each one can check that the result still
        // belongs to the current workId.
        final String id = workId;
        // The spinner stays visible until one of the two callbacks below hides it.
        showProgress();
        connect.requestGetWorkDataShow(id, new WorksInfoConnect.GetWorkDataShowListListener() {
            @Override
            public final void onWorkDataShowLoaded(final int titleCount, final WorksInfo.WorkData workData) {
                // workIdTokenのActivityが既に終了している場合は、実行しない
                if (isFinishing() || seriesCommon == null || workId == null || !workId.equals(id)) {
                    return;
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                // A successful call that carries no work data is shown as "no item found", not as
                // a connection error.
                if (workData == null) {
                    if (adapter != null) {
                        adapter.showErrorResource(R.string.no_item_found);
                    }
                    return;
                }
                // Clears any error row from an earlier attempt; the work data's showListFrom1st
                // flag is then passed as the ascending argument for the first episode page.
                if (adapter != null) {
                    adapter.removeErrorItems();
                }
                // TODO なぜ否定？
                boolean asc = workData.showListFrom1st;
                // 作品データ取得できたら、そのままエピソードリスト取得に入る
                requestEpisodeList(id, 1, asc);
            }

            @Override
            public final void onWorkDataShowFailed(final WorksInfoConnect.WorksInfoConnectResult worksConnectResult, final int titleCount) {
                // workIdTokenのActivityが既に終了している場合は、実行しない
                if (isFinishing() || seriesCommon == null || workId == null || !workId.equals(id)) {
                    return;
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                // A RESULT_OK or RESULT_FAILED_NO_WORK_DATA result in the failure callback is
                // shown as "no item found"; every other result is shown as a connection error.
                switch (worksConnectResult) {
                    case RESULT_OK:
                    case RESULT_FAILED_NO_WORK_DATA:
                        if (adapter != null) {
                            adapter.showErrorResource(R.string.no_item_found);
                        }
                        break;
                    default:
                        if (adapter != null) {
                            adapter.showErrorResource(R.string.connect_error_msg);
                        }
                }
            }
        });
    }

    /**
     * Found by id in onCreate; each use checks it for null.
     */
    View progressBar;
    /** 進捗を表示する。 */
    final void showProgress() {
        if (progressBar == null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
    }

    ProgressListView listView;

    /**
     * currentPage is the last page loaded with rows, and lastPage is the totalPages value from
     * that response; more pages are requested while currentPage < lastPage. Example: if page 1
     * reports totalPages 3, pages 2 and 3 are fetched, and after page 3 the check 3 < 3 stops
     * further loading.
     */
    int currentPage = 1;
    int lastPage = 0;
    /**
     * Requests one page of up to 50 episodes in the given order, shows the spinner, and appends
     * the rows to the adapter when they arrive.
     */
    private void requestEpisodeList(final String id, final int page, final boolean ascending) {
        showProgress();
        final WorksInfoConnect worksInfoConnect = WorksInfoConnect.getInstance();
        worksInfoConnect.requestGetWorksEpisodeList(ascending, id, page, 50, false, new WorksInfoConnect.GetWorksEpisodeListListener() {
            @Override
            public final void onEpisodeListLoaded(final List<WorksInfo.EpisodeData> episodes) {
                // workIdTokenのActivityが既に終了している場合は、実行しない
                if (isFinishing() || seriesCommon == null || workId == null || !workId.equals(id)) {
                    return;
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                // An empty or null page shows "no item found" only when it is page one; for later
                // pages the list view is only told that the add failed, and rows already loaded
                // stay.
                if (episodes == null || episodes.size() == 0) {
                    if (page == 1) {
                        if (adapter != null) {
                            adapter.showErrorResource(R.string.no_item_found);
                        }
                    }
                    if (pendingAddListener != null) {
                        pendingAddListener.onAddListItemResult(false);
                        pendingAddListener = null;
                    }
                    return;
                }
                if (adapter != null) {
                    adapter.removeErrorItems();
                }
                // Reports success for the list view's pending load-more request and clears it, so
                // a later response cannot report to the same notifier again.
                if (pendingAddListener != null) {
                    pendingAddListener.onAddListItemResult(true);
                    pendingAddListener = null;
                }
                // The page counter moves forward only on a non-empty response, so after a failure
                // the next load-more asks for the same page again.
                currentPage = page;
                final WorksInfo.EpisodeData data = episodes.get(0);
                // The page count is read from the first episode of this response.
                lastPage = data.totalPages;

                // The helper gets the raw episode data before the adapter rows are built from it.
                seriesCommon.updateEpisodeItems(episodes);
                for (WorksInfo.EpisodeData episode : episodes) {
                    String title = episode.name;
                    // An episode with no name uses its subTitle as the row title.
                    if (title == null) {
                        title = episode.subTitle;
                    }
                    EpisodeItem episodeInfo = new EpisodeItem(episode.contentId, title, episode.coverUrl,
                    episode.updateNotificationDate, episode.priceInCoin, episode.rewardCoinOfReading, episode.isFree, episode.isNew, episode.caUrl);
                    adapter.addEpisode(episodeInfo);
                }
                // The load-more listener is installed only after the first page succeeds; it reads
                // currentPage and lastPage when it is called, so it also serves every later page.
                if (page == 1) {
                    final ProgressListView.AddListItemListener listener = new ProgressListView.AddListItemListener() {
                        @Override
                        public final boolean isNecessaryToAddListItem() {
                            return currentPage < lastPage;
                        }

                        @Override
                        public final void requestAddListItem(final ProgressListView.NotifyAddListItemResultListener notifyAddListItemResultListener) {
                            // Only one notifier is held; the response callback reports to it and
                            // then clears it.
                            pendingAddListener = notifyAddListItemResultListener;
                            requestEpisodeList(id, currentPage + 1, ascending);
                        }
                    };
                    listView.setAddListItemListener(listener);
                }
            }

            @Override
            public final void onEpisodeListFailed() {
                // workIdTokenのActivityが既に終了している場合は、実行しない
                if (isFinishing() || seriesCommon == null || workId == null || !workId.equals(id)) {
                    return;
                }
                // A failed fetch shows a toast instead of an error row, so rows already in the
                // list stay visible.
                Toast.makeText(getApplicationContext(), R.string.connect_error_msg, Toast.LENGTH_SHORT).show();
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (pendingAddListener != null) {
                    pendingAddListener.onAddListItemResult(false);
                    pendingAddListener = null;
                }
            }
        });
    }

    /**
     * Set by requestAddListItem and cleared after each success or failure report.
     */
    ProgressListView.NotifyAddListItemResultListener pendingAddListener = null;

    @Override
    public final void onDone() {
        if (seriesCommon != null) {
            seriesCommon.isProcessing = false;
        }
    }

    @Override
    public final boolean onItemClick(final String contentId) {
        // ビューアで閲覧するかどうか選ぶモードでなければ何もしない。
        if (!fromViewer) {
            return false;
        }
        // 選んだコンテンツのIDを呼び出し元に返すためのIntentを生成
        final Intent intent = new Intent();
        intent.putExtra("selected_content_id", contentId);
        // 結果コード4を指定して、直前のActivityに戻る。
        setResult(4, intent);
        finish();
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        contentsManager.onActivityStart();
        networkConnection.start();
        //Uri動作設定
        UriAction.addExtendInterface(uriAction);
    }

    @Override
    public void onResume() {
        super.onResume();
        networkConnection.resume();
        //同期設定
        syncManager.resume();
        // The processing flag is reset on every resume, as onDone does.
        seriesCommon.isProcessing = false;
        //既読コンテンツID取得
        if (seriesCommon.database != null) {
            ArrayList<String> readEpisodeIds = seriesCommon.database.getAlreadyReadContentIds();
            adapter.readEpisodeIds = readEpisodeIds;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        networkConnection.pause();
        //同期設定
        syncManager.paused = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        //Uri動作設定解除
        UriAction.removeExtendInterface(uriAction);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With the helper cleared, any network callback that arrives later returns through its
        // guard.
        seriesCommon = null;
    }
}
