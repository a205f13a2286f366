/*
 * Sends the bookshelf state to the server and fetches it back over HTTPS. pushShelfInfo builds
 * form parameters with the shelf JSON URL-encoded and sends them through connectWithRetry.
 * pullShelfInfo builds a GET query, optionally limited by the last sync date. Both return a
 * response carrying only an error code, without connecting, when the device ID is empty or URL
 * encoding fails.
 */
package com.talbeza.android.sh_naruto.sync.contents.bookshelf;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager.MGResponse;
import com.talbeza.android.sh_naruto.common.SLIM;
import com.talbeza.android.sh_naruto.util.StringUtils;

import java.io.UnsupportedEncodingException;

/**
 * 本棚情報のpush/pullを行う。
 */
public class BookShelfSyncConnect {
    /**
     * Both URLs are built once, when the class is loaded.
     */
    private static final String PUSH_PATH = SLIM.buildHttpsUrl("account_shelf_info/push");
    private static final String PULL_PATH = SLIM.buildHttpsUrl("account_shelf_info/pull");

    /**
     * 本棚情報をpushする。
     *
     * @param deviceId
     *            デバイスID.
     * @param accountId
     *            アカウントID
     * @param appVer
     *            アプリケーションバージョン
     * @param httpJson
     *            本棚情報
     * @param isFirstSync
     *            初回同期かどうか
     */
    public static MGResponse pushShelfInfo(final String deviceId,
            final String accountId, final String appVer, final String httpJson,
            final boolean isFirstSync) {

        // デバイスIDチェック
        if (deviceId.length() == 0) {
            // An empty device ID returns error code 100 without contacting the server; deviceId
            // must not be null, since length() is called on it.
            MGResponse response = new MGResponse();
            response.errorCode = "100";
            return response;
        }

        StringBuilder params;
        try {
            params = new StringBuilder();

            // パラメータ設定
            params.append("DID=");
            // Only the JSON is URL-encoded; device ID, account ID and app version are appended as
            // they are.
            params.append(deviceId);
            params.append("&AID=");
            params.append(accountId);
            params.append("&AVER=");
            // アプリ バージョン
            params.append(appVer);
            params.append("&PVER=");
            // 本棚プロトコルバージョンは 1 に固定
            params.append("1");
            // 初回時のみこのパラメータを付加
            if (isFirstSync) {
                params.append("&first_sync=");
                params.append("true");
            }
            params.append("&json=").append(StringUtils.encodeUrl(httpJson));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return createErrorResponse();
        }

        // Unlike the pull, the push passes its parameters as a separate string to connectWithRetry
        // instead of in the URL.
        return MGConnectionManager.connectWithRetry(PUSH_PATH, params.toString(), false, 0, 5000L);
    }

    /**
     * 本棚情報をpullする。
     *
     * @param deviceId
     *            デバイスID.
     * @param accountId
     *            アカウントID
     * @param appVer
     *            アプリケーションバージョン
     * @param lastSyncDate
     *            本棚情報の最終同期日時
     */
    public static MGResponse pullShelfInfo(final String deviceId,
            final String accountId, final String appVer,
            final String lastSyncDate) {

        // デバイスIDチェック
        if (deviceId.length() == 0) {
            // Same early return as the push: error code 100 for an empty device ID, and deviceId
            // must not be null.
            MGResponse response = new MGResponse();
            response.errorCode = "100";
            return response;
        }

        StringBuilder apiUrl;
        try {
            apiUrl = new StringBuilder(PULL_PATH);

            // パラメータ設定
            apiUrl.append("?DID=");
            apiUrl.append(deviceId);
            apiUrl.append("&AID=");
            apiUrl.append(accountId);
            apiUrl.append("&AVER=");
            // アプリ バージョン
            apiUrl.append(appVer);
            // Without a last sync date the LAST_SYNC parameter is left out entirely; the date is
            // URL-encoded because a formatted ISO date can contain ':'.
            if (lastSyncDate != null) {
                apiUrl.append("&LAST_SYNC=");
                apiUrl.append(StringUtils.encodeUrl(lastSyncDate));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return createErrorResponse();
        }

        // All parameters are already in the URL, so no separate parameter string is passed.
        return MGConnectionManager.connectGetWithTimeout(apiUrl.toString(), null, true, false, -1, -1);
    }

    /**
     * Returned only when URL encoding throws; its code L08 differs from the 100 used for an empty
     * device ID, so callers can tell the two cases apart.
     */
    private static MGResponse createErrorResponse() {
        MGResponse response = new MGResponse();
        response.errorCode = "L08";
        return response;
    }
}
