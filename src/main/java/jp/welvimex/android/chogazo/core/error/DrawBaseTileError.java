/*
 * Wraps a load or tile failure as a base-tile failure; the copy constructor keeps the given
 * error's rectangle.
 */
package jp.welvimex.android.chogazo.core.error;

import android.graphics.Rect;

/**
 * Drawing the base (whole-page) tile failed.
 */
public class DrawBaseTileError extends DrawTileError {
    public DrawBaseTileError(DrawTileError error) {
        super(error, error.rect);
    }

    public DrawBaseTileError(LoadError error, Rect rect) {
        super(error, rect);
    }
}
