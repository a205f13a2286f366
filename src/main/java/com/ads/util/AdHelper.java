/*
 * Static helpers for the ad views: dp-to-pixel conversion and screen size from the display
 * metrics, a null-or-empty string test, a process-wide cache of bitmaps decoded from base64, two
 * network-state checks and a close that swallows errors. The bitmap cache is the only shared
 * state. decodeBitmap and release both lock on the class, so a release cannot run in the middle of
 * a decode.
 */
package com.ads.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.Closeable;
import java.util.HashMap;

/**
 * Static helpers of the ad views: sizes, strings, embedded icons and the network state.
 */
public class AdHelper {

    /** Icons decoded from base64, kept until release */
    private static final HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

    public static float dpToPx(Context context, int dp) {
        // Scales by the display density, so 32 dp at density 2.0 gives 64.0. Callers cast the
        // result to int, which truncates any fraction.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** [0] width, [1] height in pixels */
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[] {metrics.widthPixels, metrics.heightPixels};
    }

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    /** Decodes a base64 PNG. */
    public static synchronized Bitmap decodeBitmap(String base64) {
        // The cache key is the whole base64 string. A failed decode stores null, which get cannot
        // tell apart from a missing entry, so that input is decoded again on every call.
        Bitmap bitmap = bitmaps.get(base64);
        if (bitmap == null) {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            bitmaps.put(base64, bitmap);
        }
        return bitmap;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isAvailable();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // Unlike isNetworkAvailable, this needs an established connection and not only an
        // available network.
        return info != null && info.isConnected();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // nothing to do
            }
        }
    }

    /** Drops the decoded icons. */
    public static synchronized void release() {
        bitmaps.clear();
    }
}
