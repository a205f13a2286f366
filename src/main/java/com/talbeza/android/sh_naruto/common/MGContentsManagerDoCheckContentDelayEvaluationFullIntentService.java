/*
 * Runs on the IntentService worker thread to finish a delayed full content check for the content
 * id given in the "CID" extra. It looks up the pre-data stored for that id and the online item. A
 * missing item ends the run with nothing marked, while missing pre-data marks the item as a
 * download error. When a license is needed, it prepares the old license and contents info, then
 * calls checkContent in DELAY_EVALUATION_FULL mode and marks the item downloaded on success. Once
 * the try block is entered, the finally block always clears the id's pending state and notifies
 * the delay listener.
 */
package com.talbeza.android.sh_naruto.common;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talbeza.android.sh_naruto.PBApplication;

import java.util.ArrayList;

public class MGContentsManagerDoCheckContentDelayEvaluationFullIntentService extends IntentService
{

    public MGContentsManagerDoCheckContentDelayEvaluationFullIntentService()
    {
        super("MGContentsManagerDoCheckContentDelayEvaluationFullIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs at the lowest thread priority so the check yields to other work.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        Context context = this.getApplication();
        // Assumes the application object is a PBApplication.
        MGPurchaseContentsManager contentsManager =
                ((PBApplication)context).getContentsManager();

        String cid = intent.getStringExtra("CID");
        // Returns before the try, so a missing id skips the cleanup and the listener call.
        if (cid == null) {
            Log.e("PUBLIS", "MGContentsManagerIntentService#onHandleIntent() cid=null");
            return;
        }

        MGPurchaseContentsManager.ContentCheckDelayEvaluationPreData preData;
        // The map is read under the delayEvaluationCids lock, the same lock the cleanup below
        // holds.
        synchronized (contentsManager.delayEvaluationCids) {
            preData = contentsManager.delayEvaluationPreDataMap.get(cid);
        }
        try {
            MGOnlineContentsListItem item = null;
            item = MGPurchaseContentsManager.getOnlineItem(cid);
            if (item == null) {
                Log.e("PUBLIS", "MGPurchaseContentsManager:doContentCheckDelayEvaluationFull() item==null cid=" + cid);
                return;
            }

            if (preData == null) {
                item.applyEvent(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOAD_ERROR);
                return;
            }

            if (preData.waitBeforeCheck) {
                try {
                    // Waits 5000 ms before checking; an interrupt only prints the trace and the
                    // check continues.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace(); // UNEXPECTED
                }
            }

            MGContentsManager.MGLicense oldLicense = null;
            if (contentsManager.needsLicense(item, preData.header.contentFormat)) {
                oldLicense = contentsManager.loadLicense(
                    item.contentId,
                    MGContentsManager.LoadLicenseSortMode.SORT_FULL);
                if (oldLicense != null && oldLicense.permission != null) {
                    // a license that already carries a permission is not reused
                    oldLicense = null;

                    MGPurchaseContentsManager.removeLicense(item.contentId);
                }

                // fall back to the first stored contents info of the content
                ContentsInfo ci = contentsManager.databaseManager.getContentsInfo(cid);
                // Contents info for this id is used first; otherwise the first entry of the
                // content's list is used, and ci may still be null.
                if (ci == null) {
                    ArrayList<ContentsInfo> cis =
                        MGPurchaseContentsManager.getContentsInfoList(item.contentId);
                    if (cis != null && !cis.isEmpty()) {
                        ci = cis.get(0);
                    }
                }
                MGPurchaseContentsManager.applyContentsInfo(
                    oldLicense, ci ,contentsManager.databaseManager);
            }

            // Returning false leaves the item's state unchanged here.
            if (contentsManager.checkContent(
                item,  preData.target, preData.option, preData.header, preData.params,
                oldLicense, MGPurchaseContentsManager.DelayEvaluationMode.DELAY_EVALUATION_FULL, preData.extra)) {
                item.applyEvent(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOADED);
            }
        } finally {
            synchronized (contentsManager.delayEvaluationCids) {
                contentsManager.delayEvaluationPreDataMap.remove(cid);
                contentsManager.delayEvaluationCids.remove(cid);
            }

            if (contentsManager.delayEvaluationListener != null) {
                contentsManager.delayEvaluationListener.onFinished();
            }
        }
    }

}
