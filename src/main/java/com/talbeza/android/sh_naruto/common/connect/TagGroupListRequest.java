/*
 * Runnable that fetches the tag group list and delivers the parsed tags. The caller decides which
 * thread it runs on. run calls connectTagGroupTags with page 1 and limit 200, then reports -4 for
 * a null response, the converted code for a server error, or the parsed list on success.
 */
package com.talbeza.android.sh_naruto.common.connect;

import android.util.Log;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;

import java.util.ArrayList;

public class TagGroupListRequest implements Runnable {
    final String baseUrl;
    final String deviceId;
    final String appId;
    final String appVersion;
    final int page;
    final int limit;

    final TagGroupListConnect.GetTagGroupListener listener;
    final TagGroupListConnect connect;

    public TagGroupListRequest(final TagGroupListConnect connect, final String baseUrl,
                               final String deviceId, final String appId,
                               final String appVersion,
                               final TagGroupListConnect.GetTagGroupListener listener) {
        this.connect = connect;
        this.baseUrl = baseUrl;
        this.deviceId = deviceId;
        this.appId = appId;
        this.appVersion = appVersion;
        this.page = 1; //固定値
        // Only page 1 is requested and the limit is fixed at 200, so tags past the first 200 are
        // never fetched by this request.
        this.limit = 200;
        this.listener = listener;
    }

    @Override
    public void run() {
        MGConnectionManager.MGResponse response = MGConnectionManager.connectTagGroupTags(
                this.baseUrl,
                this.deviceId,
                this.appId,
                this.appVersion,
                this.page,
                this.limit
        );
        if (response == null) {
            Log.e("PUBLIS", "TagGroupListConnect::getTagGroupList() failed to get taggroup error");
            if (listener != null) {
                listener.onError(-4);
            }
            return;
        }

        // A non-zero converted code is passed to onError as it is; the response body is not parsed
        // in that case.
        int code = MGConnectionManager.errorStringToCode(response.errorCode);
        if (code != 0) {
            Log.w("PUBLIS", "TagGroupListConnect::getTagGroupList() failed to get taggroup code=" + code);
            if (listener != null) {
                listener.onError(code);
            }
        } else {
            ArrayList<TagGroupListConnect.TagGetItemInfo> gottenItems = new ArrayList<TagGroupListConnect.TagGetItemInfo>();
            // The page count returned by the parser is ignored. A failed parse still calls
            // onSuccess with whatever tags were added before the failure, which may be none.
            this.connect.parseTagGroupJson(response.body, gottenItems);
            if (listener != null) {
                listener.onSuccess(gottenItems);
            }
        }

    }
}
