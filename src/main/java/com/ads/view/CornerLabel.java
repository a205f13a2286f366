/*
 * Builds a single-line label with white text on a black, white-bordered background, showing the
 * clickable overlay's text in a corner of a FrameLayout. The constructor stores the offsets,
 * styles the view and, for an Activity context, caps the width through fitWidth. It then picks
 * gravity and margins from the ad format and overlay corner. fitWidth acts only for reward and
 * interstitial formats. It narrows the label when a close button sits in the other corner of the
 * same edge, and may clear topOffset.
 */
package com.ads.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ads.util.AdHelper;

public class CornerLabel extends TextView {

	/** Label height in pixels */
	int padding = 0;

	/** Ad configuration */
	AdSettings ad;

	/** Associated context */
	Context context;

	private int sideOffset;
	private int bottomOffset;
	private int topOffset;
	private int sideMargin;

	@SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
	public CornerLabel(Context context, AdSettings ad, int sideMargin, int bottomOffset, int sideOffset, int topOffset) {
		super(context);
		this.context = context;
		this.ad = ad;
		this.sideMargin = sideMargin;
		this.bottomOffset = bottomOffset;
		this.sideOffset = sideOffset;
		this.topOffset = topOffset;

		setText(this.ad.clickableConfig.label);

		// Text style
		setTextColor(Color.WHITE);
		setMaxLines(1);
		setEllipsize(TextUtils.TruncateAt.END);

		// Background
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(Color.BLACK);
		gd.setStroke((int) AdHelper.dpToPx(this.context, 2), Color.WHITE);
		// setBackground exists only from API 16; older releases fall back to the deprecated
		// setBackgroundDrawable, which the suppression annotations cover.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setBackground(gd);
		}
		else {
			setBackgroundDrawable(gd);
		}

		// Dimensions
		if (this.context instanceof Activity) {
			final int width = AdHelper.getScreenSize((Activity) this.context)[0];
			fitWidth(width);
		}
		int viewHeight = (int) AdHelper.dpToPx(this.context, 30);
		int margin = (int) AdHelper.dpToPx(this.context, 5);
		// padding is the full label height: a 30 dp view plus a 5 dp margin above and below, 40 dp
		// in total.
		this.padding = viewHeight + 2 * margin;
		FrameLayout.LayoutParams fact;
		// Native formats ignore the configured corner and always sit bottom-right with 5 dp right
		// and bottom margins.
		if (ad.format == AdSettings.AdFormat.NATIVE_AD_FLEX || ad.format == AdSettings.AdFormat.NATIVE_AD) {
			fact = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, this.padding,
					Gravity.RIGHT | Gravity.BOTTOM);
			fact.setMargins(fact.leftMargin, fact.topMargin, margin, margin);
		}
		else {
			// Top corners push the label down by topOffset. LEFT_BOTTOM raises it by bottomOffset
			// plus topOffset.
			switch (ad.clickableConfig.corner) {
				case LEFT_BOTTOM:
					fact = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, this.padding,
							Gravity.BOTTOM);
					fact.setMargins(margin, fact.topMargin, margin, margin + this.bottomOffset + topOffset);
				break;
				case LEFT_TOP:
					fact = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, this.padding,
							Gravity.LEFT);
					fact.setMargins(margin, margin + topOffset, margin, fact.bottomMargin);
				break;
				case RIGHT_TOP:
					fact = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, this.padding,
							Gravity.RIGHT);
					fact.setMargins(margin, margin + topOffset, margin, fact.bottomMargin);
				break;
				// Covers RIGHT_BOTTOM as well as UNDEFINED and FULL_SCREEN, adding only topOffset
				// to the bottom margin.
				default:
					fact = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, this.padding,
							Gravity.RIGHT | Gravity.BOTTOM);
					fact.setMargins(margin, fact.topMargin, margin, margin + topOffset);
				break;
			}
		}
		setLayoutParams(fact);

		// 10 dp of inner padding on every side keeps the text clear of the 2 dp border.
		int pad = (int) AdHelper.dpToPx(this.context, 10);
		setPadding(pad, pad, pad, pad);
	}

	public final void fitWidth(int screenWidth) {
		if (AdSettings.AdFormat.REWARD == ad.format || AdSettings.AdFormat.INTERSTITIAL == ad.format) {
			MediaConfig closeButton = ad.closeConfig;
			OverlayConfig.ScreenCorner corner = ad.clickableConfig.corner;
			// A bottom-right label is capped at the screen width minus 10 dp and minus sideMargin,
			// which is converted here as a dp value.
			if (OverlayConfig.ScreenCorner.RIGHT_BOTTOM == corner) {
				setMaxWidth(screenWidth - (int) AdHelper.dpToPx(this.context, 10) - (int) AdHelper.dpToPx(this.context, sideMargin));
			}
			// isValid only checks that the close button's offset is not negative.
			if (closeButton != null && closeButton.isValid()) {
				MediaConfig.CornerAnchor buttonCorner = closeButton.corner;

				// When the button sits in the opposite corner of the same edge, this later cap
				// replaces the one above. It subtracts sideOffset in raw pixels plus 10 dp.
				if ((OverlayConfig.ScreenCorner.LEFT_TOP == corner && MediaConfig.CornerAnchor.RIGHT_TOP == buttonCorner)
						|| (OverlayConfig.ScreenCorner.RIGHT_TOP == corner && MediaConfig.CornerAnchor.LEFT_TOP == buttonCorner)
						|| (OverlayConfig.ScreenCorner.RIGHT_BOTTOM == corner && MediaConfig.CornerAnchor.LEFT_BOTTOM == buttonCorner)
						|| (OverlayConfig.ScreenCorner.LEFT_BOTTOM == corner && MediaConfig.CornerAnchor.RIGHT_BOTTOM == buttonCorner)) {
					setMaxWidth(screenWidth - this.sideOffset - (int) AdHelper.dpToPx(this.context, 10));
				}
				// Both enums list UNDEFINED, RIGHT_BOTTOM, LEFT_BOTTOM, LEFT_TOP and RIGHT_TOP in
				// the same order, so ordinals compare corners; on different corners, topOffset is
				// dropped from the later margins.
				if (corner.ordinal() != buttonCorner.ordinal()) topOffset = 0;
			}
		}
	}
}
