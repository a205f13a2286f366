package com.ads.view;

import com.ads.util.AdHelper;

/**
 * Text, URL and screen corner of a label shown over an Ad.
 * 
 */
public class OverlayConfig {

	/** Screen corners for displaying overlay */
	public enum ScreenCorner {
		UNDEFINED, RIGHT_BOTTOM, LEFT_BOTTOM, LEFT_TOP, RIGHT_TOP, FULL_SCREEN
	}

	protected final boolean isValid() {
		return offset >= 0 && (AdHelper.isNotEmpty(url));
	}

	String url;
	String label;
	ScreenCorner corner;
	int offset;

	public OverlayConfig(String url, String label, int corner, int offset) {
		try {
			this.url = url;
			this.label = label;
			// A negative or too-large corner index throws here, so corner becomes RIGHT_BOTTOM;
			// url and label are kept, but offset stays 0.
			this.corner = ScreenCorner.values()[corner];
			this.offset = offset;
		} catch (Exception e) {
			this.corner = ScreenCorner.RIGHT_BOTTOM;
		}
	}
}
