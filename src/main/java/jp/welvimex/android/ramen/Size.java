/*
 * Holds an immutable integer width and height, compared by both fields, hashed as width * 31 +
 * height and printed as, for example, 640x480.
 */
package jp.welvimex.android.ramen;

/**
 * An integer width and height.
 */
public final class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Size && ((Size) o).width == width && ((Size) o).height == height;
    }

    @Override
    public int hashCode() {
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
