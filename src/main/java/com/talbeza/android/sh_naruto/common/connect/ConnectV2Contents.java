/*
 * Builds v2 contents query URLs and sends them with connectGetWithTimeout, passing -1, -1 for its
 * two timeout-related arguments. Each request starts from buildUrl, which adds the account id and
 * order, and then appends its own parameters as plain text with no URL encoding.
 * requestFilteredLightContents and requestLightContentsByDelivery check that at least one filter
 * is given. If none is, they log and return an empty MGResponse rather than null, and send
 * nothing. The caller can tell this case apart only by inspecting that response's fields.
 */
package com.talbeza.android.sh_naruto.common.connect;

import android.util.Log;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;

public class ConnectV2Contents {
    /**
     * Appends "?" or "&" depending on whether a query already exists, then aid and order. A null
     * order is appended as the text "null". Example: ("/v2/a", "A1", "new") gives
     * "/v2/a?aid=A1&order=new".
     */
    private static StringBuilder buildUrl(String assetsName, String accountId, String order) {
        StringBuilder builder = new StringBuilder(assetsName);
        if (assetsName.contains("?")) {
            builder.append("&");
        } else {
            builder.append("?");
        }
        builder.append("aid=");
        builder.append(accountId);
        builder.append("&");
        builder.append("order=");
        builder.append(order);
        return builder;
    }

    /**
     * Adds paging to the base query, so page 2 with 20 per page ends in "&page=2&per_page=20".
     */
    public static MGConnectionManager.MGResponse requestContentsPage(String accountId, String assetsName, String order, int page, int perPage) {
        StringBuilder builder = buildUrl(assetsName, accountId, order);
        builder.append("&");
        builder.append("page=");
        builder.append(page);
        builder.append("&");
        builder.append("per_page=");
        builder.append(perPage);
        return MGConnectionManager.connectGetWithTimeout(builder.toString(), null, true, true, -1, -1);
    }

    /**
     * Same as the paged request plus serial_name, and always ends with the fixed "type=sub".
     */
    public static MGConnectionManager.MGResponse requestSerialContents(String accountId, String assetsName, String order, int page, int perPage, String serialName) {
        StringBuilder builder = buildUrl(assetsName, accountId, order);
        builder.append("&");
        builder.append("serial_name=");
        builder.append(serialName);
        builder.append("&");
        builder.append("page=");
        builder.append(page);
        builder.append("&");
        builder.append("per_page=");
        builder.append(perPage);
        builder.append("&");
        builder.append("type=sub");
        return MGConnectionManager.connectGetWithTimeout(builder.toString(), null, true, true, -1, -1);
    }

    public static MGConnectionManager.MGResponse requestFilteredLightContents(String accountId, String url, String tags, String authors, String serialName, String order, String excludedTags, Integer withinDaysFromStart, Integer withinDaysBeforeStop) {
        StringBuilder builder = buildUrl(url, accountId, order);
        boolean eqSerials = false;
        if (url == null) {
            Log.e("PUBLIS", "ConnectV2Contents : isSerialContentsRequestUrl() url is null");
        } else {
            // A URL under the serials path counts as a serial request; a null URL is treated as
            // not a serial request.
            eqSerials = url.startsWith(MGConnectionManager.serialsPath);
        }
        // Serial requests drop any authors filter and need no other filter. Other URLs need tags,
        // authors or a serial name, unless the URL contains "/issues".
        if (eqSerials) {
            authors = null;
        } else if (tags == null && authors == null && serialName == null && !url.contains("/issues")) {
            Log.e("PUBLIS", "ConnectV2Contents : connectGetV2LightContentsList() tags, authors and series name is null");
            return new MGConnectionManager.MGResponse();
        }
        if (tags != null) {
            builder.append("&");
            builder.append("tags=");
            builder.append(tags);
        }
        if (authors != null) {
            builder.append("&");
            builder.append("authors=");
            builder.append(authors);
        }
        if (serialName != null) {
            builder.append("&");
            builder.append("serial_name=");
            builder.append(serialName);
        }
        if (excludedTags != null) {
            builder.append("&");
            builder.append("excluded_tags=");
            builder.append(excludedTags);
        }
        // A null Integer leaves the parameter out, while 0 is sent as "0", so callers pass null to
        // mean "no limit".
        if (withinDaysFromStart != null) {
            builder.append("&");
            builder.append("within_days_from_start_date=");
            builder.append(withinDaysFromStart);
        }
        if (withinDaysBeforeStop != null) {
            builder.append("&");
            builder.append("within_days_before_stop_date=");
            builder.append(withinDaysBeforeStop);
        }
        return MGConnectionManager.connectGetWithTimeout(builder.toString(), null, true, true, -1, -1);
    }

    public static MGConnectionManager.MGResponse requestLightContentsByDelivery(String accountId, String url, String tags, String individualSequentialDeliveryId, String order) {
        StringBuilder builder = buildUrl(url, accountId, order);
        // At least one of tags or the delivery id is required; both may be sent together.
        if (tags == null && individualSequentialDeliveryId == null) {
            Log.e("PUBLIS", "ConnectV2Contents : connectGetV2LightContentsList() tags and individual sequential delivery id is null");
            return new MGConnectionManager.MGResponse();
        }
        if (tags != null) {
            builder.append("&");
            builder.append("tags=");
            builder.append(tags);
        }
        if (individualSequentialDeliveryId != null) {
            builder.append("&");
            builder.append("individual_sequential_delivery_id=");
            builder.append(individualSequentialDeliveryId);
        }
        return MGConnectionManager.connectGetWithTimeout(builder.toString(), null, true, true, -1, -1);
    }
}
