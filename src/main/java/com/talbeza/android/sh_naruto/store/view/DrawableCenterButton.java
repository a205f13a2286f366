/*
 * Centers the left compound drawable and the text together as one block. onDraw adds the
 * drawable's intrinsic width, the measured text width and the drawable padding, shifts the canvas
 * right by half of the width left over, then lets Button draw as usual.
 */
package com.talbeza.android.sh_naruto.store.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

public class DrawableCenterButton extends Button {

	/* 以下Constructors. */
	public DrawableCenterButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public DrawableCenterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DrawableCenterButton(Context context) {
		super(context);
	}

	// 左のDrawableとテキストをまとめて中央に寄せて描画する
	@Override
	protected void onDraw(Canvas canvas) {
		Drawable[] drawables = getCompoundDrawables();
		if (drawables != null) {
			Drawable left = drawables[0];
			if (left != null) {
				String text = getText().toString();
				Paint paint = getPaint();
				float textWidth = paint.measureText(text);
				int padding = getCompoundDrawablePadding();
				float drawablesWidth = left.getIntrinsicWidth() + textWidth + padding;
				// Example: width 200, drawable 24, text 100 and padding 8 give a 132-px block, so
				// everything shifts right by 34 px.
				canvas.translate((this.getWidth() - drawablesWidth) / 2, 0);
			}
		}
		super.onDraw(canvas);
	}
}
