// Stand-in for the com.adsdk ad library's PrefsUtil (not served): plain SharedPreferences access.
package com.adsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil {
    public static SharedPreferences getPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String name, String key) {
        return getPreferences(context, name).getBoolean(key, false);
    }

    public static void putString(Context context, String name, String key, String value) {
        getPreferences(context, name).edit().putString(key, value).apply();
    }

    public static void putBoolean(Context context, String name, String key, boolean value) {
        getPreferences(context, name).edit().putBoolean(key, value).apply();
    }

    public static void putLong(Context context, String name, String key, long value) {
        getPreferences(context, name).edit().putLong(key, value).apply();
    }
}
