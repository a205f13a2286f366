/*
 * Looks up work data for a list of ids through connectSerialsSearchByTags and reports the parsed
 * list, or a failure, to listListener. The caller sets deliveryShopId and listListener before
 * execute. doInBackground fills connectResult and workDataList, and onPostExecute reads them on
 * the UI thread.
 */
package com.talbeza.android.sh_naruto.common.connect;

import android.os.AsyncTask;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.WorksInfo;
import com.talbeza.android.sh_naruto.common.WorksInfoConnectTools;

import java.util.List;

class WorksInfoConnectMGWorkTask extends AsyncTask<Void, Void, Integer> {
    List<String> deliveryShopId;
    WorksInfoConnect.GetWorkDataListListener listListener;
    private WorksInfoConnect.WorksInfoConnectResult connectResult = WorksInfoConnect.WorksInfoConnectResult.RESULT_FAILED_HTTP_ERROR;
    private List<WorksInfo.WorkData> workDataList = null;

    @Override
    protected Integer doInBackground(Void... aVoid) {
        int retryCode;
        // オフラインの時はエラーを通知
        if (MGConnectionManager.isOffline()) {
            // workDataList stays null on this path, so onPostExecute reports a failure whatever
            // code the empty response maps to.
            connectResult = WorksInfoConnect.WorksInfoConnectResult.RESULT_FAILED_OFFLINE;
            retryCode = MGConnectionManager.errorStringToCode(new MGConnectionManager.MGResponse().errorCode);
        } else {
            MGConnectionManager.MGResponse response = MGConnectionManager.connectSerialsSearchByTags("SHXM04A", deliveryShopId, false);
            if (response == null) {
                response = new MGConnectionManager.MGResponse();
            }
            retryCode = MGConnectionManager.errorStringToCode(response.errorCode);
            if (retryCode == 0) {
                connectResult = WorksInfoConnect.WorksInfoConnectResult.RESULT_OK;
                // The body is parsed only when the code is 0.
                workDataList = WorksInfoConnectTools.parseWorkDataJson(response.body);
            }
        }
        return retryCode;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result == null) {
            listListener.onWorkDataListFailed();
            return;
        }
        // A zero code with a null or empty list is still a failure. As a result,
        // onWorkDataListLoaded only receives a non-empty list, which
        // WorksInfoConnect.requestGetWorkData relies on when it reads element 0.
        if (result == 0) {
            if (workDataList != null && !workDataList.isEmpty()) {
                listListener.onWorkDataListLoaded(workDataList);
                return;
            }
            listListener.onWorkDataListFailed();
            return;
        }
        listListener.onWorkDataListFailed();
    }
}
