/*
 * Fetches one online content item off the UI thread while a spinner dialog is shown, then hands
 * the result to a GetItemFromServerListener. onPreExecute builds and shows the dialog,
 * doInBackground asks MGPurchaseContentsManager for the item by contentId, and onPostExecute
 * closes the dialog and calls the listener, in the order AsyncTask runs them. An item that
 * StoreConfig reports as purchase-locked becomes null, so the listener gets null for both a
 * missing item and a locked one.
 */
package com.talbeza.android.sh_naruto.store;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;

public class GetItemFromServerTask extends AsyncTask {

    @Override
    protected void onPostExecute(Object result)
    {
        MGOnlineContentsListItem item = (MGOnlineContentsListItem)result;
        // Dismiss is skipped while the activity is finishing, but the field is still cleared and
        // the listener is still called.
        if (!activity.isFinishing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        listener.onItemLoaded(item);
    }

    GetItemFromServerTask(
        Activity activity, String contentId, MGPurchaseContentsManager purchaseContentsManager, GetItemFromServerListener listener) {
        this.activity  = activity;
        this.contentId = contentId;
        this.listener  = listener;
        purchaseManager = purchaseContentsManager;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = MGDialogManager.createCancelableProgressDialog(
            activity, activity.getString(R.string.contents_downloading_getting_content_list), false, null);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        MGOnlineContentsListItem item;

        // コンテンツを取得
        item = purchaseManager.getOnlineItemFromServer(contentId);
        // A locked item is turned into null here, before onPostExecute receives it.
        if (item != null && StoreConfig.isPurchaseLocked(item)) {
            item = null;
        }
        return item;
    }

    private Activity                     activity;
    private String                       contentId;
    private GetItemFromServerListener    listener;
    private MGPurchaseContentsManager    purchaseManager;
    private ProgressDialog               progressDialog;
}
