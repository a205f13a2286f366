/*
 * Deletes a list of downloaded contents one at a time on a background thread while a horizontal
 * progress dialog counts finished items. onPreExecute shows the dialog and hides each listed
 * online item. doInBackground asks the purchase manager to delete each id in turn and publishes
 * progress for each finished one. onPostExecute passes the result to finishDeletion, which unhides
 * the items, dismisses the dialog and drops its references; that method is protected, so
 * subclasses can extend the cleanup.
 */
package com.talbeza.android.sh_naruto.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 指定されたコンテンツをプログレスダイアログを表示しながら順に削除するタスク。
 */
public class ContentsDeleteTaskBase extends AsyncTask<Void, Void, Boolean> {

    /**
     * Copied and wrapped at construction, so later changes to the caller's list do not affect the
     * task.
     */
    private final List<String> itemIds;
    private ProgressDialog progressDialog;
    /**
     * Counts finished deletions; it changes only in onProgressUpdate, which AsyncTask runs on the
     * UI thread.
     */
    private int progress = 0;
    private Context context;
    private String message;
    private MGPurchaseContentsManager purchaseManager;

    public ContentsDeleteTaskBase(Context context, MGPurchaseContentsManager purchaseManager, List<String> itemIds, String message) {
        this.itemIds = Collections.unmodifiableList(new ArrayList<String>(itemIds));
        this.context = context;
        this.message = message;
        this.purchaseManager = purchaseManager;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = MGDialogManager.createProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        // Max is the item count, so the bar fills only when every id has been deleted.
        progressDialog.setMax(itemIds.size());
        progressDialog.setProgress(0);
        progressDialog.show();

        // 削除対象のコンテンツにフラグを立てる
        for (String contents_id : itemIds) {
            MGOnlineContentsListItem contents = MGContentsManager.getOnlineItem(contents_id);
            if (contents != null) {
                // Items stay hidden for the whole task; finishDeletion clears the flag whether or
                // not deletion succeeded.
                contents.setHidden(true);
            }
        }
    }

    /**
     * バックグラウンドでコンテンツを削除する。
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        for (int i = 0; i < itemIds.size(); i++) {
            String contentId = itemIds.get(i);
            // A fresh latch for each attempt; the listener's onDeleted counts it down.
            final CountDownLatch latch = new CountDownLatch(1);
            MGPurchaseContentsManager.DeleteDownloadContentsListener listener = new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
                @Override
                public final void onDeleted() {
                    latch.countDown();
                }
            };
            // true なら完了として進め、そうでなければリスナの通知を待って同じ項目を再処理する
            if (purchaseManager.deleteDownloadContents(contentId, listener)) {
                // Only this path advances the progress bar.
                publishProgress();
                continue;
            }
            boolean result = false;
            try {
                // Waits at most 150 seconds; a timeout or an interruption leaves result false and
                // ends the whole task with FALSE, leaving the later ids undeleted.
                result = latch.await(150, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!result) {
                return Boolean.FALSE;
            }
            // Cancels the loop increment so the same id is tried again after onDeleted; for
            // example, a false return for item 2 followed by onDeleted retries item 2, and only a
            // true return moves on to item 3.
            i--;
        }
        return Boolean.TRUE;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        progress++;
        progressDialog.setProgress(progress);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        finishDeletion(success);
    }

    /**
     * 削除完了後の後始末を行う。
     * @param isSuccess すべての削除が完了した場合true
     */
    protected void finishDeletion(Boolean isSuccess) {

        for (String contentId : itemIds) {
            MGOnlineContentsListItem contents = MGContentsManager.getOnlineItem(contentId);
            if (contents != null) {
                contents.setHidden(false);
            }
        }

        progressDialog.dismiss();
        // Dropped so the finished task keeps no reference to the Context or the manager.
        context = null;
        purchaseManager = null;
        message = null;

    }
}
