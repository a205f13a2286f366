package jp.welvimex.android.chogazo.core.error;

import android.graphics.Rect;

/**
 * Drawing one tile (the source rectangle of an image) failed.
 */
public class DrawTileError extends LoadError {
    public final Rect rect;

    public DrawTileError(LoadError error, Rect rect) {
        super(error.code, error.key, error);
        this.rect = rect;
    }
}
