package com.talbeza.android.sh_naruto.bookshelf;

import android.widget.Toast;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.sync.contents.SyncTargetContents;

/**
 * Runs on the UI thread and reports the sync result in a long toast (duration 1 is
 * Toast.LENGTH_LONG).
 */
class ShelfActivity$22$1$1$1$1 implements Runnable {
    final ShelfActivity$22$1$1$1 syncListener;
    final SyncTargetContents.SyncListener.Result val$ret;
    final MGConnectionManager.MGResponse val$tr;

    ShelfActivity$22$1$1$1$1(ShelfActivity$22$1$1$1 this$3, SyncTargetContents.SyncListener.Result result,
            MGConnectionManager.MGResponse mGResponse) {
        this.syncListener = this$3;
        this.val$ret = result;
        this.val$tr = mGResponse;
    }

    @Override
    public void run() {
        // No toast is shown if the activity is already finishing.
        if (!this.syncListener.task.listener.action.activity.isFinishing()) {
            StringBuilder log = new StringBuilder();
            log.append("総合テストが完了しました");
            log.append(" ret=");
            log.append(this.val$ret);
            // The error code and HTTP status are appended only for network failures. For other
            // results the response may not carry them.
            if (this.val$ret == SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_NETWORK) {
                log.append(" code=");
                log.append(this.val$tr.errorCode);
                log.append(" httpResCode=");
                log.append(this.val$tr.statusCode);
            }
            Toast.makeText(this.syncListener.task.listener.action.activity, log.toString(), 1).show();
        }
    }
}
