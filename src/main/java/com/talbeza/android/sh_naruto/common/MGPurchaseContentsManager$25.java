/*
 * Runs one sub-contents check for a single online item on a background thread. doInBackground
 * builds a CheckLatestSubContentsResult, and onPostExecute then calls onSubContentsCheckFinished
 * without passing that result on. The context, item and manager fields are read in doInBackground,
 * so they must be set before execute.
 */
package com.talbeza.android.sh_naruto.common;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Arrays;
import java.util.List;

class MGPurchaseContentsManager$25 extends AsyncTask {
    Context context;
    MGOnlineContentsListItem item;
    MGPurchaseContentsManager manager;

    @Override
    protected void onPostExecute(Object result) {
        MGPurchaseContentsManager.onSubContentsCheckFinished(manager);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        Thread.currentThread().setPriority(1);

        MGConnectionManager.MGResponse result = MGConnectionManager.connectMyUserContentsCheck(this.context, item.contentId, "SHXM04A", "2.1.6", manager.getUserId(), item.volumeNumber, item.getCver());
        // With no response at all, the result is code -7 with no id list.
        if(result == null) {
            return new MGPurchaseContentsManager.CheckLatestSubContentsResult(-7, null);
        }

        // Status 200 gives code 0 and a one-element list holding the item's own content id.
        if(result.statusCode == 200) {
            return new MGPurchaseContentsManager.CheckLatestSubContentsResult(0, Arrays.asList(new String[] {item.contentId}));
        }

        int errorCode = MGConnectionManager.errorStringToCode(result.errorCode);
        List subIds = null;
        // Only error code 5 keeps its code and gets ids parsed from the response body; every other
        // code becomes -7 with a null list.
        if(errorCode != 5) {
            errorCode = -7;
        }
        else {
            subIds = MGPurchaseContentsManager.parseSubContentsIds(result.body);
        }

        return new MGPurchaseContentsManager.CheckLatestSubContentsResult(errorCode, subIds);
    }
}
