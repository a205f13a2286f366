/*
 * Tile edge lengths in pixels, doubling from 256 up to 2048.
 */
package jp.welvimex.android.ramen;

public enum TileSize {
    SMALL(256),
    MEDIUM(512),
    LARGE(1024),
    XLARGE(2048)
    ;

    public final int pixels;

    TileSize(int pixels) {
        this.pixels = pixels;
    }
}
