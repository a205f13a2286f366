/*
 * Provides a searchable result list that loads in pages, with a loading indicator and an error
 * panel, for subclasses to fill. ProgressListView asks isNecessaryToAddListItem whether another
 * page is needed, then passes a callback through requestAddListItem. The subclass fetches the page
 * and reports the outcome through notifyAddListItemResult. The paging state is shared with
 * subclasses through protected fields, and lastCount decides whether the progress indicator
 * appears as a list footer or as a centered bar. A scroll listener tracks whether the user is
 * scrolling, so cover images can check it, and re-enables loading when a new touch scroll starts.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.store.view.CoverImageView;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_naruto.widget.ProgressListView;

/**
 * 検索結果リストと読み込み中の進捗表示を持つ基底ビュー
 */
public class BaseSearchProgressView extends StoreScreenBaseView implements ProgressListView.AddListItemListener {
    /**
     * Holds the pending page-request callback; it is non-null only between requestAddListItem and
     * notifyAddListItemResult.
     */
    protected ProgressListView.NotifyAddListItemResultListener addResultListener = null;
    /**
     * Number of items loaded so far; zero means nothing has loaded yet, and subclasses update it
     * as pages arrive.
     */
    protected int lastCount = 0;
    /**
     * Total number of results available for the query, compared with lastCount to decide whether
     * more pages exist.
     */
    protected int totalCount = 0;
    /**
     * Becomes false after a failed load and stays false until a touch scroll or resetList enables
     * loading again.
     */
    protected boolean addEnabled = true;
    private CustomProgressBarLayout progressBar = null;
    ProgressListView listView = null;
    private View errorView = null;

    public BaseSearchProgressView(Context context) {
        super(context);
    }

    /**
     * Must run before the other helpers, which silently do nothing while listView or errorView is
     * still null. The footer spinner starts off and is turned on only by showProgress once items
     * exist.
     */
    protected final View createView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.search_progress_list, null);
        listView = (ProgressListView)view.findViewById(R.id.search_list);
        listView.setUseFooterProgressBar(false);
        listView.setOnScrollListener(scrollListener);
        listView.setAddListItemListener(this);
        listView.setErrorMessageForFailToAddItem(context.getString(R.string.search_result_get_error));
        progressBar = (CustomProgressBarLayout)view.findViewById(R.id.search_progress_bar);
        errorView = view.findViewById(R.id.search_error_view);
      return view;
    }

    protected final void setAdapter(BaseAdapter adapter) {
        if (listView == null) {
            return;
        }
        listView.setAdapter(adapter);
  }

  protected final void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
      if (listView == null) {
          return;
      }
      listView.setOnItemClickListener(listener);
  }

    /**
     * プログレスバーを非表示にする
     */
    protected final void hideProgress() {
        if (detached) {
            Log.w("PUBLIS", "BaseSearchProgressView::hideProgress() already detached view.");
            return;
        }

        if (progressBar == null) {
            // 未初期化
            Log.e("PUBLIS", "BaseSearchProgressView::hideProgress() ProgressBar is null.");
            return;
        }
        // With no items loaded, showProgress hid the list, so it is made visible again here. When
        // items exist, the list was never hidden.
        if (!hasItems()) {
            // listViewが表示されていない場合だけ表示
            listView.setVisibility(View.VISIBLE);
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * プログレスバーを表示する
     */
    protected final void showProgress() {
        if (detached) {
            Log.w("PUBLIS", "BaseSearchProgressView::showProgress() already detached view.");
            return;
        }

        if (progressBar == null) {
            // 未初期化
            Log.e("PUBLIS", "BaseSearchProgressView::showProgress() ProgressBar is null.");
            return;
        }
        // For example, with lastCount 20 the spinner appears as a list footer under the loaded
        // rows; with lastCount 0 the empty list is hidden and the centered bar is shown instead.
        if (hasItems()) {
            // アイテムが表示されている
            listView.setUseFooterProgressBar(true);
        } else {
            // アイテムがない場合だけ別に表示させる
            listView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected final void showErrorMessage(int resId, int imageResId){
        showErrorMessage(context.getString(resId), imageResId);
    }

    /**
     * メンテナンス中文字を作成
     */
    protected final String getMaintenanceMessage(){
        // The server's maintenance text takes priority; the bundled string is used only when none
        // is available.
        String errorMessage = MGConnectionManager.getMaintenanceModeErrorString();
        if(errorMessage == null){
            errorMessage = context.getString(R.string.MGV_DLG_MSG_UNDERMAINTENANCE);
        }
        return errorMessage;
    }

    /**
     * エラーメッセージを表示する
     * @param message 表示する文字列
     * @param imageId 表示する画像のリソースID(-1なら画像なし)
     */
    protected final void showErrorMessage(String message, int imageId) {
        if (errorView == null) {
            return;
        }
        errorView.setVisibility(View.VISIBLE);
        ((TextView) errorView.findViewById(R.id.error_text)).setText(message);
        // With -1 the image view is left untouched, so it keeps whatever visibility it had before.
        if(imageId == -1){
            // 画像がない時には、非表示
            return;
        }
        ImageView imageView = (ImageView) errorView.findViewById(R.id.error_image);
        imageView.setImageResource(imageId);
        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * エラーメッセージを非表示にする
     * Hides the error message
     */
    protected final void hideErrorMessage() {
        if (errorView == null) {
            return;
        }
        if(detached){
            return;
        }
        errorView.setVisibility(View.GONE);
    }

    /**
     * Starts the list over: nothing loaded, loading allowed, no error shown.
     */
    protected final void resetList() {
        lastCount = 0;
        totalCount = 0;
        addEnabled = true;
        hideErrorMessage();
    }

    /**
     * Worked cases: offline returns false; lastCount 0 returns true; lastCount 20 with totalCount
     * 45 returns true; lastCount 45 with totalCount 45 returns false.
     */
    @Override
    public boolean isNecessaryToAddListItem() {
        if (MGConnectionManager.isOffline()) {
            // OFFLINE状態なら取得しない
            Log.w("PUBLIS", "BaseSearchProgressView::isNecessaryToAddListItem() return false for offline.");
            return false;
        }
        if (addEnabled == false) {
            return false;
        }
        if (lastCount == 0) {
            // まだ、一度も取得していないときはどのみちリクエストが必要
            return true;
        }
        if (totalCount > lastCount) {
            // 現在のリスト件数の方が多い時だけRequestする
            return true;
        }
        return false;
    }

    @Override
    public void requestAddListItem(ProgressListView.NotifyAddListItemResultListener listener) {
        // Only stores the callback; the subclass must start the fetch itself and answer later
        // through notifyAddListItemResult.
        this.addResultListener = listener;
    }

    /**
     * リスト項目追加の結果を通知する
     * @param success 追加に成功したか
     */
    protected final void notifyAddListItemResult(boolean success) {
        if (this.addResultListener == null) {
            return;
        }
        // A failure blocks further automatic loads, which keeps the list from retrying over and
        // over at the bottom.
        this.addEnabled = success;
        this.addResultListener.onAddListItemResult(success);
        // Clearing the callback makes a second report for the same request do nothing.
        this.addResultListener = null;
    }

    private boolean hasItems() {
        return (lastCount != 0);
    }

    protected final CoverImageView.ListViewScrollListener scrollingListener = new CoverImageView.ListViewScrollListener() {

        @Override
        public final boolean isScrolling() {
            return BaseSearchProgressView.this.scrolling;
        }
    };

    private boolean scrolling = false;
    /**
     * Touch scrolling re-enables loading after a failure. On reaching idle, the list is notified
     * so that visible rows are bound again with scrolling now false; fling does not change either
     * flag.
     */
    protected final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
            case SCROLL_STATE_TOUCH_SCROLL:
                scrolling = true;
                addEnabled = true;
                break;
            case SCROLL_STATE_IDLE:
                scrolling = false;
                ListAdapter adapter = listView.getAdapter();
                if(adapter == null){
                    // nullP対策
                    return;
                }
                if (adapter instanceof BaseAdapter) {
                    BaseAdapter baseAdapter = (BaseAdapter) adapter;
                    baseAdapter.notifyDataSetChanged();
                }
                break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * This and the next two overrides are final no-ops, which stops the base class behaviour and
     * prevents subclasses from overriding them.
     */
    @Override
    public final void pauseView() {
              // 基底のpauseViewを実行させないし、何もしない
    }

    @Override
    public final void resumeView() {
        // 基底のresumeViewを実行させないし、何もしない
    }

    @Override
    public final void destroyView() {
        // 基底のdestroyViewを実行させないし、何もしない
    }

    /**
     * Only delegates to the base class; all managers are passed through unchanged.
     */
    @Override
    public void setManager(MGDownloadManager downloadManager,
            MGFileManager fileManager, MGDatabaseManager databaseManager,
            MGPurchaseContentsManager contentsManager,
            MGDownloadServiceManager downloadServiceManager,
            MGTaskManager taskManager, NetworkConnection networkConnection,
            MGAccountManager accountManager, SyncManager syncManager,
            CoinManager coinManager) {
        super.setManager(downloadManager, fileManager, databaseManager, contentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
    }
}
