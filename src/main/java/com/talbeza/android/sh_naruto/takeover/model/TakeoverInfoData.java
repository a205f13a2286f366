/*
 * Holds one takeover entry and turns it into a versioned comma-separated line and back. The date
 * is kept as text in the ISO format from DateUtils, and getEventDate parses that text again on
 * every call. toString writes version 1 and parseTakeoverInfo reads it, returning null for any
 * line it cannot use. The activity uses isSameAs to drop the user's own entry.
 */
package com.talbeza.android.sh_naruto.takeover.model;

import android.util.Log;

import com.talbeza.android.util.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 引き継ぎコード及び、コードの登録機種等を含む情報
 */
public final class TakeoverInfoData {
    public final String takeoverCode;
    public final String modelName;
    private final String ownerId;
    private final String eventDateText;
    /**
     * One formatter instance is shared by every object and both static and instance methods.
     */
    private static final SimpleDateFormat dateFormat = DateUtils.getIsoDateFormat();

    public TakeoverInfoData(String ownerId, String modelName, String takeoverCode, Date eventDate) {
        this.ownerId = ownerId;
        this.modelName = modelName;
        this.takeoverCode = takeoverCode;
        // With a null date the text stays null, and toString then writes the word null, which
        // parseTakeoverInfo cannot parse as a date.
        if (eventDate == null) {
            this.eventDateText = null;
        } else {
            this.eventDateText = dateFormat.format(eventDate);
        }
    }

    public final Date getEventDate() {
        Date d;
        // Returns null when no date was given or the stored text fails to parse.
        if (this.eventDateText == null) {
            return null;
        }
        try {
            d = dateFormat.parse(this.eventDateText);
        } catch (ParseException e) {
            e.printStackTrace();
            d = null;
        }
        return d;
    }

    public final boolean isSameAs(TakeoverInfoData other) {
        if (other == null) {
            return false;
        }
        // ownerId, modelName が一致したら、同じ登録情報とみなす。
        return this.modelName.equals(other.modelName) && this.ownerId.equals(other.ownerId);
    }


    /**
     * TakeoverInfoDataのデータをStringにする
     * csv形式にして先頭にバージョンを設定
     * version,ownerId,modelName,takeoverCode,eventDateText
     */
    @Override
    public final String toString() {
        return "1," + ownerId + "," + modelName + "," + takeoverCode + "," + eventDateText;
    }

    public static TakeoverInfoData parseTakeoverInfo(String infoString) {
        if (infoString == null) {
            return null;
        }
        // A line with no commas yields one element, which is then read as the version.
        String[] params = infoString.split(",");
        if (params == null || params.length <= 0) {
            return null;
        }

        String versionText = params[0];
        int version;
        try {
            // A non-numeric version rejects the whole line.
            version = Integer.parseInt(versionText);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        switch (version) {
            case 1:
                // Needs at least five fields and ignores any extra ones. For example,
                // "1,owner,model,code" has four fields and returns null.
                if (params.length < 5) {
                    return null;
                }
                String ownerId = params[1];
                String modelName = params[2];
                String takeoverCode = params[3];
                String event = params[4];
                Date eventDate;
                try {
                    // The date must be in the same ISO format that toString wrote.
                    eventDate = dateFormat.parse(event);
                } catch (ParseException e) {
                    e.printStackTrace();
                    return null;
                }
                return new TakeoverInfoData(ownerId, modelName, takeoverCode, eventDate);
            default:
                // Any other version, such as a line starting with 2, is logged and rejected.
                Log.e("PUBLIS", "TakeoverInfoData:parseTakeOverInfoData non supported version :" + version);
                return null;
        }

    }
}
