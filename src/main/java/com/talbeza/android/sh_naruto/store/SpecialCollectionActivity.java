/*
 * Shows one feature collection screen: it downloads the feature's metadata for the id passed in
 * the intent, then loads its item list in pages of PAGE_SIZE and shows both in a RecyclerView.
 * GetSpecialCollectionTask runs first, and on success its listener starts
 * GetLightContentsListTask, whose listener fills the adapter. The flags isLoading and
 * isReplacingData, plus currentPage and totalPages, are shared by the swipe-to-refresh listener, a
 * self-reposting 15-minute refresh runnable and the scroll listener. isLoading stops a second load
 * from starting while one is running, and isReplacingData tells the contents listener whether a
 * result replaces the list or appends a further page.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.store.model.SpecialCollection;
import com.talbeza.android.sh_naruto.store.topscreen.chapter.ReadingChapter;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

public class SpecialCollectionActivity extends CustomActivity implements SpecialListAdapter.OnClickItem{
    /**
     * Page size for the contents query: it is the row limit, the offset step between pages, and
     * the divisor used to compute totalPages.
     */
    private static final int PAGE_SIZE = 200;

    /**
     * Called on the UI thread from onPostExecute; a response code other than 0 means no collection
     * was parsed.
     */
    interface GetSpecialCollectionListener {
        /**
         * 特集情報のダウンロードを終了し、終了したことを通知します。
         * @param responseCode 結果コード。0以外の場合、resultの値はnullです。
         * @param result ダウンロードした特集情報
         */
        void onCollectionLoaded(int responseCode, SpecialCollection result);
    }

    /**
     * バックグランドで特集情報のダウンロードを行うクラス。
     */
    static class GetSpecialCollectionTask extends AsyncTask<String, Void, SpecialCollection> {
        private GetSpecialCollectionListener listener;
        /**
         * Written on the background thread and read in onPostExecute; stays 0 when doInBackground
         * returns early before any request.
         */
        private int responseCode;

        public GetSpecialCollectionTask(GetSpecialCollectionListener listener) {
            this.listener = listener;
        }

        /**
         * Fetches the feature by id and parses the response body with Gson into a
         * SpecialCollection; returns null for a missing response (code -4) or any nonzero code
         * from errorStringToCode.
         */
        @Override
        protected SpecialCollection doInBackground(String... params) {
            if (params.length == 0 || isCancelled()) {
                return null;
            }
            String featureId = params[0];
            MGConnectionManager.MGResponse response = MGConnectionManager.connectFeature("SHXM04A", featureId);
            if (response == null) {
                responseCode = -4;
                return null;
            }
            responseCode = MGConnectionManager.errorStringToCode(response.errorCode);
            if (responseCode != 0) {
                return null;
            }
            JsonReader jsonReader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(response.body)));
            Gson gson = new Gson();
            SpecialCollection collection = (SpecialCollection) gson.fromJson(jsonReader, SpecialCollection.class);
            return collection;
        }

        /**
         * Runs on the UI thread and always hands the stored code and result to the listener,
         * including on failure.
         */
        @Override
        protected void onPostExecute(SpecialCollection result) {
            super.onPostExecute(result);
            listener.onCollectionLoaded(responseCode, result);
        }
    }

    interface GetLightContentListener {
        void onContentsLoaded(MGContentsManager.LightContentsList contentsList);
    }

    /**
     * Loads one page of the items belonging to a collection, selected by the collection's tag
     * group and tag name.
     */
    static class GetLightContentsListTask extends AsyncTask<SpecialCollection, Void, MGContentsManager.LightContentsList> {
        private GetLightContentListener listener;

        private int page = 1;
        private MGPurchaseContentsManager contentsManager;

        /**
         * page is 1-based; it overwrites the field's default of 1.
         */
        public GetLightContentsListTask(GetLightContentListener listener, MGPurchaseContentsManager manager, int page) {
            this.listener = listener;
            this.contentsManager = manager;
            this.page = page;
        }

        @Override
        protected MGContentsManager.LightContentsList doInBackground(SpecialCollection... params) {
            if (params.length == 0 || isCancelled()) {
                return null;
            }
            SpecialCollection collection = params[0];
            String cidVolFlag = collection.tagGroupName;
            String authorId = collection.tagName;
            // Builds a nested JSON-style array, so tagGroupName "g" and tagName "t" give
            // [["g","t"]].
            String contentIds = "[[\"" + cidVolFlag + "\",\"" + authorId + "\"]]";
            String order = "tag_sort_code ASC, name2 ASC";
            // Converts the 1-based page to a row offset: page 3 gives offset (3 - 1) * 200 = 400
            // with a limit of 200 rows.
            return contentsManager.loadLightContentsList(contentIds, null, null, null, order,
                    (page - 1) * PAGE_SIZE, PAGE_SIZE, null, null, null);
        }

        /**
         * A null result reaches the listener unchanged, which treats it as a connection error.
         */
        @Override
        protected void onPostExecute(MGContentsManager.LightContentsList result) {
            super.onPostExecute(result);
            listener.onContentsLoaded(result);
        }
    }

    private GetSpecialCollectionTask collectionTask;
    private GetLightContentsListTask contentsTask;

    private LinearLayoutManager layoutManager;
    private ImageButton backButton;
    private SpecialListAdapter adapter;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private ReadingChapter readingChapter;
    private TextView errorText;
    private LinearLayout headerContainer;
    private MGDatabaseManager databaseManager;
    private MGPurchaseContentsManager purchaseContentsManager;
    private String featureId;

    /**
     * True while a collection or contents load is in flight; it is set before a task starts and
     * cleared only in a listener, and it blocks both refresh paths and scroll paging.
     */
    private boolean isLoading = false;
    /**
     * True when the next contents result should go through addData and end a refresh, and false
     * when it is an appended page; it starts true so the first load takes the replace path.
     */
    private boolean isReplacingData = true;
    /**
     * Derived from the server's totalEntries on each successful load; the scroll listener stops
     * paging once currentPage reaches it.
     */
    private int totalPages = 1;
    /**
     * Incremented only when an appended page arrives, and reset to 1 before each refresh.
     */
    private int currentPage = 1;

    private SpecialCollection specialCollection;

    /**
     * Ensures the screen-view event is sent once per activity instance, even though every refresh
     * reloads the collection.
     */
    private boolean shouldTrackAnalytics = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.special_collection_activity);
        Intent intent = getIntent();
        featureId = intent.getStringExtra("FEATURE_ID");

        // Get the widgets
        backButton = (ImageButton) findViewById(R.id.back);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        recyclerView = (RecyclerView) findViewById(R.id.rcv_special);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        headerContainer = (LinearLayout) findViewById(R.id.header_container);

        PBApplication application = (PBApplication) getApplication();
        databaseManager = application.getDatabaseManager();
        purchaseContentsManager = application.getContentsManager();
        refreshLayout.setOnRefreshListener(refreshListener);

        errorText = (TextView) findViewById(R.id.tv_error);

        // Tints the indeterminate spinner with the status bar color; SRC_ATOP keeps the drawable's
        // shape and replaces its color.
        progressBar.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.status_bar_color),
                PorterDuff.Mode.SRC_ATOP);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Initialize RecyclerView.
        adapter = new SpecialListAdapter(this);
        layoutManager = new LinearLayoutManager(this);
        readingChapter = new ReadingChapter(this);
        adapter.setOnClickItem(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOnScrollListener(scrollListener);
        layoutManager.setAutoMeasureEnabled(true);

        // Setting isLoading first makes the refreshRunnable call below skip its refresh and only
        // schedule its next run 15 minutes later; the actual first load is the
        // loadSpecialCollection call.
        isLoading = true;
        refreshRunnable.run();
        showProgress();
        loadSpecialCollection();
    }

    /**
     * Reloads the already-read content ids so rows opened in the reader show their updated state
     * on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null && databaseManager != null) {
            adapter.setAlreadyReadList(databaseManager.getAlreadyReadContentIds());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onItemClick(MGLightContentsListItem item) {
        readingChapter.startReading(item.getContentsId(), false, item.getDetailText());
    }

    /**
     * Removing the posted runnable stops the 15-minute cycle; cancelling the tasks means AsyncTask
     * will not call onPostExecute, so the listeners do not touch this destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop the periodic refresh once the screen is gone
        handler.removeCallbacks(refreshRunnable);
        if (collectionTask != null) {
            collectionTask.cancel(true);
            collectionTask = null;
        }
        if (contentsTask != null) {
            contentsTask.cancel(true);
            contentsTask = null;
        }
    }

    /**
     * When offline, no task starts and isLoading is cleared so a later swipe or timed refresh can
     * retry; otherwise isLoading stays true until a listener clears it.
     */
    private void loadSpecialCollection() {
        if (MGConnectionManager.isOffline()) {
            hideProgress();
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(getString(R.string.msg_connection_failed));
            isLoading = false;

        } else {
            isLoading = true;
            collectionTask = new GetSpecialCollectionTask(collectionListener);
            collectionTask.execute(featureId);
        }
    }

    /**
     * Routes the download result: success starts the first contents page, code -39 shows its own
     * message, and every other code shows a connection-failure message.
     */
    private GetSpecialCollectionListener collectionListener = new GetSpecialCollectionListener() {
        @Override
        public void onCollectionLoaded(int responseCode, SpecialCollection collection) {
            // Skips all view updates once the activity is finishing.
            if (isFinishing()) {
                return;
            }
            switch (responseCode) {
                // isLoading and the progress bar are left as they are here because the contents
                // load started below clears them.
                case 0:
                    headerContainer.setVisibility(View.VISIBLE);
                    errorText.setVisibility(View.GONE);
                    specialCollection = collection;
                    adapter.addSpecialCollection(collection);
                    loadLightContents(collection, 1);
                    if (shouldTrackAnalytics) {
                        AnalyticsConfig.getAnalyticsAction().sendScreenViewWithPage("feature", collection.title, featureId);
                        shouldTrackAnalytics = false;
                    }
                    break;
                // For this code, the header is hidden and the error text is shown even during a
                // refresh, unlike the default branch.
                case -39:
                    isLoading = false;
                    hideProgress();
                    headerContainer.setVisibility(View.GONE);
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(getString(R.string.msg_could_not_get_page));
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                        isReplacingData = false;
                    }
                    break;
                // During a refresh the existing content stays visible and only a toast is shown;
                // otherwise the header is hidden and the error text replaces it.
                default:
                    isLoading = false;
                    hideProgress();
                    if (refreshLayout.isRefreshing()) {
                        Toast.makeText(SpecialCollectionActivity.this,
                                getString(R.string.msg_connection_failed), Toast.LENGTH_SHORT).show();
                    } else {
                        errorText.setVisibility(View.VISIBLE);
                        headerContainer.setVisibility(View.GONE);
                        errorText.setText(getString(R.string.msg_connection_failed));
                    }
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                        isReplacingData = false;
                    }
                    break;
            }
        }
    };

    /**
     * Replaces the contentsTask reference with the new task.
     */
    public final void loadLightContents(SpecialCollection collection, int page) {
        contentsTask = new GetLightContentsListTask(contentsListener, purchaseContentsManager, page);
        contentsTask.execute(collection);
    }
    /**
     * Handles both the first page (replace path) and later pages (append path), and turns a null
     * or empty result into a message row.
     */
    private GetLightContentListener contentsListener = new GetLightContentListener() {
        @Override
        public void onContentsLoaded(MGContentsManager.LightContentsList contentsList) {
            if (isFinishing()) {
                return;
            }
            hideProgress();
            isLoading = false;
            // Drops items without a price; iterator.remove avoids the
            // ConcurrentModificationException that removing inside a for-each loop would throw.
            if (contentsList != null && contentsList.items != null) {
                Iterator<MGLightContentsListItem> iterator = contentsList.items.iterator();
                while (iterator.hasNext()) {
                    MGLightContentsListItem item = iterator.next();
                    //ignore the item which don't have price object
                    if (item.getPrice() == null) {
                        iterator.remove();
                    }
                }
            }
            // An empty list can also result from the filter above removing every item.
            if (contentsList == null || contentsList.items == null || contentsList.items.size() == 0) {
                int lastItemPosition = adapter.getItemCount() - 1;
                if (contentsList == null) {
                    adapter.addErrorMessage(getString(R.string.connect_error_msg));
                } else {
                    adapter.addErrorMessage(getString(R.string.msg_there_is_no_page));
                }

                recyclerView.scrollToPosition(lastItemPosition + 1);
                // On a refresh the adapter data is cleared and the spinner stopped; for a failed
                // extra page, existing rows stay.
                if (refreshLayout != null && isReplacingData) {
                    adapter.clearData();
                    refreshLayout.setRefreshing(false);
                    isReplacingData = false;
                }
            } else {
                adapter.removeErrorMessage();
                // Ceiling division using the server's count before the price filter: 401 entries
                // give (401 + 199) / 200 = 3 pages.
                totalPages = (contentsList.totalEntries + PAGE_SIZE - 1) / PAGE_SIZE;
                if (isReplacingData) {
                    adapter.addData(contentsList.items);
                } else {
                    // lastItemPosition + 1 is the first row of the appended page, so the list
                    // scrolls to the new items.
                    final int lastItemPosition = adapter.getItemCount() - 1;
                    currentPage++;
                    adapter.updateData(contentsList.items);
                    recyclerView.scrollToPosition(lastItemPosition + 1);
                }
                // Clearing isReplacingData here makes later pages from the scroll listener take
                // the append path.
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                    isReplacingData = false;
                }
            }
        }
    };

    public final void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public final void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Loads the next page when the user scrolls down to the end of the list.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView rv, int newState) {
            super.onScrollStateChanged(rv, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Ignores upward scrolls and layout passes with no vertical movement.
            if (dy <= 0) {
                return;
            }
            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
            if (!isLoading) {
                // True when the last row is visible: with 200 rows, the first visible at 195 and 5
                // attached children, 195 + 5 >= 200.
                if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                    // Stops at the last page; specialCollection is null until the first collection
                    // download succeeds.
                    if (totalPages <= currentPage) {
                        return;
                    }
                    if (specialCollection == null) {
                        return;
                    }
                    isLoading = true;
                    showProgress();
                    loadLightContents(specialCollection, currentPage + 1);
                }
            }
        }
    };

    private Handler handler = new Handler();

    /**
     * Runs every 15 minutes (1000 * 60 * 15 ms) and reloads the collection from page 1 when no
     * load is in progress.
     */
    private Runnable refreshRunnable = new Runnable() {
        public void run() {
            if (!isLoading) {
                isReplacingData = true;
                refreshLayout.setRefreshing(true);
            }
            if (!isLoading) {
                if (MGConnectionManager.isOffline()) {
                    Toast.makeText(SpecialCollectionActivity.this, getResources().getString(R.string.msg_connection_failed), Toast.LENGTH_SHORT).show();

                    if (refreshLayout != null && isReplacingData) {
                        refreshLayout.setRefreshing(false);
                        isReplacingData = false;
                    }
                } else {
                    currentPage = 1;
                    loadSpecialCollection();
                }
            }
            // Reposts itself whether or not a refresh happened, so the cycle continues until
            // onDestroy removes it.
            handler.postDelayed(refreshRunnable, (1000 * 60 * 15));
        }
    };

    /**
     * Swipe-to-refresh handler; it uses the same offline check and reload as refreshRunnable.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Set even when a load is running, so a load already in progress takes the replace
            // path and stops the spinner when it completes.
            isReplacingData = true;

            if (!isLoading) {
                if (MGConnectionManager.isOffline()) {
                    Toast.makeText(SpecialCollectionActivity.this, getResources().getString(R.string.msg_connection_failed), Toast.LENGTH_SHORT).show();

                    if (refreshLayout != null && isReplacingData) {
                        refreshLayout.setRefreshing(false);
                        isReplacingData = false;
                    }
                } else {
                    currentPage = 1;
                    loadSpecialCollection();
                }
            }
        }
    };
}
