/*
 * Fetches pages of episode lists from the server and keeps one per-page cache for each edition
 * flag. loadPage serves a cached page straight to the LoadingCallBack. Otherwise it builds request
 * parameters from the work list through ChapterDataUtil in a background task, parses the response
 * with the application's contents manager, stores the page and reports it. After each success,
 * loadNextPage moves pageIndex by step and loads the next page, chaining while it stays below
 * lastPage + 2 and within the hen-item count. Starting a new load cancels the previous one. The
 * singleton shares its caches, pageIndex and lastReadId with every caller.
 */
package com.talbeza.android.sh_naruto.store.topscreen.chapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.text.TextUtils;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.common.LastReadContentInfo;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.store.topscreen.HenItem;
import com.talbeza.android.sh_naruto.store.topscreen.WorkItem;
import com.talbeza.android.sh_naruto.util.GeneralWebApiParamCreater;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class LoadingDataServer {

    /**
     * The context passed to the first getInstance call; contexts passed later are ignored.
     */
    Context context;
    /**
     * Pages for the primary flag, keyed by page number.
     */
    public HashMap<Integer, List<MGLightContentsListItem>> primaryCache = new HashMap<>();
    public HashMap<Integer, List<MGLightContentsListItem>> secondaryCache = new HashMap<>();
    private AsyncTask<Void, Void, List<MGLightContentsListItem>> loadTask;
    private static LoadingDataServer instance;
    int pageIndex, lastPage;
    CountDownTimer cacheTimer;
    boolean isPrimary = true;
    /**
     * The first loadNextPage adds -1, and later calls add 2. For example, pageIndex 3 becomes 2,
     * then 4, then 6.
     */
    int step = -1;
    AsyncTask<Void, Void, List<MGLightContentsListItem>> prefetchTask;
    /**
     * Taken once from the first item of primary page 1 while still empty.
     */
    public String lastReadId = "";


    LoadingCallBack loadingCallback;
    public static LoadingDataServer getInstance(Context context) {
        if (instance == null) {
            instance = new LoadingDataServer(context);
        }
        return instance;
    }

    public interface LoadingCallBack {
        void onLoaded(List<MGLightContentsListItem> data, int page);

        void onLoadingChanged(boolean isLoading);

        void onLoadFailed();
    }

    private LoadingDataServer(Context context) {
        this.context = context;
    }

    public final void clearCache() {
        primaryCache.clear();
        secondaryCache.clear();
    }

    /**
     * On a cache hit, the callback runs synchronously on the calling thread before the chain
     * continues.
     */
    final void loadPage(final int page, final boolean primary, final List<WorkItem> works) {
        if (getCache(primary).get(page) != null) {
            if (loadingCallback != null) {
                loadingCallback.onLoaded(getCache(primary).get(page), page);
            }
            loadNextPage(primary, works);
            return;
        }
        // Only one page load runs at a time; the older task is cancelled before the field is
        // replaced.
        cancelLoadTask();

        loadTask = new AsyncTask<Void, Void, List<MGLightContentsListItem>>() {
            @Override
            protected List<MGLightContentsListItem> doInBackground(Void... voids) {
                if (!loadTask.isCancelled()) {
                    // A page of 0 or less stands for the last page
                    int workPage = page;
                    if (workPage <= 0) {
                        // With 12 hen items, for example, page 0 becomes 12.
                        workPage = ChapterDataUtil.countHenItems(works, primary);
                    }
                    String code = ChapterDataUtil.getWorkLabel(primary, ChapterDataUtil.findWorkAtIndex(works, workPage, primary));
                    if (code != null) {
                        WorkItem work = ChapterDataUtil.findWorkAtIndex(works, workPage, primary);
                        // The hen lookup uses workPage - 1 while the work lookup uses workPage, so
                        // page 12 reads hen index 11.
                        HenItem hen = ChapterDataUtil.getHenItemAt(works, workPage - 1, primary);
                        LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<>();
                        if (work != null && hen != null) {
                            // The parameters hold at most one pair, work title to hen title, or
                            // nothing if either lookup failed.
                            linkedHashMap.put(work.title, hen.title);
                        }
                        MGConnectionManager.MGResponse response = MGConnectionManager
                                .connectWorkEpisodesByTags("SHXM04A", "serial_volume",
                                        GeneralWebApiParamCreater.createParams(linkedHashMap), code);
                        // An error code that maps to 0 counts as success. A null response, any
                        // other code or a missing context falls through to null.
                        if (response != null
                                && MGConnectionManager.errorStringToCode(response.errorCode) == 0
                                && context != null) {
                            Context appContext = context.getApplicationContext();
                            if ((appContext != null) && (appContext instanceof PBApplication)) {
                                PBApplication application = (PBApplication) appContext;
                                List<MGLightContentsListItem> listItems = application.getContentsManager()
                                        .getLightContentsList(response.body, null).items;
                                if (page == 1
                                        && primary
                                        && listItems != null
                                        && !listItems.isEmpty()
                                        && listItems.get(0) != null
                                        && TextUtils.isEmpty(lastReadId)) {
                                    lastReadId = listItems.get(0).getContentsId();
                                }
                                return listItems;
                            }
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<MGLightContentsListItem> contentsListItems) {
                // A null list, an empty list or a cancelled task all report onLoadFailed and stop
                // the chain.
                if ((contentsListItems == null) || loadTask.isCancelled() || contentsListItems.size() <= 0) {
                    if (loadingCallback != null) {
                        loadingCallback.onLoadFailed();
                    }

                } else {
                    // An already cached page wins, so the callback receives the cached list rather
                    // than the fresh one.
                    if (getCache(primary).get(page) == null) {
                        getCache(primary).put(page, contentsListItems);
                    }
                    if (loadingCallback != null) {
                        loadingCallback.onLoaded(getCache(primary).get(page), page);
                    }
                    loadNextPage(primary, works);
                }
            }
        };
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }



    /**
     * 如果现在存在分页加载则结束
     */
    private void cancelLoadTask() {
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
    }

    private void loadNextPage(final boolean primary, final List<WorkItem> works) {
        pageIndex += step;
        step = 2;
        // With lastPage 5, for example, pages up to 6 can load, but never past the hen-item count.
        if (pageIndex < (lastPage + 2) && pageIndex <= ChapterDataUtil.countHenItems(works, primary)) {
            loadPage(pageIndex, primary, works);
        }
    }

    /**
     * true selects primaryCache; false selects secondaryCache.
     */
    public final HashMap<Integer, List<MGLightContentsListItem>> getCache(boolean isPrimary) {
        if (isPrimary) {
            return primaryCache;
        } else {
            return secondaryCache;
        }

    }

    /**
     * Empties both page caches an hour after it is started.
     */
    class CacheTimer extends CountDownTimer {
        final LoadingDataServer nrLoadingDataServer = LoadingDataServer.this;

        CacheTimer() {
            // Counts down 3,600,000 ms in 1,000 ms ticks and only acts on finish; it does nothing
            // until start() is called.
            super(3600000L, 1000L);
        }

        public void onTick(final long millisUntilFinished) {
        }

        public void onFinish() {
            nrLoadingDataServer.primaryCache.clear();
            nrLoadingDataServer.secondaryCache.clear();
        }
    }

    /**
     * Loads one page in the background like loadPage's task but never calls the callback. On
     * success it caches the page if that slot is empty and may save a last-read entry to the
     * database.
     */
    class PrefetchTask
            extends AsyncTask<Void, Void, List<MGLightContentsListItem>> {
        final LoadingDataServer nrLoadingDataServer = LoadingDataServer.this;
        final boolean showFree;
        final List workItems;
        final int page;

        PrefetchTask(final boolean showFree, final List workItems,
                final int page) {
            super();
            this.showFree = showFree;
            this.workItems = workItems;
            this.page = page;
        }

        protected List<MGLightContentsListItem> doInBackground(final Void... voids) {
            // Reads the outer prefetchTask field, so the task must be stored there before it is
            // executed.
            if (!nrLoadingDataServer.prefetchTask.isCancelled()) {
                // Unlike loadPage, the label is looked up with the raw page, before 0 is replaced
                // by the last page.
                String code = ChapterDataUtil.getWorkLabel(showFree,
                        ChapterDataUtil.findWorkAtIndex(workItems, page, showFree));
                if (code != null) {
                    // A page of 0 or less stands for the last page
                    int workPage = page;
                    if (workPage <= 0) {
                        workPage = ChapterDataUtil
                                .countHenItems(workItems, showFree);
                    }
                    WorkItem work = ChapterDataUtil.findWorkAtIndex(workItems, workPage, showFree);
                    HenItem hen =
                            ChapterDataUtil.getHenItemAt(workItems, workPage - 1, showFree);
                    LinkedHashMap<String, String> linkedHashMap =
                            new LinkedHashMap<>();
                    if ((work != null) && (hen != null)) {
                        linkedHashMap.put(work.title, hen.title);
                    }
                    MGConnectionManager.MGResponse response = MGConnectionManager
                            .connectWorkEpisodesByTags("SHXM04A",
                                    "serial_volume",
                                    GeneralWebApiParamCreater.createParams(linkedHashMap), code);
                    // A missing response, a nonzero error code or a missing context gives null,
                    // which onPostExecute drops silently.
                    if ((response == null)
                            || MGConnectionManager.errorStringToCode(
                            response.errorCode) != 0 || (nrLoadingDataServer.context == null)) {
                        // A missing response, a nonzero code or a missing context all end with
                        // null here.
                        return null;
                    }
                    Context appContext = nrLoadingDataServer.context.getApplicationContext();
                    if ((appContext == null) || !(appContext instanceof
                            PBApplication)) {
                        return null;
                    }
                    PBApplication application = (PBApplication) appContext;
                    List<MGLightContentsListItem> listItems = application
                            .getContentsManager()
                            .getLightContentsList(response.body, null).items;
                    return listItems;
                }
            }
            return null;
        }

        protected void onPostExecute(final List<MGLightContentsListItem> contentsListItems) {
            if ((contentsListItems == null) || nrLoadingDataServer.prefetchTask
                    .isCancelled()
                    || (contentsListItems.size() <= 0)) {
                return;
            }
            if (nrLoadingDataServer.getCache(showFree).get(page) ==
                    null) {
                nrLoadingDataServer.getCache(showFree)
                        .put(page, contentsListItems);
            }
            long value = PBApplication.getLastFreeOrder();

            // Adjusts the free order before matching; for example, 705 becomes 5 and 300 stays
            // 300.
            if (value > 700L) {
                value -= 700L;
            }
            for (int i = 0; i < contentsListItems.size(); ++i) {
                MGLightContentsListItem container = contentsListItems.get(i);
                // Only volume 1 and the volume equal to the adjusted order are candidates for a
                // last-read record.
                if ((container != null)
                        && ((container.volumeNumber == value ||
                        container.volumeNumber == 1))) {
                    MGDatabaseManager dbManager =
                            ((PBApplication) nrLoadingDataServer.context.getApplicationContext())
                                    .getDatabaseManager();
                    if (dbManager != null) {
                        final String contentId;
                        if (!showFree) {
                            // The record's content ID is chosen by the showFree flag alone.
                            contentId = "WORK_0000000000000225";
                        }
                        else {
                            contentId = "NARUTO_V2_COLOR";
                        }
                        // Saves only when the user has read something, no record exists yet for
                        // this content ID at index 0, and the row has progressive status text.
                        if (!dbManager.getAlreadyReadContentIds().isEmpty()
                                && (dbManager.getLastReadContent(contentId, 0) ==
                                null)
                                && (container != null)
                                && !TextUtils.isEmpty(
                                container.isProgressiveDownloadingStatus())) {
                            String observingStatus =
                                    container.isProgressiveDownloadingStatus();
                            if (container.volumeNumber == 1) {
                                // For volume 1, the row's own content ID is stored in place of its
                                // status text.
                                observingStatus = container.getContentsId();
                            }
                            dbManager.saveLastReadContent(
                                    new LastReadContentInfo(contentId,
                                            0, container.getContentsId(), false,
                                            observingStatus));
                        }
                    }
                }
            }
        }
    }
}
