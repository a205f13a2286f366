package com.talbeza.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
    public static String datePattern = "yyyy-MM-dd HH:mm:ss";
    /**
     * Shared by all callers; SimpleDateFormatSafe locks parse and format because SimpleDateFormat
     * is not thread-safe.
     */
    private static final SimpleDateFormat isoDateFormat = new SimpleDateFormatSafe("yyyy-MM-dd'T'HH:mm:ssZ");
    
    public static SimpleDateFormat getIsoDateFormat() {
        return isoDateFormat;
    }    

    /**
     * 日付文字列を時刻(エポックミリ秒)に変換する
     */
    public static long parseTimestamp(String date) {
        // Null or unparseable input gives 0, which cannot be told apart from the epoch itself.
        if (date == null)
            return 0;
        Date d = null;
        try {
            d = isoDateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (d == null) {
            return 0;
        }
        return d.getTime();
    }
    
    /**
     * 現在日時をAsia/Tokyoのタイムゾーンで返す
     * @return Date
     */
	public static Date getTokyoTime() {
		Calendar base = Calendar.getInstance();
		base.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		return base.getTime();
	}

    private DateUtils() {}
}
