/*
 * Requests one page of ranked serials through connectPeriodicalSerials, using the page, sortKey
 * and count fields, which must be set before execute. When the error code is 0, onPostExecute
 * passes the body to WorksInfoConnectTools.parseRankingDataJson on the UI thread; no listener is
 * notified from here.
 */
package com.talbeza.android.sh_naruto.common.connect;

import android.os.AsyncTask;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.WorksInfoConnectTools;

class WorksInfoConnectRankingTask extends AsyncTask<Void, Void, MGConnectionManager.MGResponse> {
    String sortKey;
    int count;
    int page;

    @Override
    protected MGConnectionManager.MGResponse doInBackground(Void... aVoid) {
        return MGConnectionManager.connectPeriodicalSerials("SHXM04A", "2.1.6", page, sortKey, count);
    }

    @Override
    public void onPostExecute(MGConnectionManager.MGResponse response) {
        // A null response is replaced with an empty one so that its errorCode can be converted.
        if (response == null) {
            response = new MGConnectionManager.MGResponse();
        }
        int retryCode = MGConnectionManager.errorStringToCode(response.errorCode);
        if (retryCode == 0) {
            WorksInfoConnectTools.parseRankingDataJson(response.body);
        }
    }
}
