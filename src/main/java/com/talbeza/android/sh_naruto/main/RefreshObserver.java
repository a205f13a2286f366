/*
 * Listens for sync and contents notifications and folds them into one delayed refresh task on
 * MainActivity's handler. Each relevant notification pushes the task one second later, so a burst
 * of notifications leads to a single run. When it runs, the task cancels background events. If
 * MainActivity's wait condition holds, it unregisters this observer and deletes obsolete content
 * for the list. If not, it schedules itself again, so it keeps checking once a second until the
 * condition holds.
 */
package com.talbeza.android.sh_naruto.main;

import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;
import com.talbeza.android.sh_naruto.sync.SyncNotifyData;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/* package */ class RefreshObserver implements Observer {

    final MainActivity mainActivity;
    final ArrayList list;
    private final Runnable refreshTask;

    /* package */ RefreshObserver(MainActivity mainActivity, ArrayList list) {
        this.mainActivity = mainActivity;
        this.list = list;
        this.refreshTask = new Runnable() {
            @Override
            public void run() {
                mainActivity.cancelBackgroundEvent();
                if (mainActivity.checkWaitCondition()) {
                    mainActivity.deleteObserverWait(RefreshObserver.this);
                    mainActivity.deleteObsoleteContentAsync(list);
                } else {
                    // 条件を満たすまで再度遅延実行する
                    scheduleRefresh();
                }
            }
        };
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only two cases are ignored: a contents-list notification that did not succeed, and a
        // downloading notification that is not DOWNLOADED. Everything else triggers a check,
        // including null data and other data types.
        boolean shouldCheck = false;
        if (data instanceof SyncNotifyData) {
            // 同期処理完了時には再度処理判定する
            shouldCheck = true;
        } else if (data instanceof ObserverNotificationInfo){
            ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo)data;
            if (notificationInfo.observerType == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                if (notificationInfo.contentsListReceivedInfo.succeeded) {
                    shouldCheck = true;
                }
            } else if(notificationInfo.observerType == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) { // ダウンロード完了時
                if(notificationInfo.downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED){
                    shouldCheck = true;
                }
            } else {
                shouldCheck = true;
            }
        }
        else {
            shouldCheck = true;
        }

        if (shouldCheck) {
            scheduleRefresh();
        }
    }

    /* package */ void scheduleRefresh() {
        // Removing the pending task first keeps at most one queued. For example, notifications at
        // 0 ms and 400 ms lead to a single run at 1400 ms.
        mainActivity.mHandler.removeCallbacks(refreshTask);

        final int POST_DELAY_TIME = 1000;
        mainActivity.mHandler.postDelayed(refreshTask, POST_DELAY_TIME);
    }
}
