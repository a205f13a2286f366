/*
 * Wraps a check-order listener for look-inside orders. Each result is forwarded unchanged first;
 * then the task manager is asked to release the LOOK_INSIDE_ORDER handler, which quits that thread
 * when nothing with what value 0 is queued.
 */
package com.talbeza.android.sh_naruto.common;

import java.util.Date;

/**
 * 結果を通知した後にLOOK_INSIDE_ORDERのハンドラを解放するリスナー
 */
class LookInsideOrderReleaseListener implements MGTaskManager.CheckOrderConnectionListener {
    final MGTaskManager taskManager;
    final MGTaskManager.CheckOrderConnectionListener listener;

    LookInsideOrderReleaseListener(MGTaskManager taskManager, MGTaskManager.CheckOrderConnectionListener listener) {
        this.taskManager = taskManager;
        this.listener = listener;
    }

    @Override
    public final void onOrderChecked(int errorCode, byte[] body, Date purchasedDate, String contentId, MGDownloadManager.DlReqInfo reqInfo) {
        listener.onOrderChecked(errorCode, body, purchasedDate, contentId, reqInfo);
        taskManager.releaseHandler(MGTaskManager.TaskType.LOOK_INSIDE_ORDER);
    }
}
