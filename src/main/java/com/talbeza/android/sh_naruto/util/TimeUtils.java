/*
 * Date helpers for the "yyyy-MM-dd" pattern: getCurrentDateJst formats today in Asia/Tokyo, and
 * parseDateToMillis turns such a string back into epoch milliseconds. A new formatter is built on
 * each call, so no formatter is shared.
 */
package com.talbeza.android.sh_naruto.util;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeUtils {

    private static String dateFormatPattern = "yyyy-MM-dd";

    /**
     * 日本時間の現在日を返す。
     * @return dateFormatPatternの形式の日付文字列
     */
    public static String getCurrentDateJst() {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormatPattern);
        TimeZone timeZoneJst = TimeZone.getTimeZone("Asia/Tokyo");
        sdf.setTimeZone(timeZoneJst);
        // The calendar's instant is the current time; the formatter's JST zone alone decides which
        // date is printed.
        GregorianCalendar calendar = new GregorianCalendar(timeZoneJst);
        return sdf.format(calendar.getTime());
    }

    /**
     * dateFormatPatternの形式の文字列をミリ秒のlongに変換する
     * 空文字列の場合、または変換に失敗した場合は0を返す
     * @param formattedDate dateFormatPatternの形式の日付文字列
     * @return ミリ秒
     */
    public static long parseDateToMillis(String formattedDate) {
        // Null and "" both give 0, the same value as a parse failure.
        if (TextUtils.isEmpty(formattedDate)) {
            return 0;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormatPattern);
        long date = 0;
        try {
            // No zone is set here, so the date is read as midnight in the device's default zone,
            // not JST.
            date = sdf.parse(formattedDate).getTime();
        } catch(ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

}
