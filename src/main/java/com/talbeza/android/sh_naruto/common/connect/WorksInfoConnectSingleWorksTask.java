/*
 * Fetches one work by id through connectWorkById and reports it to a GetWorkDataShowListListener.
 * doInBackground sets workData and connectResult and returns an int code. onPostExecute passes
 * that code as the callback's int argument: 0 with the work on success, or the nonzero code with
 * the outcome kind on failure.
 */
package com.talbeza.android.sh_naruto.common.connect;

import android.os.AsyncTask;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.WorksInfo;
import com.talbeza.android.sh_naruto.common.WorksInfoConnectTools;

class WorksInfoConnectSingleWorksTask extends AsyncTask<Void, Void, Integer> {
    String deliveryShopId;
    WorksInfoConnect.GetWorkDataShowListListener listener;
    private WorksInfoConnect.WorksInfoConnectResult connectResult = WorksInfoConnect.WorksInfoConnectResult.RESULT_FAILED_HTTP_ERROR;
    private WorksInfo.WorkData workData = null;

    @Override
    protected Integer doInBackground(Void... aVoid) {
        int retryCode;
        // オフラインの時はエラーを通知
        if (MGConnectionManager.isOffline()) {
            connectResult = WorksInfoConnect.WorksInfoConnectResult.RESULT_FAILED_OFFLINE;
            retryCode = MGConnectionManager.errorStringToCode(new MGConnectionManager.MGResponse().errorCode);
        } else {
            MGConnectionManager.MGResponse response = MGConnectionManager.connectWorkById("SHXM04A", deliveryShopId, false);
            if (response == null) {
                response = new MGConnectionManager.MGResponse();
            }
            retryCode = MGConnectionManager.errorStringToCode(response.errorCode);
            if (retryCode == 0) {
                workData = WorksInfoConnectTools.parseWorkDataShowJson(response.body);
                if (workData == null) {
                    // A successful response whose body yields no work is forced to -1, so
                    // onPostExecute takes the failure path with RESULT_FAILED_NO_WORK_DATA.
                    retryCode = -1;
                    connectResult = WorksInfoConnect.WorksInfoConnectResult.RESULT_FAILED_NO_WORK_DATA;
                }
            } else if (retryCode == -39) {
                connectResult = WorksInfoConnect.WorksInfoConnectResult.RESULT_FAILED_NO_WORK_DATA;
            }
        }
        return retryCode;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result == null) {
            listener.onWorkDataShowFailed(WorksInfoConnect.WorksInfoConnectResult.RESULT_OK, -1);
            return;
        }
        if (result == 0) {
            // result is 0 here, so the loaded callback receives 0 as its int argument.
            listener.onWorkDataShowLoaded(result, workData);
            return;
        }
        // On failure the int argument is the code from doInBackground, for example -1 when the
        // body could not be parsed.
        listener.onWorkDataShowFailed(connectResult, result);
    }
}
