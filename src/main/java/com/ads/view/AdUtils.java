package com.ads.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;

public class AdUtils {

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    protected static String convertScheme(String url) {
        if (url.startsWith("sugar://")) {
            return url.replace("sugar://", "http://");
        } else if (url.startsWith("sugars://")) {
            return url.replace("sugars://", "https://");
        } else if (url.startsWith("sugarstore://")) {
            return url.replace("sugarstore://", "market://");
        }
        return null;
    }

    protected static boolean isWebLink(String url) {
        return url.startsWith("http://") || url.startsWith("https://")
                || url.startsWith("sugar://")
                || url.startsWith("sugars://")
                || url.startsWith("sugarstore://");
    }

    /**
     * Scales the bitmap by its longer side. A portrait bitmap takes the background height;
     * otherwise it takes the width. 100×200 into 300×400 gives 200×400.
     */
    protected static Point scaleSize(int bgW, int bgH, int bmW, int bmH) {
        Point result = new Point();
        if (bmW < bmH) {
            float fAdjustedWidth = ((float) bmW
                    * ((float) bgH / (float) bmH));
            result.set((int) fAdjustedWidth, bgH);
        } else {
            float fAdjustedHeight = ((float) bmH
                    * ((float) bgW / (float) bmW));
            result.set(bgW, (int) fAdjustedHeight);
        }
        return result;
    }

    /**
     * Returns true only when the view is VISIBLE, its root is attached, and at least half its area
     * is on screen. A 200×100 view needs 10000 visible pixels.
     */
    public static boolean isViewVisible(View view) {
        Rect currentView = new Rect();
        if (view.getVisibility() != View.VISIBLE || (view.getRootView() != null && view.getRootView().getParent() == null)) {
            return false;
        }
        boolean visible = view.getGlobalVisibleRect(currentView);
        if (!visible) {
            return false;
        } else {
            long totalViewArea = view.getWidth() * view.getHeight();
            long visibleViewArea = currentView.width() * currentView.height();
            int sizePercentage = 50;
            long mustBeVisibleArea = totalViewArea * sizePercentage;
            if ((totalViewArea > 0) && (visibleViewArea * 100 >= mustBeVisibleArea)) {
                return true;
            }
        }
        return false;
    }

    public static void hideSystemUi(View dec) {
        // Sticky immersive mode keeps the bars hidden, and a swipe shows them only briefly.
        int mForceNavDiff = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        dec.setSystemUiVisibility(mForceNavDiff);
    }
}
