/*
 * An ImageView showing a bitmap, a cross on a dark circle, drawn once in the constructor. Its size
 * and its FrameLayout corner come from settings.closeConfig.corner. width and height include the
 * margin around the icon and are kept as fields.
 */
package com.ads.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ads.util.AdHelper;

/**
 * The skip/close button of a video ad, in the corner of closeConfig. In the bottom-left corner it
 * sits above the privacy button (privacyWidth x privacyHeight).
 */
class CloseButton2 extends ImageView {

    /** Dimensions */
    int width;
    int height;

    Bitmap bitmap;

    /** Ad configuration */
    AdSettings settings;

    public CloseButton2(Context context, AdSettings settings, int privacyWidth, int privacyHeight) {
        super(context);
        this.settings = settings;
        setBackgroundColor(Color.argb(0, 0, 0, 0));
        int size = (int) AdHelper.dpToPx(context, 30);
        int margin = (int) AdHelper.dpToPx(context, 5);
        // The view is the icon plus a margin on each side. At density 2.0 the icon is 60 px and
        // the view is 80 px square.
        width = size + 2 * margin;
        height = size + 2 * margin;

        // a white cross on a dark circle
        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.argb(160, 0, 0, 0));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(size / 10f);
        float inset = size * 0.3f;
        canvas.drawLine(inset, inset, size - inset, size - inset, paint);
        canvas.drawLine(size - inset, inset, inset, size - inset, paint);
        setImageBitmap(bitmap);
        // CENTER draws the bitmap unscaled in the middle, so the margin stays as empty space
        // around it.
        setScaleType(ScaleType.CENTER);

        FrameLayout.LayoutParams params;
        switch (settings.closeConfig.corner) {
            case LEFT_BOTTOM:
                params = new FrameLayout.LayoutParams(width, height, Gravity.BOTTOM | Gravity.LEFT);
                // A bottom margin of privacyHeight lifts the button above the privacy button in
                // that corner.
                params.setMargins(0, 0, 0, privacyHeight);
                break;
            case LEFT_TOP:
                params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.LEFT);
                break;
            case RIGHT_BOTTOM:
                params = new FrameLayout.LayoutParams(width, height, Gravity.BOTTOM | Gravity.RIGHT);
                break;
            // Any other corner value puts the button in the top-right corner.
            default:
                params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.RIGHT);
                break;
        }
        setLayoutParams(params);
    }
}
