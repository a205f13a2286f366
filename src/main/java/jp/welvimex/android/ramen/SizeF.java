/*
 * Holds an immutable float width and height, printed with an x between them, such as 1.5x2.0.
 */
package jp.welvimex.android.ramen;

/**
 * A float width and height.
 */
public final class SizeF {
    public final float width;
    public final float height;

    public SizeF(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
