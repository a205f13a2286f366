package jp.welvimex.android.ramen;

final class RectUtils {
    private RectUtils() {
    }

    /** Whether the rectangle (left, top, right, bottom) overlaps (0, 0) - surface. */
    static boolean intersects(Size surface, float left, float top, float right, float bottom) {
        return left < surface.width && 0 < right && top < surface.height && 0 < bottom;
    }

    /** Whether the cell (x, y) lies in [left, right) x [top, bottom). */
    static boolean include(int left, int top, int right, int bottom, int x, int y) {
        return left <= x && x < right && top <= y && y < bottom;
    }
}
