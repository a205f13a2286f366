package com.talbeza.android.util;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Lets go of the images that image views hold, so their bitmaps can be collected when a screen
 * or a list goes away.
 */
public final class ImageViewUtil {

    private ImageViewUtil() {
    }

    /** Unbinds every image view in the tree under view (or view itself). */
    public static void releaseImageViews(View view) {
        if (view == null) {
            return;
        }
        if (view instanceof ImageView) {
            unbindImageView((ImageView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                releaseImageViews(group.getChildAt(i));
            }
        }
    }

    /** Detaches the drawable from the image view and clears the view's own image. */
    public static void unbindImageView(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            drawable.setCallback(null);
        }
        imageView.setImageDrawable(null);
    }
}
