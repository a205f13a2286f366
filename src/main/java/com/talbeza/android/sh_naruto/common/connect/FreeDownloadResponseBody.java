/*
 * Parses the free download JSON response into three read-only lists that are never null:
 * Base64-decoded licenses and two lists of content ID strings. parse is the only way to build one.
 * A null body, a body that is not a JSON object, or a missing key all give empty lists rather than
 * nulls.
 */
package com.talbeza.android.sh_naruto.common.connect;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An immutable representation of FreeDownload's JSON response.
 */
public final class FreeDownloadResponseBody {
    public static FreeDownloadResponseBody parse(final byte[] bytes) {
        if (bytes == null) {
            return new FreeDownloadResponseBody(null, null, null);
        }
        List<byte[]> licenses;
        List<String> notFoundContentIds;
        List<String> unavailableContentIds;

        try {
            // new String(bytes) decodes with the platform default charset; any JSONException from
            // here on makes all three lists empty, even ones already read.
            final JSONObject object = new JSONObject(new String(bytes));
            // optJSONArray returns null for a missing or non-array key, and the constructor turns
            // that null into an empty list.
            licenses = toByteArrayList(object.optJSONArray("licenses"));
            notFoundContentIds = toStringList(object.optJSONArray("license_not_found_content_ids"));
            unavailableContentIds = toStringList(object.optJSONArray("unavailable_content_ids"));
        } catch (JSONException ex) {
            licenses = null;
            notFoundContentIds = null;
            unavailableContentIds = null;
        }

        return new FreeDownloadResponseBody(licenses, notFoundContentIds, unavailableContentIds);
    }

    private static List<byte[]> toByteArrayList(final JSONArray array) {
        List<String> stringList = toStringList(array);
        if (stringList == null) {
            return null;
        }

        List<byte[]> bytesList = new ArrayList<byte[]>(stringList.size());
        for (String s : stringList) {
            // Each element is decoded with Base64.DEFAULT, so licenses holds one decoded byte
            // array per element of the JSON array.
            bytesList.add(Base64.decode(s, Base64.DEFAULT));
        }
        return bytesList;
    }

    private static List<String> toStringList(final JSONArray array) {
        if (array == null) {
            return null;
        }

        List<String> list = new ArrayList<String>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // optString turns non-string elements into text, so the number 5 becomes "5".
            String s = array.optString(i);
            if (s != null) {
                list.add(s);
            }
        }
        return list;
    }

    /**
     * Contains of decoded contents of "licenses" entry in the JSON.
     */
    public final List<byte[]> licenses;

    /**
     * Contains of contents of "license_not_found_content_ids" entry in the JSON.
     */
    public final List<String> notFoundContentIds;

    /**
     * Contains of contents of "unavailable_content_ids" entry in the JSON.
     */
    public final List<String> unavailableContentIds;

    private FreeDownloadResponseBody(final List<byte[]> licenses,
                                     final List<String> notFoundContentIds,
                                     final List<String> unavailableContentIds) {

        this.licenses = unmodifiableOrEmpty(licenses);
        this.notFoundContentIds = unmodifiableOrEmpty(notFoundContentIds);
        this.unavailableContentIds = unmodifiableOrEmpty(unavailableContentIds);
    }

    /**
     * Wraps instead of copying, so a list passed in must not be changed later; parse passes only
     * lists it built itself.
     */
    private static <T> List<T> unmodifiableOrEmpty(final List<T> list) {
        if (list == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(list);
    }
}
