/*
 * Forwards each OperateRemoteZipFile callback to the owner's Handler as a Runnable, so work
 * touching StoreWebView fields runs on that thread. onStart posts ZipReceiveCancelRunnable,
 * onResponse posts ZipReceiveResponseRunnable, onDownloaded posts ZipReceiveErrorRunnable and
 * onComplete posts ZipReceiveFinishedRunnable.
 */
package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.util.OperateRemoteZipFile;

class ZipReceiveListener implements OperateRemoteZipFile.ReceiveAndExtractZipListener {

    final StoreWebView owner;

    ZipReceiveListener(final StoreWebView owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onStart() {
        owner.handler.post(new ZipReceiveCancelRunnable(this));
    }

    @Override
    public final void onResponse(final MGConnectionManager.MGResponse response) {
        owner.handler.post(new ZipReceiveResponseRunnable(this, response));
    }

    @Override
    public final void onDownloaded() {
        owner.handler.post(new ZipReceiveErrorRunnable(this));
    }

    @Override
    public final void onComplete(final boolean success) {
        owner.handler.post(new ZipReceiveFinishedRunnable(this, success));
    }

}
