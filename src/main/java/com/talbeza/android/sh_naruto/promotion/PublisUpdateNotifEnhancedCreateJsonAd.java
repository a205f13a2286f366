/*
 * Builds a one-line update-notification ad from a JSON response. Only the STANDARD type is
 * accepted. createAd needs url, line1, line2 and application, and logs and returns null for any
 * exception, including a missing "type". Each result is also kept in notifAd, replacing the
 * previous one. UpdateNotifInfoAd compares notifications by their text and application name, not
 * by URL or cache key.
 */
package com.talbeza.android.sh_naruto.promotion;

import android.content.Context;
import android.util.Log;

import com.talbeza.netad.Ad;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONObject;

public class PublisUpdateNotifEnhancedCreateJsonAd implements Ad.EnhancedCreateJsonAd, Serializable {

    /**
     * Holds the latest createAd result; each call overwrites it, with null on any failure or
     * unsupported type.
     */
    UpdateNotifInfoAd notifAd;
    final String logTag = "PublisUpdateNotifEnchancedCreateJsonAd:";

    @Override
    public final Ad createAd(Context context, String cacheKey, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            Ad.AdType adtype = Ad.AdType.NONE;
            String type = null;
            if (jsonObject.has("type")) {
                type = jsonObject.getString("type");
            }
            // 得られなければこのクラスが扱えるレスポンスでないとして終了。
            if (type == null) {
                // Throwing sends a missing "type" through the same catch block, so it is logged
                // and yields null like every other failure.
                throw new Exception(logTag + "Not found Json Object of \"type\"");
            }

            // STANDARD (line1だけの一行表示) 以外は未実装。nullを返す
            if (Ad.AdType.fromName(type) == Ad.AdType.STANDARD) {
                String url = jsonObject.getString("url");
                if (jsonObject.has("image_url")) {
                    jsonObject.getString("image_url");
                }

                String line1 = jsonObject.getString("line1");
                String line2 = jsonObject.getString("line2");
                String applicationName = jsonObject.getString("application");

                notifAd = new UpdateNotifInfoAd(context, cacheKey, url, applicationName, line1, line2);
            } else {
                Log.w("PUBLIS", logTag + "Only STANDARD ad type is supported currently.");
                notifAd = null;
            }

        } catch (Exception e) {
            // The log line is the tag, the exception class, a colon and the message, with an empty
            // string when the message is null.
            Log.e("PUBLIS",
                logTag
                    + e.getClass().toString()
                    + ":"
                    + (e.getMessage() != null ? e.getMessage() : ""));
            notifAd = null;
        }

        return notifAd;
    }

    /**
     * As a non-static inner class, each ad keeps a reference to the enclosing creator, which is
     * itself Serializable. Serializing an ad therefore writes that creator too.
     */
    public class UpdateNotifInfoAd extends Ad implements Serializable {
        public UpdateNotifInfoAd(Context context,
            String cacheKey,
            String url,
            String applicationName,
            String line1,
            String line2) {
            this.context = context;
            this.cacheKey = cacheKey;
            this.line1 = line1;
            this.line2 = line2;
            this.url = url;
            this.applicationName = applicationName;
            this.adType = Ad.AdType.STANDARD; //即ち一行型通知のみ出す
        }

        /**
         * Two notifications with the same line1 give the same value, whatever their line2 or URL.
         */
        final String computeHash() {
            return this.line1;
        }

        /**
         * Copies the fields through the main constructor, so adType is always STANDARD on the
         * copy.
         */
        public UpdateNotifInfoAd(UpdateNotifInfoAd original) {
            this(original.context,
                original.getCacheKey(),
                original.getUrl(),
                original.applicationName,
                original.line1,
                original.line2);
        }

        /**
         * Equal when line1, line2 and applicationName match; url and cacheKey are ignored. This
         * instance's three fields must be non-null or equals throws; in createAd they come from
         * getString.
         */
        public final boolean isSameNotif(UpdateNotifInfoAd another) {
            if (another == null) {
                return false;
            }

            return this.line1.equals(another.line1) &&
                this.line2.equals(another.line2) &&
                this.applicationName.equals(another.applicationName);
        }

        /**
         * Only default serialization is used, so every non-transient field of this class is
         * written as is.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
        }
    }

}
