/*
 * Handles the end of a zip download and extraction on the owner's Handler thread, clearing zipTask
 * first on every path. A success either replaces the cache right away or, when
 * updateTriggerAfterReceive is false, shows the cached contents unless they are already shown.
 * Every other outcome deletes the temporary directory.
 */
package com.talbeza.android.sh_naruto.store;

import android.view.View;

import java.util.ArrayList;

class ZipReceiveFinishedRunnable implements Runnable {
    private final boolean isSuccess;
    final ZipReceiveListener listener;

    ZipReceiveFinishedRunnable(final ZipReceiveListener listener, final boolean isSuccess) {
        this.listener = listener;
        this.isSuccess = isSuccess;
    }

    @Override
    public void run() {
        listener.owner.zipTask = null;
        // Stays true on each early return (hidden, detached, no WebView, failure), so the finally
        // block deletes the temporary files.
        boolean needsProgressLock = true;
        try {
            if (listener.owner.hidden || listener.owner.detached || listener.owner.webView == null) {
                return;
            }
            if (listener.owner.reloadButtonListener != null) {
                listener.owner.getContext();
            }
            if (!isSuccess) {
                return;
            }
            needsProgressLock = false;
            // Same sequence as reloadClickListener. removeDirectoriesPending keeps
            // loadCachedContents on the fallback until ReloadAfterRemoveObserver starts the copy.
            if (listener.owner.updateTriggerAfterReceive) {
                final String newLastModified = listener.owner.pendingLastModified;
                final ArrayList<String> dirs = new ArrayList<String>();
                dirs.add(listener.owner.getCachedContentsPath());
                if (!listener.owner.removeDirectories(dirs, new ReloadAfterRemoveObserver(listener.owner, newLastModified))) {
                    listener.owner.updateCachedContents(newLastModified);
                } else {
                    listener.owner.removeDirectoriesPending = true;
                }
            } else {
                // Without the immediate update, the received files stay in the temporary
                // directory.
                final String url = listener.owner.webView.getUrl();
                if (url != null && url.equals(listener.owner.findCachedHtmlUrl())) {
                    // 現在キャッシュを読み込んでいるなら再読み込みは不要
                    return;
                }
                listener.owner.loadCachedContents();
            }
        } finally {
                if (needsProgressLock) {
                    ArrayList<String> dirs = new ArrayList<String>();
                    dirs.add(listener.owner.getTmpContentsPath());
                    listener.owner.removeDirectories(dirs, null);
                    listener.owner.setProgressVisible(View.GONE);
                } else if (!listener.owner.updateTriggerAfterReceive) {
                    // On the immediate-update path progress stays visible, and the observer in
                    // updateCachedContents hides it when the copy ends.
                    listener.owner.setProgressVisible(View.GONE);
            }
        }
    }
}
