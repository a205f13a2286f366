/*
 * Builds an image view that shows the ad's privacy bitmap, scaled to 20 dp square and centred, on
 * a fully transparent background. The view sits in a square box pinned to the bottom-left of a
 * FrameLayout parent, with 5 dp margins on the left and bottom.
 */
package com.ads.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ads.util.AdHelper;

/**
 * A close button
 * 
 */
class CloseButton extends ImageView {

	/** Associated context */
	Context context;

	/** Dimensions */
	int width;
	int height;

	/** Ad configuration */
	AdSettings ad;

	public CloseButton(Context context, AdSettings ad) {
		super(context);
		this.context = context;
		this.ad = ad;
		setBackgroundColor(Color.argb(0, 0, 0, 0));
		int buttonSize = (int) AdHelper.dpToPx(this.context, 20);
		int margin = (int) AdHelper.dpToPx(this.context, 5);

		// The box is twice the 20 dp button plus one 5 dp margin, about 45 dp per side, leaving
		// empty space around the centred icon.
		width = buttonSize * 2 + margin;
		height = buttonSize * 2 + margin;
		FrameLayout.LayoutParams factory = new FrameLayout.LayoutParams(width, height,
				Gravity.BOTTOM | Gravity.LEFT);
		// Only the left and bottom margins change; the top and right keep their existing values.
		factory.setMargins(margin, factory.topMargin, factory.rightMargin, margin);
		setScaleType(ScaleType.CENTER);
		setLayoutParams(factory);
		int imgSize = (int) AdHelper.dpToPx(this.context, 20);

		// privacyConfig.bitmap must already be loaded before construction, since
		// createScaledBitmap needs a source bitmap.
		setImageBitmap(Bitmap.createScaledBitmap(this.ad.privacyConfig.bitmap, imgSize, imgSize, true));
	}

}
