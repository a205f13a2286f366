/*
 * Builds and sends one GET request for a single content's free download and returns the response
 * as a Callable result. fetch looks the content up in MGContentsManager and picks one of two base
 * paths. buildCompressedJson packs width, height and the content's ID, format name and parsed
 * version into JSON, then gzips and Base64-encodes it for a query parameter. All fields are final
 * and set in the constructor, so an instance always asks for the same content.
 */
package com.talbeza.android.sh_naruto.common.connect;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Callable that handles fetching of free download API.
 */
public final class FreeDownload implements Callable {
    /** Application ID. */
    private final String appId;

    /** Application version. */
    private final String appVersion;

    /** Device ID. */
    private final String deviceId;

    /** Content ID. */
    private final String contentId;

    /** Content format. */
    private final int contentFormat;

    /** Content version. */
    private final String contentVersion;

    /** Requested width. */
    private final int width;

    /** Requested height. */
    private final int height;

    public FreeDownload(final String appId, final String appVersion, final String deviceId, final String contentId,
                        final int contentFormat, final String contentVersion, final int width, final int height) {
        this.appId = appId;
        this.appVersion = appVersion;
        this.deviceId = deviceId;
        this.contentId = contentId;
        this.contentFormat = contentFormat;
        this.contentVersion = contentVersion;
        this.width = width;
        this.height = height;
    }

    @Override
    public final Object call() throws Exception {
        // Returns the MGResponse from fetch as an Object, because the class implements the raw
        // Callable type.
        return fetch();
    }

    public final MGConnectionManager.MGResponse fetch() {
        MGOnlineContentsListItem contentsListItem = MGContentsManager.getOnlineItem(contentId);
        // An unknown content ID returns a newly built MGResponse without sending any request.
        if (contentsListItem == null) {
            return new MGConnectionManager.MGResponse();
        }

        // Only a content that is both free and bundled uses freeDownloadCdnPath; a free but not
        // bundled item, for example, goes to freeDownloadPath with the device ID.
        boolean useCdn = contentsListItem.isFree() && contentsListItem.bundled;
        final String url = useCdn ? buildLightUri().toString() : buildUri().toString();
        return MGConnectionManager.connectGetWithTimeout(url, null, true, true, -1, -1);
    }

    private Uri buildUri() {
        // This full form sends AID, AVER, DID and COMPRESSED_JSON, while the light form below
        // sends only AID and COMPRESSED_JSON.
        final Uri.Builder builder = Uri.parse(MGConnectionManager.freeDownloadPath).buildUpon();
        String compressedJson = buildCompressedJson();
        builder.appendQueryParameter("AID", appId);
        builder.appendQueryParameter("AVER", appVersion);
        builder.appendQueryParameter("DID", deviceId);
        builder.appendQueryParameter("COMPRESSED_JSON", compressedJson);
        return builder.build();
    }

    private Uri buildLightUri() {
        Uri.Builder builder = Uri.parse(MGConnectionManager.freeDownloadCdnPath).buildUpon();
        final String compressedJson = buildCompressedJson();
        builder.appendQueryParameter("AID", appId);
        builder.appendQueryParameter("COMPRESSED_JSON", compressedJson);
        return builder.build();
    }

    private String buildCompressedJson() {
        String json = buildContentJson();
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        byte[] compressedBytes = gzip(json.getBytes());
        // URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP keeps line breaks out of
        // the query value.
        return Base64.encodeToString(compressedBytes, Base64.NO_WRAP | Base64.URL_SAFE);
    }

    /**
     * For width 1080 and height 1920 this yields an object with width 1080, height 1920 and a
     * contents array holding exactly one object with content_id, content_format and
     * content_version.
     */
    private String buildContentJson() {
        final JSONObject object = new JSONObject();
        try {
            object.put("width", width);
            object.put("height", height);

            final JSONObject contentObject = new JSONObject();
            contentObject.put("content_id", contentId);
            contentObject.put("content_format", MGContentsManager.getContentFormatName(contentFormat));
            contentObject.put("content_version", MGContentsManager.parseVersionNumber(contentVersion));

            final JSONArray contentsArray = new JSONArray();
            contentsArray.put(contentObject);

            object.put("contents", contentsArray);
        } catch (JSONException x) {
            // After a JSONException the object built so far is still returned, possibly missing
            // later keys.
            Log.w("FreeDownload", "unexpected exception", x);
        }
        return object.toString();
    }

    private static byte[] gzip(final byte[] bytes) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            GZIPOutputStream zos = new GZIPOutputStream(baos);
            try {
                zos.write(bytes);
            }finally {
                // close writes the gzip trailer, so it must run before toByteArray or the
                // compressed data would be cut short.
                zos.close();
            }
        } catch (IOException x) {
            // After an IOException the bytes written so far are returned instead of an exception.
            Log.w("FreeDownload", "unexpected exception", x);
        }

        return baos.toByteArray();
    }
}
