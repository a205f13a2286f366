// Stand-in for the com.adsdk ad library's AdHelper (not served): the three helpers DeviceInfo calls.
package com.adsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

public class AdHelper {
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static String decodeBase64(String encoded) {
        return new String(Base64.decode(encoded, Base64.NO_WRAP));
    }

    public static boolean isNotEmpty(String value) {
        return value != null && value.length() > 0;
    }
}
