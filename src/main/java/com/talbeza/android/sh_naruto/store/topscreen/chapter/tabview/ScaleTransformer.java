/*
 * Scales, shifts and lowers each item view according to its distance from centre as the layout
 * manager reports it. The fields are overwritten on each call and hold only the latest item's
 * values.
 */
package com.talbeza.android.sh_naruto.store.topscreen.chapter.tabview;

import android.view.View;

/**
 * {@link CircleLayoutManager.ItemTransformer} that scales item views and lifts them along an arc.
 */
public class ScaleTransformer implements CircleLayoutManager.ItemTransformer {
    public final float minScale = 0.9f;
    float offsetX = 0;
    float translationY = 0f;
    private float radius = 0;

    @Override
    public final void transformItem( final CircleLayoutManager layoutManager, final View item, final float itemPositionToCenterDiff) {
        final int w = item.getWidth();
        final int h = item.getHeight();
        radius = (layoutManager.getWidth()*2);

        offsetX = (item.getX() - (layoutManager.getWidth()/2))+w/2;
        // The drop follows a circle with a radius of twice the layout width: r - r^2 / sqrt(r^2 +
        // x^2). With width 1000 and an item centre 500 pixels off centre, the item moves about 60
        // pixels down.
        translationY = (radius)-(radius*radius)/(float)Math.sqrt(((radius*radius)+(offsetX*offsetX)));

        item.setPivotX(w/2f);
        item.setPivotY(h/2f);
        // Final scale is 1.9 at a difference of 0 and 1.0 at 1. At 0.5 it is 1.45, and the item
        // shifts sideways by 0.225 of its width, in the sign of the difference.
        float scaleFactor = 1 - Math.abs(itemPositionToCenterDiff) * minScale;
        item.setScaleX(scaleFactor+minScale);
        item.setScaleY(scaleFactor+minScale);
        if (itemPositionToCenterDiff < 0) {
            item.setTranslationX(-(w*(1-scaleFactor)/2));
        }
        if (itemPositionToCenterDiff > 0) {
            item.setTranslationX(w*(1-scaleFactor)/2);
        }
        item.setTranslationY(translationY);
    }
}
