/*
 * Fits the drawable inside a fixed box read from layout attributes while keeping the drawable's
 * aspect ratio. The constructor reads the box once. onMeasure compares the drawable's
 * width-to-height ratio with the box's, fixes one side to the box and derives the other. With no
 * drawable, or with either box side at zero, it falls back to CoverImageView's own measuring.
 */
package com.talbeza.android.sh_naruto.store.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.talbeza.android.sh_naruto.R;

// リソースから取得するカバーサイズに合わせて、onMeasure()で表示サイズを決めるCoverImageView
public class AdjustableCoverImageView extends CoverImageView {
	private int coverWidth;	// カバーとしての幅：0の場合、CoverImageViewと同じ挙動になる
	private int coverHeight;// カバーとしての高さ：0の場合、CoverImageViewと同じ挙動になる
	
	public AdjustableCoverImageView(Context context) {
		this(context, null);
	}
	
	// attrsが指定されている場合は、カバーサイズ（width/height）を取得する
	public AdjustableCoverImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AdjustableCoverImageView);
			// Styleable index 1 feeds the width and index 0 the height. getDimensionPixelOffset
			// truncates to whole pixels, and a missing attribute gives 0, which keeps the fallback
			// measuring.
			coverWidth = a.getDimensionPixelOffset(1, 0);
			coverHeight = a.getDimensionPixelOffset(0, 0);
			a.recycle();
		}
	}
	
	// セットされたカバーサイズ（width/height）の範囲内で、できるだけ大きくなるようにカバー画像を縮小する
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		if (d == null) {
			//画像の表示準備ができていない場合は、通常処理へ
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else if (coverWidth == 0 || coverHeight == 0) {
			// coverWidth/Heightが未セットのときはこのモードは適用せず、通常処理へ
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// 枠になるguideのアスペクト比
			double guideWidthToHeightRatio = ((double)coverWidth) / coverHeight;
			// おもて表紙画像のアスペクト比
			double targetWidthToHeightRatio = ((double)d.getIntrinsicWidth()) / d.getIntrinsicHeight();
			
			int meassuredWidth, measuredHeight;
			// Example with a 100x150 box (ratio 0.667): a 200x100 image (ratio 2.0) takes the
			// first branch and measures 100x50. A 100x300 image (ratio 0.333) takes the second and
			// measures 50x150. Equal ratios go to the second branch, and the derived side is
			// truncated by the int cast.
			if (targetWidthToHeightRatio > guideWidthToHeightRatio) { // 対象画像を枠の幅に合わせるか、高さに合わせるか決定
				// 画像が枠より横長の場合、幅は枠サイズにマッチ
				meassuredWidth = coverWidth;
				// 高さはアスペクト比から計算
				measuredHeight = (int) (coverWidth / targetWidthToHeightRatio);
			} else {
				// それ以外の場合、高さは枠サイズにマッチ
				measuredHeight = coverHeight;
				// 幅はアスペクト比から計算
				meassuredWidth = (int) (coverHeight * targetWidthToHeightRatio);
			}
			// The incoming measure specs are not consulted in this branch, so a parent's size
			// limits do not change the result.
			setMeasuredDimension(meassuredWidth, measuredHeight);
		}
	}

}
