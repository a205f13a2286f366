package jp.welvimex.android.mars.core.setting;

import android.graphics.Color;

/**
 * A colour setting of the renderer: either not specified (the book's own colour applies) or an
 * ARGB colour.
 */
public final class ContentColor {
    /** Not specified. */
    public static final ContentColor NONE = new ContentColor(false, 0, 0, 0, 0);
    public static final ContentColor BLACK = new ContentColor(true, 255, 0, 0, 0);

    public final boolean specified;
    public final int alpha;
    public final int red;
    public final int green;
    public final int blue;

    private ContentColor(boolean specified, int alpha, int red, int green, int blue) {
        this.specified = specified;
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static ContentColor of(int alpha, int red, int green, int blue) {
        return new ContentColor(true, alpha, red, green, blue);
    }

    public int toColor() {
        return Color.argb(alpha, red, green, blue);
    }
}
