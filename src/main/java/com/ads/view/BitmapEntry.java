/*
 * Pairs a bitmap with its lookup key and a hit counter that starts at zero.
 */
package com.ads.view;

import android.graphics.Bitmap;

public class BitmapEntry {

	Bitmap bitmap = null;
	String key = null;
	int hits = 0;

	public BitmapEntry(String key, Bitmap bitmap) {
		this.bitmap = bitmap;
		this.key = key;
		this.hits = 0;
	}
}
