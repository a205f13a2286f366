/*
 * Loads a page of works through connectWorksList with the offset, limit and order fields. The
 * caller sets these and listListener before execute. doInBackground stores the parsed list and an
 * outcome kind, and onPostExecute reports the list only when the code is 0 and the list is
 * non-empty; otherwise it calls the failure callback.
 */
package com.talbeza.android.sh_naruto.common.connect;

import android.os.AsyncTask;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.WorksInfo;
import com.talbeza.android.sh_naruto.common.WorksInfoConnectTools;

import java.util.List;

class WorksInfoConnectWorksListTask extends AsyncTask<Void, Void, Integer> {
    WorksInfoConnect.GetWorkDataListListener listListener;
    int offset;
    int limit;
    String order;
    private List<WorksInfo.WorkData> workDataList;
    private WorksInfoConnect.WorksInfoConnectResult connectResult;

    @Override
    protected Integer doInBackground(Void... aVoid) {
        // オフラインの時はエラーを通知
        if (MGConnectionManager.isOffline()) {
            // workDataList stays null here, so onPostExecute reports a failure.
            connectResult = WorksInfoConnect.WorksInfoConnectResult.RESULT_FAILED_OFFLINE;
            return MGConnectionManager.errorStringToCode(new MGConnectionManager.MGResponse().errorCode);
        }

        MGConnectionManager.MGResponse response = MGConnectionManager.connectWorksList("SHXM04A", offset, limit, order);

        if (response == null) {
            response = new MGConnectionManager.MGResponse();
        }
        int retryCode = MGConnectionManager.errorStringToCode(response.errorCode);
        if (retryCode != 0) {
            // Code -39 records RESULT_FAILED_NO_WORK_DATA; any other nonzero code leaves
            // connectResult null.
            if (retryCode == -39) {
                connectResult = WorksInfoConnect.WorksInfoConnectResult.RESULT_FAILED_NO_WORK_DATA;
            }
            return retryCode;
        }
        workDataList = WorksInfoConnectTools.parseWorkDataJson(response.body);

        // A body that parses to null becomes code -1 with RESULT_FAILED_NO_WORK_DATA.
        if (workDataList == null) {
            connectResult = WorksInfoConnect.WorksInfoConnectResult.RESULT_FAILED_NO_WORK_DATA;
            return -1;
        }

        return retryCode;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // The null check comes before the comparison so that unboxing cannot throw. A zero code
        // with an empty list still counts as a failure.
        if (result != null && result == 0) {
            if (workDataList != null && !workDataList.isEmpty()) {
                listListener.onWorkDataListLoaded(workDataList);
            } else {
                listListener.onWorkDataListFailed();
            }
        } else {
            listListener.onWorkDataListFailed();
        }
    }
}
