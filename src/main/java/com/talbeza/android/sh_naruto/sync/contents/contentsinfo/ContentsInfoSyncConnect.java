/*
 * Builds and sends the two HTTP requests for content info. Push sends device, account and app
 * version plus URL-encoded JSON as a parameter string through connectWithRetry; pull puts the same
 * identifiers and an encoded last-sync date in the query string of a GET. Both return a locally
 * made response instead of connecting when deviceId is empty (error "100") or URL encoding throws
 * (error "L08").
 */
package com.talbeza.android.sh_naruto.sync.contents.contentsinfo;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.SLIM;
import com.talbeza.android.sh_naruto.util.StringUtils;

import java.io.UnsupportedEncodingException;

class ContentsInfoSyncConnect {

    /**
     * Both endpoint URLs are built once, when the class is initialized.
     */
    private static final String pushPath = SLIM.buildHttpsUrl("account_bookmark_info/push");
    private static final String pullPath = SLIM.buildHttpsUrl("account_bookmark_info/pull");

    static MGConnectionManager.MGResponse pushContentsInfo(String deviceId, String accountId,
            String appVersion, String data, boolean isFirstSync) {
        // The "100" response leaves statusCode at its default.
        if (deviceId.length() == 0) {
            MGConnectionManager.MGResponse failedResponse = new MGConnectionManager.MGResponse();
            failedResponse.errorCode = "100";
            return failedResponse;
        }

        String encodedData;

        StringBuilder params;

        try {
            params = new StringBuilder("DID=");
            params.append(deviceId);
            params.append("&AID=");
            params.append(accountId);
            params.append("&AVER=");
            params.append(appVersion);
            params.append("&PVER=");
            params.append("1");
            // first_sync is added only when true, as in
            // DID=d&AID=a&AVER=v&PVER=1&first_sync=true&json=..., and omitted otherwise.
            if (isFirstSync) {
                params.append("&first_sync=");
                params.append("true");
            }
            params.append("&json=");
            // Only the JSON is URL-encoded; deviceId, accountId and appVersion are appended as
            // given.
            encodedData = StringUtils.encodeUrl(data);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return errorResponse();
        }
        params.append(encodedData);

        return MGConnectionManager.connectWithRetry(
                pushPath,
                params.toString(),
                false,
                0,
                5000L);
    }

    static MGConnectionManager.MGResponse pullContentsInfo(String deviceId, String accountId,
            String appVersion, String lastSyncDate) {
        if (deviceId.length() == 0) {
            MGConnectionManager.MGResponse failedResponse = new MGConnectionManager.MGResponse();
            failedResponse.errorCode = "100";
            return failedResponse;
        }

        String URLpath;
        StringBuilder pathBuilder;
        try {
            pathBuilder = new StringBuilder(pullPath);
            pathBuilder.append("?DID=");
            pathBuilder.append(deviceId);
            pathBuilder.append("&AID=");
            pathBuilder.append(accountId);
            pathBuilder.append("&AVER=");
            pathBuilder.append(appVersion);

            // LAST_SYNC is omitted for a null date; connectPull fills in the epoch, so on that
            // path it is always sent.
            if (lastSyncDate != null) {
                pathBuilder.append("&LAST_SYNC=");
                pathBuilder.append(StringUtils.encodeUrl(lastSyncDate));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return errorResponse();
        }

        URLpath = pathBuilder.toString();
        return MGConnectionManager.connectGetWithTimeout(
                URLpath, null, true, false, -1, -1);
    }

    /**
     * Fallback for encoding failures; unlike the null-response substitutes in ContentsInfoSync, it
     * leaves statusCode unset.
     */
    private static MGConnectionManager.MGResponse errorResponse() {
        MGConnectionManager.MGResponse failedResponse = new MGConnectionManager.MGResponse();
        failedResponse.errorCode = "L08";
        return failedResponse;
    }
}
