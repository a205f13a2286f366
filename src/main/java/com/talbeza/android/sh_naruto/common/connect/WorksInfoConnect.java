/*
 * Singleton entry point that fetches work, series, volume and episode data from the server on
 * background threads and hands the parsed results to caller-supplied listeners. Each request
 * method checks its arguments, then starts an AsyncTask: a package task class for single-work and
 * id-list lookups, or an anonymous task defined inline. The background step calls an
 * MGConnectionManager endpoint, replaces a null response with an empty MGResponse, and converts
 * its error string with errorStringToCode, where 0 means success. onPostExecute then runs on the
 * UI thread and chooses the loaded or failed callback. Wrapper listeners adapt the task callbacks
 * to the caller's interface.
 */
package com.talbeza.android.sh_naruto.common.connect;

import android.os.AsyncTask;
import android.util.Log;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.WorksInfo;
import com.talbeza.android.sh_naruto.common.WorksInfoConnectTools;
import com.talbeza.android.sh_naruto.store.model.SeriesItem;

import java.util.ArrayList;
import java.util.List;

public class WorksInfoConnect {

    /**
     * Kinds of outcome that tasks record in their background step and report through the failure
     * callbacks that take a result argument.
     */
    public enum WorksInfoConnectResult {
        RESULT_OK,
        RESULT_FAILED_OFFLINE,
        RESULT_FAILED_HTTP_ERROR,
        RESULT_FAILED_NO_WORK_DATA,
    }

    public interface GetRankingDataListener {
    }


    /**
     * Created once in the static initializer, so getInstance needs no locking and returns the same
     * object on every call.
     */
    private static final WorksInfoConnect instance;

    static {
        instance = new WorksInfoConnect();
    }

    public static WorksInfoConnect getInstance() {
        return instance;
    }


    public interface GetSeriesEndListListener {
    }


    /**
     * In practice the int argument carries the task's integer result rather than an id: 0 on load,
     * and on failure the nonzero code or -1.
     */
    public interface GetWorkDataShowListListener {
        void onWorkDataShowLoaded(int deliveryShopId, WorksInfo.WorkData mangaData);
        void onWorkDataShowFailed(WorksInfoConnectResult results, int deliveryShopId);
    }

    /**
     * BID指定のmanga1件取得.
     * @param BID 取得対象BID
     * @param listener 結果のコールバック
     */
    public void requestGetWorkDataShow(String BID, final GetWorkDataShowListListener listener) {
        // A null BID only logs and returns, so the listener is never called for this request.
        if (BID == null) {
            Log.e("PUBLIS", "WorksInfoConnect:requestGetWorkData some parameters are invalid");
            return;
        }

        // Turns a null workData into a failure with a null result kind and -1, so the caller's
        // loaded callback only ever receives non-null data.
        GetWorkDataShowListListener wrapperListener = new GetWorkDataShowListListener() {
            @Override
            public void onWorkDataShowLoaded(int deliveryShopId, WorksInfo.WorkData workData) {
                if (workData == null) {
                    listener.onWorkDataShowFailed(null, -1);
                    return;
                }
                listener.onWorkDataShowLoaded(deliveryShopId, workData);
            }

            @Override
            public void onWorkDataShowFailed(WorksInfoConnectResult results, int deliveryShopId) {
                listener.onWorkDataShowFailed(results, deliveryShopId);
            }
        };

        // An empty BID is also rejected here, again without any callback.
        if (BID == null || BID.isEmpty()) {
            Log.e("PUBLIS", "WorksInfoConnect:requestGetWorkDataList some parameters are invalid");
            return;
        }

        // The fields must be set before execute because doInBackground reads them on the worker
        // thread. An AsyncTask can run only once, so each request builds a new task.
        WorksInfoConnectSingleWorksTask task = new WorksInfoConnectSingleWorksTask();
        task.deliveryShopId = BID;
        task.listener = wrapperListener;
        task.execute((Void) null);
    }

    public void requestGetWorkData(String BID, final GetWorkDataListener listener) {
        if (BID == null) {
            Log.e("PUBLIS", "WorksInfoConnect:requestGetWorkData some parameters are invalid");
            return;
        }
        // The single-id request reuses the id-list task by wrapping BID in a one-element list.
        List<String> taskDeliveryShopIds = new ArrayList<String>();
        taskDeliveryShopIds.add(BID);

        GetWorkDataListListener wrapperListener = new GetWorkDataListListener() {
            @Override
            public void onWorkDataListLoaded(List<WorksInfo.WorkData> workDataList) {
                // The list task only calls onWorkDataListLoaded with a non-empty list, so index 0
                // exists; any further entries are ignored.
                WorksInfo.WorkData workData = workDataList.get(0);

                listener.onWorkDataLoaded(workData);
            }

            @Override
            public void onWorkDataListFailed() {
                listener.onWorkDataFailed();
            }
        };

        if (taskDeliveryShopIds.isEmpty()) {
            Log.e("PUBLIS", "WorksInfoConnect:requestGetWorkDataList some parameters are invalid");
            return;
        }

        WorksInfoConnectMGWorkTask task = new WorksInfoConnectMGWorkTask();
        task.deliveryShopId = taskDeliveryShopIds;
        task.listListener = wrapperListener;
        task.execute((Void) null);
    }


    public interface GetWorkDataListListener {
        void onWorkDataListLoaded(List<WorksInfo.WorkData> workDataList);
        void onWorkDataListFailed();
    }

    public interface GetWorkDataListener {
        void onWorkDataLoaded(WorksInfo.WorkData workData);
        void onWorkDataFailed();
    }

    public interface GetSeriesListForSearchListener {
        void onSeriesListForSearchLoaded(List<SeriesItem> seriesList);

        void onSeriesListForSearchFailed(WorksInfoConnectResult results);
    }

    /**
     * Requires fetchCount > 0 and at least one of author or title to be non-null. Invalid input
     * logs and returns without calling the listener.
     */
    public void requestGetSeriesListForSearch(String author, String title, int fetchCount, GetSeriesListForSearchListener listener) {
        if (fetchCount <= 0) {
            Log.e("PUBLIS", "WorksInfoConnect:requestGetSeriesListForSearch some parameters are invalid");
            return;
        }
        if (title == null && author == null) {      // どちらかはnull以外でないと
            Log.e("PUBLIS", "WorksInfoConnect:requestGetSeriesListForSearch search input is null");
            return;
        }

        AsyncTask<Void, Void, Integer> asyncTask = new AsyncTask<Void, Void, Integer>() {
            // Written in doInBackground and read in onPostExecute. AsyncTask runs these two steps
            // in order, so onPostExecute sees the values that doInBackground set.
            private WorksInfoConnectResult connectResult;
            private List<SeriesItem> seriesList;

            @Override
            protected Integer doInBackground(Void... aVoid) {
                // Default outcome, so any early return reports an HTTP error unless a later step
                // overwrites it.
                connectResult = WorksInfoConnectResult.RESULT_FAILED_HTTP_ERROR;
                seriesList = null;

                // オフラインの時はエラーを通知
                if (MGConnectionManager.isOffline()) {
                    // seriesList stays null here, so whatever code the empty response maps to,
                    // onPostExecute ends in the failure callback with RESULT_FAILED_OFFLINE.
                    connectResult = WorksInfoConnectResult.RESULT_FAILED_OFFLINE;
                    return MGConnectionManager.errorStringToCode(new MGConnectionManager.MGResponse().errorCode);
                }

                // The fixed strings and the value 50 are passed through unchanged together with
                // the caller's author, title and fetchCount.
                MGConnectionManager.MGResponse response = MGConnectionManager.connectPeriodicalWorks("SHXM04A", "2.1.6", author, title, fetchCount, 50);

                if (response == null) {
                    response = new MGConnectionManager.MGResponse();
                }
                // On a nonzero code the method returns early and connectResult stays at
                // RESULT_FAILED_HTTP_ERROR.
                int retryCode = MGConnectionManager.errorStringToCode(response.errorCode);
                if (retryCode != 0) {
                    return retryCode;
                }
                List<WorksInfo.WorkData> tmpWorkDataList = WorksInfoConnectTools.parseWorkDataJson(response.body);
                // Marked OK before conversion and downgraded to RESULT_FAILED_NO_WORK_DATA below
                // if no items result.
                connectResult = WorksInfoConnectResult.RESULT_OK;

                // WorkDataをSeriesItemに変換する
                if (tmpWorkDataList != null && !tmpWorkDataList.isEmpty()) {
                    seriesList = new ArrayList<SeriesItem>(tmpWorkDataList.size());
                    for (WorksInfo.WorkData workData : tmpWorkDataList) {
                        // Null entries in the parsed list are skipped, so seriesList can end up
                        // empty even when the parsed list was not.
                        if (workData != null) {
                            // Joins the author names with "/" and adds a separator only once the
                            // builder is non-empty. For example, ["A","B","C"] gives "A/B/C", and
                            // ["", "B"] gives "B".
                            StringBuilder sb = new StringBuilder();
                            for (String author : workData.authors) {
                                if (sb.length() != 0) {
                                    sb.append("/");
                                }
                                sb.append(author);
                            }
                            SeriesItem seriesItem = new SeriesItem(workData.workIdToken, workData.imageUrl, workData.catchphrase, workData.title, sb.toString(), workData.description);
                            seriesList.add(seriesItem);
                        }
                    }
                }

                // The method still returns 0 here, so onPostExecute takes its result == 0 branch,
                // finds no items and reports RESULT_FAILED_NO_WORK_DATA.
                if (seriesList == null || seriesList.isEmpty()) {
                    connectResult = WorksInfoConnectResult.RESULT_FAILED_NO_WORK_DATA;
                    return retryCode;
                }

                return retryCode;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result == 0) {
                    if (seriesList != null && !seriesList.isEmpty()) {
                        listener.onSeriesListForSearchLoaded(seriesList);
                    } else {
                        listener.onSeriesListForSearchFailed(connectResult);
                    }
                } else {
                    listener.onSeriesListForSearchFailed(connectResult);
                }
            }
        };
        asyncTask.execute((Void)null);
    }

    public interface GetWorksVolumeListListener {
        void onVolumeListLoaded(List<WorksInfo.VolumeData> workVolumeList);

        void onVolumeListFailed();
    }


    /**
     * There is no argument or offline check. The parameters are copied into final locals so that
     * the anonymous task can capture them.
     */
    public void requestGetWorksVolumeList(boolean desc, String workId, int offset, int limit, GetWorksVolumeListListener listener) {
        // true maps to "desc" and false to "asc", and the resulting string is sent as the sort
        // order.
        final String order = (desc) ? "desc" : "asc";
        final String tagId = workId;
        final int workOffset = offset;
        final int workLimit = limit;
        final GetWorksVolumeListListener listenerInner = listener;

        AsyncTask<Void, Void, MGConnectionManager.MGResponse> asyncTask = new AsyncTask<Void, Void, MGConnectionManager.MGResponse>() {
            @Override
            protected MGConnectionManager.MGResponse doInBackground(Void... params) {
                MGConnectionManager.MGResponse response = MGConnectionManager.connectWorkVolumes("SHXM04A", tagId, order, workOffset, workLimit);
                return response;
            }

            @Override
            protected void onPostExecute(MGConnectionManager.MGResponse response) {
                if (response == null) {
                    response = new MGConnectionManager.MGResponse();
                }
                // Parsing happens in onPostExecute on the UI thread. The parsed list goes to the
                // listener without a null or empty check, and any nonzero code calls
                // onVolumeListFailed, which takes no arguments.
                int retryCode = MGConnectionManager.errorStringToCode(response.errorCode);

                if (retryCode == 0) {
                    List<WorksInfo.VolumeData> workVolumeList = WorksInfoConnectTools.parseWorksVolumeListJson(response.body);

                    listenerInner.onVolumeListLoaded(workVolumeList);
                } else {
                    listenerInner.onVolumeListFailed();
                }
            }
        };

        asyncTask.execute();
    }


    public interface GetWorksEpisodeListListener {
        void onEpisodeListFailed();

        void onEpisodeListLoaded(List<WorksInfo.EpisodeData> episodeList);
    }

    /**
     * Same flow as requestGetWorksVolumeList, with an extra extended flag forwarded to the episode
     * endpoint.
     */
    public void requestGetWorksEpisodeList(boolean desc, String workId, int offset, int limit, boolean extended, GetWorksEpisodeListListener listener) {
        final String order = (desc) ? "desc" : "asc";
        final String tagId = workId;
        final int workOffset = offset;
        final int workLimit = limit;
        final boolean workExtended = extended;
        final GetWorksEpisodeListListener listenerInner = listener;

        AsyncTask<Void, Void, MGConnectionManager.MGResponse> asyncTask = new AsyncTask<Void, Void, MGConnectionManager.MGResponse>() {
            @Override
            protected MGConnectionManager.MGResponse doInBackground(Void... params) {
                return (order == null) ? MGConnectionManager.connectWorkEpisodes("SHXM04A", tagId, null, -1, -1, false)
                        : MGConnectionManager.connectWorkEpisodes("SHXM04A", tagId, order, workOffset, workLimit, workExtended);
            }

            @Override
            protected void onPostExecute(MGConnectionManager.MGResponse response) {
                if (response == null) {
                    response = new MGConnectionManager.MGResponse();
                }
                // Only a zero code parses the body and reports the list. Every other code,
                // including one from a null response, calls onEpisodeListFailed.
                if (MGConnectionManager.errorStringToCode(response.errorCode) == 0) {
                    List<WorksInfo.EpisodeData> episodeList = WorksInfoConnectTools.parseWorksEpisodeListJson(response.body);

                    listenerInner.onEpisodeListLoaded(episodeList);
                    return;
                }
                listenerInner.onEpisodeListFailed();
            }
        };

        asyncTask.execute();
    }


}
