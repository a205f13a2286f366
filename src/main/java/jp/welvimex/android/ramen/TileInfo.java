package jp.welvimex.android.ramen;

import android.graphics.Rect;

import androidx.annotation.NonNull;

/**
 * One tile of an image: the image area it decodes ({@link #sourceRect}) into the area
 * {@link #targetRect} of a square texture of {@link #size} pixels, and the parts drawn:
 * {@link #contentRect} of the image from {@link #clipRect} of the texture.
 */
final class TileInfo {
    final String key;
    final int size;
    final Rect sourceRect;
    final Rect targetRect;
    final Rect contentRect;
    final Rect clipRect;
    /** True for a base tile, which covers the whole image. */
    final boolean opaque;

    TileInfo(@NonNull String key, int size, @NonNull Rect sourceRect, @NonNull Rect targetRect,
             @NonNull Rect contentRect, @NonNull Rect clipRect, boolean opaque) {
        this.key = key;
        this.size = size;
        this.sourceRect = sourceRect;
        this.targetRect = targetRect;
        this.contentRect = contentRect;
        this.clipRect = clipRect;
        this.opaque = opaque;
    }

    /** A base tile: the whole image drawn from the given area of the texture. */
    TileInfo(@NonNull String key, int size, @NonNull Rect sourceRect, @NonNull Rect targetRect) {
        this(key, size, sourceRect, targetRect, sourceRect, targetRect, true);
    }
}
