/*
 * Requests finished serials through connectFinishedPeriodicals, using the workId, sortKey, offset
 * and limit fields, which must be set before execute. When the error code is 0, onPostExecute
 * passes the body to WorksInfoConnectTools.parseSeriesEndDataJson on the UI thread; this task has
 * no listener.
 */
package com.talbeza.android.sh_naruto.common.connect;

import android.os.AsyncTask;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.WorksInfoConnectTools;

class WorksInfoConnectSeriesEndTask extends AsyncTask<Void, Void, MGConnectionManager.MGResponse> {
    String workId;
    String sortKey;
    int offset;
    int limit;

    @Override
    protected MGConnectionManager.MGResponse doInBackground(Void... aVoid) {
        return MGConnectionManager.connectFinishedPeriodicals("SHXM04A", "2.1.6", workId, sortKey, offset, limit);
    }

    @Override
    protected void onPostExecute(MGConnectionManager.MGResponse response) {
        // A null response becomes an empty one so that errorStringToCode always receives a
        // response to read.
        if (response == null) {
            response = new MGConnectionManager.MGResponse();
        }
        int retryCode = MGConnectionManager.errorStringToCode(response.errorCode);
        if (retryCode == 0) {
            WorksInfoConnectTools.parseSeriesEndDataJson(response.body);
        }
    }
}
