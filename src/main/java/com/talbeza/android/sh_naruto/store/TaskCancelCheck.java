/*
 * Lets the file manager's copy loop poll whether the given AsyncTask was cancelled; checkCancelled
 * reads only asyncTask, not task.
 */
package com.talbeza.android.sh_naruto.store;

import android.os.AsyncTask;

import com.talbeza.android.sh_naruto.common.MGTaskManager;

class TaskCancelCheck implements MGTaskManager.Cancellable {
    final UpdateCachedContentsTask task;
    final AsyncTask asyncTask;

    TaskCancelCheck(final UpdateCachedContentsTask owner, final AsyncTask asyncTask) {
        this.task = owner;
        this.asyncTask = asyncTask;
    }

    @Override
    public final boolean checkCancelled() {
        return asyncTask.isCancelled();
    }
}
