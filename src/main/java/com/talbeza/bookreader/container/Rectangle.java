package com.talbeza.bookreader.container;

/**
 * An integer rectangle of a pre-rendered page (link areas, content area, page size).
 */
public class Rectangle {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    /** A size: (0, 0, width, height). */
    public Rectangle(int width, int height) {
        this(0, 0, width, height);
    }

    public Rectangle(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public boolean contains(int x, int y) {
        return left <= x && x < right && top <= y && y < bottom;
    }
}
