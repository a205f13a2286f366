/*
 * Fetches a page of authors on a new background thread and reports the result to a listener from
 * that thread. A null response is reported as -4. A nonzero mapped error code is reported as that
 * code. Otherwise the body is parsed into item objects, and the parsed list and count are passed
 * to onSuccess. Parsing goes through the static tools field, so initTools must run before the
 * first request. If the listener is null, each outcome is dropped after logging.
 */
package com.talbeza.android.sh_naruto.common.connect;

import android.util.Log;

import com.talbeza.android.sh_naruto.common.AuthorsConnectTools;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.util.GeneralWebApiParamCreater;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class AuthorsConnect {
    private static AuthorsConnect instance = null;
    private static AuthorsConnectTools tools = null;

    private AuthorsConnect() {
    }

    /**
     * Must run before getAuthorsList, which reads tools through the static field.
     */
    public static void initTools() {
        tools = new AuthorsConnectTools();
    }

    /**
     * Lazily creates a single shared instance on first use; later calls return the same object.
     */
    public static AuthorsConnect getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new AuthorsConnect();
        return instance;
    }

    public final void getAuthorsList(final String account, final String authName, final LinkedHashMap<String, String> map, final int page, final int size, final String sortKey, final GetAuthorsListener authorsListener) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // The filter map is turned into a parameter string by createParams before the
                // request.
                MGConnectionManager.MGResponse mgResponse = MGConnectionManager.connectAuthorsList(account, authName, GeneralWebApiParamCreater.createParams(map), page, size, sortKey);
                if (mgResponse == null) {
                    Log.e("PUBLIS", "AuthorsConnect::getAuthorsList() failed to get author error");
                    if (authorsListener != null) {
                        // -4 marks "no response at all", separate from the server error codes
                        // reported below.
                        authorsListener.onFailure(-4);
                        return;
                    }
                    return;
                }
                // A mapped code of 0 means success; any other value is passed straight to
                // onFailure.
                int jsonpError = MGConnectionManager.errorStringToCode(mgResponse.errorCode);
                if (jsonpError != 0) {
                    Log.w("PUBLIS", "AuthorsConnect::getAuthorsList() failed to get author code=" + String.valueOf(jsonpError));
                    if (authorsListener != null) {
                        authorsListener.onFailure(jsonpError);
                        return;
                    }
                    return;
                }
                ArrayList<AuthorsConnectTools.AuthorsGetItemInfo> itemList = new ArrayList<>();
                // parseAuthorsJson fills itemList and returns the count given to onSuccess.
                int count = AuthorsConnect.tools.parseAuthorsJson(mgResponse.body, itemList);
                if (authorsListener != null) {
                    authorsListener.onSuccess(itemList, count);
                    return;
                }
            }
        });
        // Priority 1 is Thread.MIN_PRIORITY, so the fetch yields to UI and other work.
        thread.setPriority(1);
        thread.start();
    }

    /**
     * Both callbacks run on the worker thread started by getAuthorsList, not on the caller's
     * thread.
     */
    public interface GetAuthorsListener {
        void onFailure(int i);

        void onSuccess(List<AuthorsConnectTools.AuthorsGetItemInfo> list, int i);
    }
}
