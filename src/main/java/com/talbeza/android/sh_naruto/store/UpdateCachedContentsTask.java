/*
 * Copies the temporary contents into the cache directory in the background at lowest thread
 * priority, polling for cancellation through TaskCancelCheck. Completion or cancellation posts
 * NotifyUpdateFinished to the owner's Handler, so the owner's observers get a Boolean on that
 * thread.
 */
package com.talbeza.android.sh_naruto.store;

import android.os.AsyncTask;

class UpdateCachedContentsTask extends AsyncTask<Void, Void, Boolean> {

    final StoreWebView owner;
    private final String srcPath;
    private final String destPath;

    UpdateCachedContentsTask(final StoreWebView owner, final String srcPath, final String destPath) {
        this.owner = owner;
        this.srcPath = srcPath;
        this.destPath = destPath;
    }

    private void notifyFinished(final boolean isSuccess) {
        owner.handler.post(new NotifyUpdateFinished(this, isSuccess));
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY); //優先度を最も低くする
        return owner.fileManager.copyFilesFromDirToDir(srcPath, destPath, new TaskCancelCheck(this, this));
    }

    @Override
    public void onPostExecute(final Boolean isSuccess) {
        // A null result from the copy counts as failure.
        notifyFinished(isSuccess == null ? false : isSuccess);
    }

    @Override
    protected void onCancelled() {
        notifyFinished(false);
    }
}
