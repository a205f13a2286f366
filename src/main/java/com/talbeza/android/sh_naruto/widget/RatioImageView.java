package com.talbeza.android.sh_naruto.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.talbeza.android.sh_naruto.R;

/**
 * 指定された幅と高さの割合に従って高さを計算する{@link android.widget.ImageView}実装クラス
 */
public class RatioImageView extends AppCompatImageView {
    /**
     * The default ratio is width 2 to height 1. The single-argument constructor always keeps it.
     */
    private float WIDTH_RATIO = 2.0f;
    private float HEIGHT_RATIO = 1.0f;

    /**
     * @param context
     *            コンテキストオブジェクト
     */
    public RatioImageView(Context context) {
        super(context);
    }

    /**
     * @param context
     *            コンテキストオブジェクト
     * @param attrs
     *            Attributeセット
     */
    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * @param context
     *            コンテキストオブジェクト
     * @param attrs
     *            Attributeセット
     * @param defStyle
     *            スタイルリソースのリソース ID
     */
    public RatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * 初期化処理
     * 
     * @param context
     *            コンテキストオブジェクト
     * @param attrs
     *            Attributeセット
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.RatioImageView, 0, 0);
        try {
            // インデックス 1:幅の割合 0:高さの割合
            final float width = a.getFloat(1, 0);
            final float height = a.getFloat(0, 0);
            if (width > 0f && height > 0f) {
                WIDTH_RATIO = width;
                HEIGHT_RATIO = height;
            }
        } finally {
            // recycle in finally so the TypedArray is returned even if reading fails.
            a.recycle();
        }
    }

    /**
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
            // 高さが固定されていない場合
            final int newWidth = MeasureSpec.getSize(widthMeasureSpec);
            // Height follows from the exact width. For example, width 600 at 2:1 gives 300.
            final int newHeight = Math.round(newWidth * HEIGHT_RATIO / WIDTH_RATIO);
            int measuredHeight;
            if (heightMode == MeasureSpec.AT_MOST) {
                // 最大指定の場合は大きすぎないようにする
                final int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
                // Under AT_MOST the ratio height is clamped to the parent's limit. For example,
                // 300 with a limit of 250 gives 250.
                measuredHeight = Math.min(newHeight, maxHeight);
            } else
                measuredHeight = newHeight;
            setMeasuredDimension(newWidth, measuredHeight);
        } else {
            final int newWidth = widthMeasureSpec;
            // A fixed height is kept. Otherwise the height spec takes the width spec's mode and its
            // size times the ratio, for example AT_MOST 600 at 2:1 gives AT_MOST 300.
            final int newHeight = heightMode == MeasureSpec.EXACTLY ? heightMeasureSpec
                    : MeasureSpec.makeMeasureSpec(Math.round(MeasureSpec.getSize(newWidth) * HEIGHT_RATIO / WIDTH_RATIO), widthMode);
            super.onMeasure(newWidth, newHeight);
        }
    }

}
