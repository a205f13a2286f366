/*
 * Animated loading indicator that packs up to sixteen frame bitmaps into one texture atlas and
 * draws one frame at a time. createAtlas sizes a square grid of 1x1, 2x2 or 4x4 cells. The
 * constructor copies each frame into its cell row by row and keeps its source and atlas
 * rectangles. advance moves a frame counter, and draw renders the current frame placed from the
 * given position and container size. Each frame stays current for speed calls to advance.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.ramen.Ramen;
import jp.welvimex.android.ramen.Size;

class LoadIndicator extends BitmapTexture {

    /**
     * One entry per input bitmap, in input order; source is the frame's own bounds and destination
     * is its cell in the atlas.
     */
    private final DrawRect[] rects;
    private final int speed;
    private int frameIndex;

    class DrawRect {

        final Rect source;
        final Rect destination;

        DrawRect(@NonNull Rect s, @NonNull Rect d) {
            source = s;
            destination = d;
        }
    }

    LoadIndicator(@NonNull Bitmap[] bitmaps, int s) {
        super(createAtlas(bitmaps));
        if (s <= 0 || s > 10) {
            throw new IllegalArgumentException("speed=" + s);
        }
        speed = s;
        rects = new DrawRect[bitmaps.length];
        int w = bitmap.getWidth();
        // w is the cell size: the atlas width divided by the column count chosen in createAtlas (4
        // for five or more frames, 2 for two to four, 1 for a single frame).
        if (bitmaps.length >= 5) {
            w = w / 4;
        } else if (bitmaps.length >= 2) {
            w = w / 2;
        }
        int bitmapOffset = 0;
        int top = 0;
        final Canvas canvas = getCanvas();
        final Paint paint = new Paint();
        // Fills cells left to right and moves down a row once left reaches the atlas width.
        // Example: three 100x80 frames give a 256x256 atlas with 128-pixel cells, and the frames
        // land at (0,0), (128,0), then (0,128).
        while (bitmapOffset < bitmaps.length) {
            int left = 0;
            while ((bitmapOffset < bitmaps.length) && (left < bitmap.getWidth())) {
                final int bw = bitmaps[bitmapOffset].getWidth();
                final int bh = bitmaps[bitmapOffset].getHeight();
                Rect source = new Rect(0, 0, bw, bh);
                Rect destination = new Rect(left, top, left + bw, top + bh);
                canvas.drawBitmap(bitmaps[bitmapOffset], source, destination, paint);
                rects[bitmapOffset] = new DrawRect(source, destination);
                ++bitmapOffset;
                left += w;
            }
            top += w;
        }
    }

    @NonNull
    private static Bitmap createAtlas(@NonNull Bitmap[] bitmaps) {
        // Between one and sixteen frames are accepted; sixteen fills the 4x4 grid.
        if (bitmaps.length <= 0 || bitmaps.length > 16) {
            throw new IllegalArgumentException("bitmaps.length=" + bitmaps.length);
        }
        // Starting at 64 makes 64 the smallest cell size even for tiny frames; a frame whose
        // larger side exceeds 256 is rejected below.
        int maxDimension = 64;
        for (Bitmap bm : bitmaps) {
            if (bm == null) {
                throw new IllegalArgumentException("bitmap=null");
            }
            maxDimension = Math.max(maxDimension, Math.max(bm.getWidth(), bm.getHeight()));
        }
        int textureSize;
        if (maxDimension <= 64) {
            textureSize = 64;
        } else if (maxDimension <= 128) {
            textureSize = 128;
        } else if (maxDimension <= 256) {
            textureSize = 256;
        } else {
            throw new IllegalArgumentException();
        }
        int width = textureSize;
        int height = textureSize;
        if (bitmaps.length < 2) {
            // 1x1
            // e.g.)
            // +------------+
            // |            |
            // |            |
            // +------------+
        } else {
            if (bitmaps.length < 5) {
                // 2x2
                // e.g.)
                // +------------+------------+
                // |            |            |
                // |            |            |
                // +------------+------------+
                // |            |            |
                // |            |            |
                // +------------+------------+
                width *= 2;
                height *= 2;
            } else {
                // 4x4
                // e.g.)
                // +------------+------------+------------+------------+
                // |            |            |            |            |
                // |            |            |            |            |
                // +------------+------------+------------+------------+
                // |            |            |            |            |
                // |            |            |            |            |
                // +------------+------------+------------+------------+
                // |            |            |            |            |
                // |            |            |            |            |
                // +------------+------------+------------+------------+
                // |            |            |            |            |
                // |            |            |            |            |
                // +------------+------------+------------+------------+
                width *= 4;
                height *= 4;
            }
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    final void advance() {
        ++frameIndex;
        // The counter wraps at frames*speed: with three frames and speed 2 it runs 0..5, and
        // currentRect picks frames 0,0,1,1,2,2 before starting over.
        frameIndex %= (rects.length * speed);
    }

    final boolean draw(@NonNull GL10 gl, @Nullable Size screenSize,
                       float centerX, float centerY, float containerWidth, float containerHeight) {
        if (screenSize == null || containerWidth <= 0f || containerHeight <= 0f) {
            return false;
        }
        // A zero texture id is treated as no texture being available, so nothing is drawn.
        if (textureIds[0] == 0) {
            return false;
        }
        final DrawRect rect = currentRect();
        // The frame sits at the position plus half the container size, minus half its own size:
        // centerX 0, containerWidth 200 and a 64-wide frame give x = 100 - 32 = 68.
        final float x = (centerX + (containerWidth / 2f)) - (rect.source.width() / 2f);
        final float y = (centerY + (containerHeight / 2f)) - (rect.source.height() / 2f);
        // Scale 1 draws the frame at its own pixel size, and destination locates the frame within
        // the atlas texture.
        return Ramen.drawTexture(gl, textureIds[0], bitmap.getWidth(), screenSize, rect.source, rect.destination, x, y, 1f);
    }

    private DrawRect currentRect() {
        return rects[frameIndex / speed];
    }
}
