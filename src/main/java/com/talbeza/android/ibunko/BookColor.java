package com.talbeza.android.ibunko;

/**
 * A colour of the book settings, each channel a level from 0 to 100 (ConvertColorTbl turns it
 * into ARGB).
 */
public class BookColor {
	public int red;
	public int green;
	public int blue;

	public BookColor(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}
}
