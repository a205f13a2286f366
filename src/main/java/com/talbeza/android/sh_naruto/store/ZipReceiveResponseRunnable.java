/*
 * Acts on the HTTP response of a zip download on the owner's Handler thread. Status 200 keeps the
 * temporary files and records the response's Last-Modified. Status 304 shows the existing cache;
 * if the cache has no HTML, it drops the stored Last-Modified and loads fallbackUrl, or pageUrl
 * when there is no fallback. Every other outcome clears zipTask and deletes the temporary
 * directory.
 */
package com.talbeza.android.sh_naruto.store;

import android.util.Log;
import android.view.View;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;

import java.util.ArrayList;

class ZipReceiveResponseRunnable implements Runnable {

    final ZipReceiveListener listener;
    private final MGConnectionManager.MGResponse response;

    ZipReceiveResponseRunnable(final ZipReceiveListener listener, final MGConnectionManager.MGResponse response) {
        this.listener = listener;
        this.response = response;
    }

    @Override
    public void run() {
        // Cleared only for status 200. Any other return, the hidden or detached exit included,
        // runs the cleanup in finally.
        boolean actionDone = true;
        try {
            if (listener.owner.hidden || listener.owner.detached || listener.owner.webView == null) {
                return;
            }
            // Processing goes on only when isRetryableCode is false for the code that
            // errorStringToCode gives for response.errorCode; otherwise the code is logged and
            // cleanup runs.
            final boolean isRetryableError = !MGConnectionManager.isRetryableCode(MGConnectionManager.errorStringToCode(response.errorCode));
            if (listener.owner.reloadButtonListener != null) {
                listener.owner.getContext();
            }
            if (!isRetryableError) {
                Log.e("PUBLIS", "StoreWebView:onZipContentsReceiveFinished skipped, code =" + response.errorCode);
                return;
            }
            switch (response.statusCode) {
            case 200:
                // 受信成功時は展開完了まで一時ディレクトリを残す
                actionDone = false;
                // Kept until the pages are in the cache, then saved as the cache's Last-Modified.
                listener.owner.pendingLastModified = response.lastModified;
                return;
            case 304:
                // Rescans the cache directory rather than trusting the memoized URL.
                final String loadUrl = listener.owner.resetCachedHtmlUrl();
                if (loadUrl == null) {
                    Log.e("PUBLIS", "StoreWebView:onZipContentsReceiveFinished can not find received html contents.");
                    // No HTML in the cache means the stored value matches nothing, so it is
                    // cleared in memory and in preferences.
                    listener.owner.pendingLastModified = null;
                    listener.owner.lastModified = null;
                    listener.owner.databaseManager.putStringPreference(listener.owner.getLastModifiedKey(), listener.owner.lastModified);
                    if(listener.owner.fallbackUrl != null) {
                        listener.owner.loadUrl(listener.owner.fallbackUrl);
                    } else {
                        listener.owner.loadUrl(listener.owner.pageUrl);
                    }
                    return;
                }
                final String currentUrl = listener.owner.webView.getUrl();
                if (currentUrl != null && currentUrl.equals(loadUrl)) {
                    // 現在キャッシュを読み込んでいるなら再読み込みは不要
                    return;
                }
                listener.owner.loadUrl(loadUrl);
                return;
            // Any other status, such as 404 or 500, is only logged, and finally then deletes the
            // temporary files.
            default:
                Log.e("PUBLIS", "StoreWebView:onZipContentsReceiveFinished response failed, http response =" + response.statusCode);
                return;
            }
        } finally {
            if (actionDone) {
                // With zipTask null again, a later loadUrl in zip mode may start a new download.
                listener.owner.zipTask = null;
                ArrayList<String> dirs = new ArrayList<String>();
                dirs.add(listener.owner.getTmpContentsPath());
                listener.owner.removeDirectories(dirs, null);
                listener.owner.setProgressVisible(View.GONE);
            }
        }
    }

}
