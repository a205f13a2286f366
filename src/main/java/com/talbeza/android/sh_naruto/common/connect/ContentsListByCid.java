/*
 * Fetches the v1 contents list for a set of content ids on a background thread and reports a
 * status code and cache key to a listener. Codes -24, -17, 0 and 3 are reported as they are, with
 * the response's cache key. Code -5 triggers re-authentication and then a full new fetch with the
 * same arguments. Any other code is reported as -1 with "L08". retryCount is shared by every fetch
 * on this instance. It is reset when an outcome is reported, except when retries run out.
 */
package com.talbeza.android.sh_naruto.common.connect;

import android.content.Context;

import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;

import java.util.List;

public class ContentsListByCid {
    private final Context context;
    private final MGAccountManager accountManager;
    private final MGFileManager fileManager;
    /**
     * Checked and incremented together inside a synchronized block; volatile makes the plain
     * resets visible across the worker threads.
     */
    private volatile int retryCount = 0;

    public ContentsListByCid(Context context, MGAccountManager accountManager, MGFileManager fileManager) {
        this.context = context;
        this.accountManager = accountManager;
        this.fileManager = fileManager;
    }

    public final void fetchContentsList(final List<String> cids, final MGTaskManager.GetContentsListJsonListener getContentsListJsonListener, final String cacheKey) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                MGConnectionManager.MGResponse response = ConnectV1Contents.requestContentsDefault(context, null, "YOUR_APP_ID", MGConnectionManager.contentsV1BasePath, SLIM_CONFIG.epubFormats, null, null, cids, fileManager, cacheKey);
                // A missing response is given error string "L08" and then goes through the same
                // code mapping as a real one.
                if (response == null) {
                    response = new MGConnectionManager.MGResponse();
                    response.errorCode = "L08";
                }
                int statusCode = MGConnectionManager.errorStringToCode(response.errorCode);
                switch (statusCode) {
                    case -24:
                    case -17:
                    case 0:
                    case 3:
                        break;
                    case -5:
                        boolean exhausted;
                        synchronized (ContentsListByCid.this) {
                            // Counting from 0, four re-auth retries run (count 0→1→2→3→4), and a
                            // fifth -5 finds 4 > 3 and reports -5 with "L06".
                            exhausted = retryCount > 3;
                            if (!exhausted) {
                                retryCount++;
                            }
                        }
                        if (exhausted) {
                            if (getContentsListJsonListener != null) {
                                getContentsListJsonListener.onContentsListJsonAcquired(-5, null, "L06");
                                return;
                            }
                            return;
                        }
                        // re-authenticate and retry the request
                        accountManager.enqueueAuth(accountManager.getAccount(), accountManager.getPassword(), new MGAccountManager.AccountManagerAuthListener() {
                            public final boolean onAuthError(int errorCode, String errorMessage) {
                                // Always returns false and takes no action on the error itself.
                                return false;
                            }

                            public final void onAuthResult(boolean result, int code, String msg) {
                                if (result) {
                                    // A successful re-auth restarts the whole fetch on a new
                                    // thread; retryCount keeps its value, so the limit spans the
                                    // chain.
                                    fetchContentsList(cids, getContentsListJsonListener, cacheKey);
                                } else {
                                    // A failed re-auth reports the auth code and message and
                                    // clears the retry budget for the next fetch.
                                    retryCount = 0;
                                    if (getContentsListJsonListener != null) {
                                        getContentsListJsonListener.onContentsListJsonAcquired(code, null, msg);
                                    }
                                }
                            }
                        });
                        return;
                    default:
                        retryCount = 0;
                        if (getContentsListJsonListener != null) {
                            getContentsListJsonListener.onContentsListJsonAcquired(-1, null, "L08");
                            return;
                        }
                        return;
                }
                // Reached only for the four accepted codes; the mapped status, cache key and raw
                // error string are all passed on.
                retryCount = 0;
                if (getContentsListJsonListener != null) {
                    getContentsListJsonListener.onContentsListJsonAcquired(statusCode, response.cacheKey, response.errorCode);
                }
            }
        });
        thread.setPriority(1);
        thread.start();
    }
}
