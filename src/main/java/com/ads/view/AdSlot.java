/*
 * Holds one ad placement's path, pixel width and height, enabled flag and ad source, plus a title
 * that starts null.
 */
package com.ads.view;

public class AdSlot {

	String path;
	int width;
	int height;
	boolean enabled;
	AdSettings.AdSource target;
	String title = null;

	public AdSlot(String path, int width, int height, boolean enabled, AdSettings.AdSource target) {
		this.path = path;
		this.width = width;
		this.height = height;
		this.enabled = enabled;
		this.target = target;

	}

}
