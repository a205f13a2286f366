/*
 * Posted by the listener's onStart. If the owner was hidden or detached by the time it runs, it
 * drops zipTask, deletes the temporary contents directory and hides progress; otherwise it only
 * calls getContext when a reload listener is set.
 */
package com.talbeza.android.sh_naruto.store;

import android.view.View;

import java.util.ArrayList;

class ZipReceiveCancelRunnable implements Runnable {

    final ZipReceiveListener listener;

    ZipReceiveCancelRunnable(final ZipReceiveListener listener) {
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
            return;
        }
        if(listener.owner.reloadButtonListener != null) {
            listener.owner.getContext();
        }
    }

}
