/*
 * Loads cover images in a background loop, one item at a time, until the task is cancelled or the
 * manager reports it should stop. onPreExecute announces TASK_BEGIN. The worker downloads covers
 * that qualify, records a stamp on success and notifies any renderer observers. onPostExecute and
 * onCancelled both end in finishCoverTask under the manager's coverLock. That clears and releases
 * the task, but only the normal finish calls the loader callback, and only the cancelled path
 * announces TASK_END.
 */
package com.talbeza.android.sh_naruto.common;

import android.os.AsyncTask;

import com.talbeza.android.sh_naruto.util.CoverUtils;

import java.util.Map;

class MGPurchaseContentsManager$8 extends AsyncTask {
    final  MGPurchaseContentsManager manager;

    MGPurchaseContentsManager$8(MGPurchaseContentsManager manager) {
        super();
        this.manager = manager;
    }

    private Void loadCoversInBackground() {
        // Priority 1 is Thread.MIN_PRIORITY, so cover loading yields to foreground work.
        Thread.currentThread().setPriority(1);
        Map timeStamps = CoverUtils.loadTimeStamps(this.manager.databaseManager);
        // The loop has no other exit: it ends only through cancellation or shouldStop, and
        // onCoverTaskFinished runs after it.
        while(true) {
            if((this.isCancelled()) || (this.manager.shouldStop())) {
                break;
            }

            MGOnlineContentsListItem content = this.manager.nextCoverItem();
            // A download happens only if the item is not already registered and has a cover URL,
            // and either needs no refresh or its stored timestamp marks it stale.
            if(((!MGPurchaseContentsManager.needsCoverRefresh(content.contentId)) || (CoverUtils.isStale(content.contentId, timeStamps))) && ((!content.isRegistered()) && (content.getCoverUrl() != null))) {
                // The registered flag is held during the download so the same item is not fetched
                // twice, and it is cleared afterwards whether or not the download succeeded.
                content.setRegistered(true);
                MGConnectionManager.MGResponse result = MGConnectionManager.downloadTempFile(content.getCoverUrl(), content.contentId, this.manager.fileManager);
                if((result != null) && (MGConnectionManager.errorStringToCode(result.errorCode) == 0)) {
                    CoverUtils.updateStampA(content.contentId, 0L, this.manager.databaseManager);
                }

                content.setRegistered(false);
                // bitmapLock guards coverRenderer, so the null check and the notify see the same
                // renderer.
                synchronized(content.bitmapLock) {
                    if((content.coverRenderer != null) && (content.coverRenderer.countObservers() > 0)) {
                        content.coverRenderer.notifyCoverLoaded(content.contentId);
                    }
                }
            }

            // Progress is reported for every item pulled, including skipped ones, and each step
            // then sleeps 100 ms.
            MGPurchaseContentsManager.updateCoverProgress(this.manager, content);
            try {
                Thread.sleep(100);
            }
            catch(InterruptedException e) {
                e.printStackTrace();
            }
        }

        MGPurchaseContentsManager.onCoverTaskFinished(this.manager);
        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return this.loadCoversInBackground();
    }

    @Override
    protected void onPreExecute() {
        MGPurchaseContentsManager.notifyCoverTaskState(this.manager, ObserverNotificationInfo.GetImageTaskInfo.GetImageTaskNotificationType.TASK_BEGIN);
    }

    @Override
    protected void onPostExecute(Object result) {
        this.finishCoverTask(false);
    }

    @Override
    protected void onCancelled() {
        this.finishCoverTask(true);
    }

    private void finishCoverTask(boolean isCancelled) {
        Object lock = this.manager.coverLock;
        synchronized(lock) {
            // The callback fires only on a normal finish and only if one is set.
            if((!isCancelled) && (this.manager.coverLoader.getCallback() != null)) {
                this.manager.coverLoader.getCallback().onFinished();
            }

            MGPurchaseContentsManager.clearCoverTask(this.manager);
            MGPurchaseContentsManager.releaseCoverResources(this.manager);
            if(isCancelled) {
                MGPurchaseContentsManager.notifyCoverTaskState(this.manager, ObserverNotificationInfo.GetImageTaskInfo.GetImageTaskNotificationType.TASK_END);
            }
        }
    }
}
