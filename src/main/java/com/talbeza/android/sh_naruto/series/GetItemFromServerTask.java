/*
 * Fetches one online content item by ID on a background thread, with a spinner shown meanwhile.
 * onPreExecute creates and shows the dialog. doInBackground asks the purchase manager for the item
 * and drops purchase-locked ones. onPostExecute dismisses the dialog and hands the item, or null,
 * to the listener.
 */
package com.talbeza.android.sh_naruto.series;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.store.StoreConfig;

public class GetItemFromServerTask extends AsyncTask {

    private Activity activity;
    private ProgressDialog progressDialog;
    private String contentId;
    private MGPurchaseContentsManager purchaseManager;
    private GetItemFromServerListener listener;

    public interface GetContentFromServerListener {
    }

    /**
     * The activity is used for the dialog, its string resource and the finishing check.
     */
    GetItemFromServerTask(Activity activity, String contentId, MGPurchaseContentsManager purchaseManager, GetItemFromServerListener listener) {
        this.activity = activity;
        this.contentId = contentId;
        this.listener = listener;
        this.purchaseManager = purchaseManager;
    }

    @Override
    protected void onPreExecute() {
        // Created on the UI thread before the background work; onPostExecute relies on it being
        // non-null.
        progressDialog = MGDialogManager.createCancelableProgressDialog(
            activity,
            activity.getString(R.string.contents_downloading_getting_content_list),
            false,
            null);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        MGOnlineContentsListItem itemFromServer = purchaseManager.getOnlineItemFromServer(contentId);
        // A missing item and a purchase-locked item both return null, so the listener cannot tell
        // the two apart.
        if (itemFromServer == null) {
            return null;
        }

        boolean isPurchaseLock = StoreConfig.isPurchaseLocked(itemFromServer);
        if (isPurchaseLock) {
            return null;
        }
        return itemFromServer;
    }

    @Override
    protected void onPostExecute(Object o) {
        MGOnlineContentsListItem itemFromServer = (MGOnlineContentsListItem) o;
        // Dismissal is skipped once the activity is finishing, but the listener is still notified.
        if (!activity.isFinishing()) {
            progressDialog.dismiss();
        }
        if (listener != null) {
            listener.onItemLoaded(itemFromServer);
        }
    }
}
