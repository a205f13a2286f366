/*
 * Searches serials on the server and returns the parsed items through a listener. The four public
 * methods differ only in the single filter they hand to requestSerials: a list of serial ids, no
 * filter, a suffix or a tag. Each request runs on a low-priority thread that calls
 * connectSerialsSearch with a page size of 50. On success the body is parsed by the static
 * SerialsConnectTools, so init must have run before any request succeeds. Failures go to onError:
 * -4 when there is no response, otherwise the code converted from the error string.
 */
package com.talbeza.android.sh_naruto.common.connect;

import android.content.Context;
import android.util.Log;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.SerialsConnectTools;
import com.talbeza.android.sh_naruto.util.GeneralWebApiParamCreater;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SerialsConnect {

    /**
     * Set only by init and shared by every caller; it is read on the request thread when a
     * successful body is parsed.
     */
    static SerialsConnectTools tools;

    //Singleton
    private static SerialsConnect instance;

    private SerialsConnect() {}

    /**
     * Replaces tools on every call. It does not create the singleton, and getInstance does not
     * call it, so the two must be called separately.
     */
    public static void init(Context context, MGPurchaseContentsManager purchaseContentsManager,
                            MGDatabaseManager databaseManager, MGFileManager fileManager,
                            MGTaskManager taskManager) {
        tools = new SerialsConnectTools(
                context,
                purchaseContentsManager,
                databaseManager,
                fileManager,
                taskManager
        );
    }

    /**
     * Creates the single instance lazily. The instance holds no data of its own; all parsing state
     * lives in tools.
     */
    public static SerialsConnect getInstance() {
        if (instance != null) {
            return instance;
        } else {
            instance = new SerialsConnect();
            return instance;
        }
    }

    /**
     * Both callbacks run on the request thread, not on the thread that called getSerialsList.
     */
    public interface GetSerialsListener {
        void onSuccess(List<SerialsConnectTools.SerialsGetItemInfo> list, int totalEntries);
        void onError(int errorCode);
    }

    public final void getSerialsList(final String path, final LinkedHashMap<String, String> queryStringValues,
                                     final List<String> serialIdList, final int page,
                                     final GetSerialsListener listener) {
        requestSerials(path, queryStringValues, null, serialIdList, page, null, listener);
    }

    public final void getSerialsListPage(final String path, final LinkedHashMap<String, String> queryStringValues,
                                         final int page, final GetSerialsListener listener) {
        requestSerials(path, queryStringValues, null, null, page, null, listener);
    }

    public final void getSerialsListBySuffix(final String path,
                                             final LinkedHashMap<String, String> queryStringValues,
                                             final String suffix, final int page,
                                             final GetSerialsListener listener) {
        requestSerials(path, queryStringValues, suffix, null, page, null, listener);
    }

    public final void getSerialsListByTag(final String path, final LinkedHashMap<String, String> queryStringValues,
                                          final String tag, final int page,
                                          final GetSerialsListener listener) {
        requestSerials(path, queryStringValues, null, null, page, tag, listener);
    }

    /**
     * Each public wrapper passes at most one of suffix, serialIds and tagName as non-null;
     * getSerialsListPage passes none of them.
     */
    private void requestSerials(final String path, final LinkedHashMap<String, String> queryValues,
                                  final String suffix, final List<String> serialIds,
                                  final int page, final String tagName,
                                  final GetSerialsListener listener) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // The query map is turned into request parameters by GeneralWebApiParamCreater,
                // and 50 is the fixed number of items per page.
                MGConnectionManager.MGResponse response = MGConnectionManager.connectSerialsSearch(
                        path,
                        GeneralWebApiParamCreater.createParams(queryValues),
                        suffix, tagName, serialIds, page, 50
                );

                // A missing response is reported as -4, which keeps it separate from the server
                // codes that come from errorStringToCode.
                if (response == null) {
                    Log.e("PUBLIS", "SerialsConnect::getSerialsList() failed to get serial error");
                    if (listener != null) {
                        listener.onError(-4);
                    }
                    return;
                }

                int code = MGConnectionManager.errorStringToCode(response.errorCode);
                if (code != 0) {
                    Log.w("PUBLIS", "SerialsConnect::getSerialsList() failed to get serial code=" + code);
                    if (listener != null) {
                        listener.onError(code);
                    }
                } else {
                    ArrayList<SerialsConnectTools.SerialsGetItemInfo> gottenItems = new ArrayList<SerialsConnectTools.SerialsGetItemInfo>();
                    // parseSerialsJson fills gottenItems and returns the count that is passed on
                    // as totalEntries.
                    int entries = tools.parseSerialsJson(response.body, gottenItems);
                    if (listener != null) {
                        listener.onSuccess(gottenItems, entries);
                    }
                }
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }
}
