package com.talbeza.bookreader;

/**
 * Text margins of a reflowable page, in pixels.
 */
public class MarginSet {
    public int top = 24;
    public int bottom = 24;
    public int left = 10;
    public int right = 10;
}
