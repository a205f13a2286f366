/*
 * Notifies the manager that the contents list was received, passing 3 as the code when the result
 * is RESULT_OK_NOUPDATE and the stored code otherwise.
 */
package com.talbeza.android.sh_naruto.common;

class SyncResultRunnable implements Runnable {
    final UserDataCallback callback;
    final MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result result;
    final int code;

    SyncResultRunnable(final UserDataCallback callback, final MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result result, final int code) {
        this.callback = callback;
        this.result = result;
        this.code = code;
    }

    @Override
    public void run() {
        // Example: UserDataCallback passes its raw response code n, so a successful fetch with
        // nothing changed arrives here with code 0 and result RESULT_OK_NOUPDATE, and is reported
        // as 3.
        if (this.result == MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE) {
            this.callback.sync.manager.notifyContentsListReceived(false, false, true, true, 3);
        } else {
            this.callback.sync.manager.notifyContentsListReceived(false, false, true, true, this.code);
        }
    }
}
