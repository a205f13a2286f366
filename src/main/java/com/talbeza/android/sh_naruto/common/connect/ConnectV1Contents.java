/*
 * Builds a v1 contents query URL and fetches it into a file under cacheKey with connectGetToFile.
 * The URL carries the account id, allowed formats, screen size, an optional tag group with tags,
 * content ids and a sequel id, plus three fixed flags. Values are appended as given, without URL
 * encoding. requestContentsDefault makes the same request with no sequel id.
 */
package com.talbeza.android.sh_naruto.common.connect;

import android.content.Context;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;
import com.talbeza.android.util.ScreenUtils;

import java.util.List;

public class ConnectV1Contents {
    public static MGConnectionManager.MGResponse requestContentsDefault(Context context, String userName, String aid, String url, String[] formatNames, SLIM_CONFIG.TagGroupType tag_group, String[] tags, List<String> mCids, MGFileManager fileManager, String cacheKey) {
        return requestContents(context, userName, aid, null, url, formatNames, tag_group, tags, mCids, fileManager, cacheKey);
    }

    public static MGConnectionManager.MGResponse requestContents(Context context, String userName, String aid, String sequelId, String url, String[] formatNames, SLIM_CONFIG.TagGroupType tag_group, String[] tags, List<String> mCids, MGFileManager fileManager, String cacheKey) {
        int w = ScreenUtils.getScreenWidth(context);
        int h = ScreenUtils.getScreenHeight(context);
        if (userName != null) {
            String str = SLIM_CONFIG.unsetValue;
        }
        StringBuilder builder = new StringBuilder(url);
        // Picks "&" when the base URL already has a query string, so AID is added as a further
        // parameter and not as a second "?".
        if (url.contains("?")) {
            builder.append("&");
        } else {
            builder.append("?");
        }
        builder.append("AID=");
        builder.append(aid);
        if (formatNames != null) {
            builder.append("&FORMATS=");
            // Skips "ibunko" and ends each kept name with a comma. For example,
            // {"epub","ibunko","pdf"} gives "FORMATS=epub,pdf,".
            for (String formatName : formatNames) {
                if (formatName.compareTo("ibunko") != 0) {
                    builder.append(formatName);
                    builder.append(',');
                }
            }
        }
        // Width and height come from ScreenUtils for the given context and are sent on every
        // request.
        builder.append("&W=");
        builder.append(w);
        builder.append("&H=");
        builder.append(h);
        // Tags are sent only with a tag group. A null or empty tags array leaves out the tags
        // parameter.
        if (tag_group != null) {
            builder.append("&");
            builder.append("tag_group=");
            builder.append(tag_group.toKey());
            if (!(tags == null || tags.length == 0)) {
                builder.append("&tags=");
                for (String tag : tags) {
                    builder.append(tag);
                    builder.append(',');
                }
            }
        }
        // A non-null empty list still adds "&CID=" with no ids after it. Each id is followed by a
        // comma.
        if (mCids != null) {
            builder.append("&CID=");
            for (String cid : mCids) {
                builder.append(cid);
                builder.append(',');
            }
        }
        if (sequelId != null) {
            builder.append("&sequel_id=");
            builder.append(sequelId);
            // The sequel id gets a trailing comma, as the list parameters above do.
            builder.append(',');
        }
        // These three flags are added to every request, whatever the other arguments are.
        builder.append("&include_hidden=1");
        builder.append("&include_meta=1");
        builder.append("&ignore_deliver_flag=1");
        return MGConnectionManager.connectGetToFile(builder.toString(), cacheKey, null, true, true, fileManager);
    }
}
