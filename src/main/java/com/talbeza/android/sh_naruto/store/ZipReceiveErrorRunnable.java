/*
 * Posted by the listener's onDownloaded. If the owner is hidden or detached, it clears zipTask,
 * deletes the temporary directory and hides progress; otherwise it calls getContext when a reload
 * listener exists.
 */
package com.talbeza.android.sh_naruto.store;

import android.view.View;

import java.util.ArrayList;

class ZipReceiveErrorRunnable implements Runnable {

    final ZipReceiveListener listener;

    ZipReceiveErrorRunnable(final ZipReceiveListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.owner.hidden || listener.owner.detached) {
            listener.owner.zipTask = null;
            ArrayList<String> dirs = new ArrayList<String>();
            dirs.add(listener.owner.getTmpContentsPath());
            listener.owner.removeDirectories(dirs, null);
            listener.owner.setProgressVisible(View.GONE);
        } else if(listener.owner.reloadButtonListener != null) {
            listener.owner.getContext();
        }
    }

}
