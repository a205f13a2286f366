/*
 * Drawing-surface contract: invalidate it, list its dirty rectangles as Rects, and report its
 * float width and height.
 */
package jp.welvimex.android.mars.core;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import java.util.List;

interface TextureContext {

    void invalidate();

    @NonNull
    List<Rect> getDirtyRects();

    float getWidth();

    float getHeight();
}
