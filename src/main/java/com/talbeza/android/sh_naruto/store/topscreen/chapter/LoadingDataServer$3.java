package com.talbeza.android.sh_naruto.store.topscreen.chapter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.common.LastReadContentInfo;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.store.topscreen.HenItem;
import com.talbeza.android.sh_naruto.store.topscreen.WorkItem;
import com.talbeza.android.sh_naruto.util.GeneralWebApiParamCreater;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Prefetches one page into the cache. It reports nothing to callbacks, and on success records a
 * last-read entry for matching chapters.
 */
class LoadingDataServer$3
        extends AsyncTask {
    final LoadingDataServer nrLoadingDataServer;
    final boolean showFree;
    final List workItems;
    final int page;

    LoadingDataServer$3(final LoadingDataServer nrLoadingDataServer,
            final boolean showFree, final List workItems,
            final int page) {
        super();
        this.nrLoadingDataServer = nrLoadingDataServer;
        this.showFree = showFree;
        this.workItems = workItems;
        this.page = page;
    }

    protected List doInBackground(final Object[] objects) {
        // The cancel check reads the server's prefetchTask, so it relies on this task being the
        // one stored there.
        if (!nrLoadingDataServer.prefetchTask.isCancelled()) {
            String code = ChapterDataUtil.getWorkCode(showFree,
                    ChapterDataUtil.getWorkItem(workItems, page, showFree));
            if (code != null) {
                // A page of 0 or less stands for the last page
                int workPage = page;
                if (workPage <= 0) {
                    workPage = ChapterDataUtil
                            .getMaxPage(workItems, showFree);
                }
                WorkItem work = ChapterDataUtil.getWorkItem(workItems, workPage, showFree);
                HenItem hen =
                        ChapterDataUtil.getHenItem(workItems, workPage - 1, showFree);
                LinkedHashMap<String, String> linkedHashMap =
                        new LinkedHashMap<>();
                if ((work != null) && (hen != null)) {
                    linkedHashMap.put(work.name, hen.name);
                }
                MGConnectionManager.MGResponse response = MGConnectionManager
                        .connectWorkEpisodesByTags("SHXM04A",
                                "serial_volume",
                                GeneralWebApiParamCreater.createFields(linkedHashMap), code);
                // A missing response, a nonzero isRetryableCode result or a missing context gives
                // null, which onPostExecute drops silently.
                if ((response == null)
                        || MGConnectionManager.isRetryableCode(
                        response.errorCode) != 0 || (nrLoadingDataServer.context == null)) {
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
                        .parseBookshelfContentsList(response.body, null).contentsList;
                return listItems;
            }
        }
        return null;
    }

    protected void onPostExecute(final Object o) {
        List<MGLightContentsListItem> contentsListItems =
                (List<MGLightContentsListItem>) o;
        // Unlike loadPage, failures here are silent and start no further page.
        if ((contentsListItems == null) || nrLoadingDataServer.prefetchTask
                .isCancelled()
                || (contentsListItems.size() <= 0)) {
            return;
        }
        // An existing cache entry for this page is kept.
        if (nrLoadingDataServer.getCache(showFree).get(page) ==
                null) {
            nrLoadingDataServer.getCache(showFree)
                    .put(page, contentsListItems);
        }
        long value = PBApplication.getLastFreeOrder();

        // Values above 700 lose 700 so they can be compared with a chapter's freeOrder. For
        // example, 712 becomes 12.
        if (value > 700L) {
            value -= 700L;
        }
        for (int i = 0; i < contentsListItems.size(); ++i) {
            MGLightContentsListItem container = contentsListItems.get(i);
            // Chapter 1 matches, as well as the chapter at the adjusted last free order.
            if ((container != null)
                    && ((container.freeOrder == value ||
                    container.freeOrder == 1))) {
                MGDatabaseManager dbManager =
                        ((PBApplication) nrLoadingDataServer.context.getApplicationContext())
                                .getDatabaseManager();
                if (dbManager != null) {
                    final String contentId;
                    // showFree picks the key that the last-read entry is stored under.
                    if (!showFree) {
                        contentId = "WORK_0000000000000225";
                    }
                    else {
                        contentId = "NARUTO_V2_COLOR";
                    }
                    // A new entry is saved only when some content has been read, no entry exists
                    // yet under this key, and the chapter has a non-empty progressive status.
                    if (!dbManager.getAlreadyReadContentIds().isEmpty()
                            && (dbManager.getLastReadContent(contentId, 0) ==
                            null)
                            && (container != null)
                            && !TextUtils.isEmpty(
                            container.isProgressiveDownloadingStatus())) {
                        String observingStatus =
                                container.isProgressiveDownloadingStatus();
                        // For chapter 1, its own content id is stored in place of that status.
                        if (container.freeOrder == 1) {
                            observingStatus = container.getContentId();
                        }
                        dbManager.saveLastReadContent(
                                new LastReadContentInfo(contentId,
                                        0, container.getContentId(), false,
                                        observingStatus));
                    }
                }
            }
        }
    }
}
