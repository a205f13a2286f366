/*
 * An ImageView that sets a target density of 800 on any BitmapDrawable before passing it on. The
 * bitmap's intrinsic size then scales as for an 800 dpi screen: a 100-pixel-wide bitmap at density
 * 160 reports 100 × 800 / 160 = 500. Other drawables and null pass through untouched.
 */
package com.talbeza.android.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * BitmapDrawableのTargetDensityを固定値にしてから画像を設定する、ImageView.
 *
 */
public class FittableImageView extends ImageView {
    /**
     * ベースとしてのDensity
     */
    private final int targetDensity;

    public FittableImageView(Context context) {
        super(context);
        targetDensity = 800;
    }

    public FittableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        targetDensity = 800;
    }

    public FittableImageView(Context context, AttributeSet attrs, int defstyle) {
        super(context, attrs, defstyle);
        targetDensity = 800;
    }

    @Override
    public void setImageDrawable(Drawable drawable)	{
        // 画像を設定する時に、Density変換用のTargetDensityを設定する。
        if	(drawable instanceof BitmapDrawable)	{
            ((BitmapDrawable)drawable).setTargetDensity(800);
        }
        // The drawable object itself is modified, so any other view sharing it also sees the new
        // density.
        super.setImageDrawable(drawable);
    }
}
