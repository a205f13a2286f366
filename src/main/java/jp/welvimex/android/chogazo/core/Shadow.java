/*
 * Builds a 256×256 bitmap that holds a nine-slice drop shadow and draws it around a rectangle with
 * GL. The constructor paints four edge strips with linear gradients and four corners with radial
 * gradients. Each slice fades from translucent black at its inner side to transparent at the
 * bitmap border, and the constructor keeps each slice's bitmap rectangle. drawShadow places the
 * corners just outside the target rectangle and tiles the edge strips along its sides, so a shadow
 * of any size comes from the one bitmap. It draws nothing while the inherited texture id is still
 * 0.
 */
package jp.welvimex.android.chogazo.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.ramen.Ramen;
import jp.welvimex.android.ramen.Size;

class Shadow extends BitmapTexture {

    /**
     * Gradient stops shared by every slice: black whose alpha roughly halves at each step, ending
     * fully transparent. With null positions the stops are spaced evenly, so colors[0] lies at a
     * shader's start point and the transparent stop at its end.
     */
    private static final int[] colors = new int[] {
            0x4C000000, 0x26000000, 0x13000000, 0x09000000, 0x00000000,
    };

    /**
     * Slice rectangles inside the bitmap, in the order left, top, right and bottom edge, then
     * top-left, top-right, bottom-right and bottom-left corner; drawShadow picks slices by these
     * indices.
     */
    private final RectF[] sliceRects;
    /**
     * The same slices moved to the origin, keeping only width and height; with size 16 the edge
     * strips are 16×224 or 224×16 and the corners 16×16.
     */
    private final RectF[] sliceSizes;
    private final int size;

    Shadow(int size) {
        super(Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888));
        // With the cap of 80 every edge strip stays at least 256 − 2×80 = 96 pixels long.
        if (size <= 0 || size > 80) {
            throw new IllegalArgumentException();
        }
        this.size = size;

        // Shader i is painted into slice i, so this order must match sliceRects. Each linear
        // gradient runs from the inner edge of its strip, where it is darkest, to the bitmap
        // border; for the left strip that is from x = size to x = 0. Each radial gradient is
        // centred on the inner corner of its corner square with radius size, so the corner fades
        // outward in a quarter circle.
        Shader[] shaders = new Shader[] {
                createLinearGradient(size, 0, 0, 0),
                createLinearGradient(0, size, 0, 0),
                createLinearGradient(bitmap.getWidth() - size,
                        0,
                        bitmap.getWidth(),
                        0),
                createLinearGradient(0,
                        bitmap.getWidth() - size,
                        0,
                        bitmap.getWidth()),
                createRadialGradient(size, size, size),
                createRadialGradient(bitmap.getWidth() - size, size, size),
                createRadialGradient(bitmap.getWidth() - size,
                        bitmap.getWidth() - size,
                        size),
                createRadialGradient(size, bitmap.getWidth() - size, size),
        };

        // 上下左右の外枠
        sliceRects = new RectF[] {
                new RectF(0, size, size, bitmap.getWidth() - size),
                new RectF(size, 0, bitmap.getWidth() - size, size),
                new RectF(bitmap.getWidth() - size,
                        size,
                        bitmap.getWidth(),
                        bitmap.getWidth() - size),
                new RectF(size,
                        bitmap.getWidth() - size,
                        bitmap.getWidth() - size,
                        bitmap.getWidth()),
                new RectF(0, 0, size, size),
                new RectF(bitmap.getWidth() - size,
                        0,
                        bitmap.getWidth(),
                        size),
                new RectF(bitmap.getWidth() - size,
                        bitmap.getWidth() - size,
                        bitmap.getWidth(),
                        bitmap.getWidth()),
                new RectF(0,
                        bitmap.getWidth() - size,
                        size,
                        bitmap.getWidth()),
        };

        sliceSizes = new RectF[] {
                new RectF(0, 0, sliceRects[0].width(), sliceRects[0].height()),
                new RectF(0, 0, sliceRects[1].width(), sliceRects[1].height()),
                new RectF(0, 0, sliceRects[2].width(), sliceRects[2].height()),
                new RectF(0, 0, sliceRects[3].width(), sliceRects[3].height()),
                new RectF(0, 0, sliceRects[4].width(), sliceRects[4].height()),
                new RectF(0, 0, sliceRects[5].width(), sliceRects[5].height()),
                new RectF(0, 0, sliceRects[6].width(), sliceRects[6].height()),
                new RectF(0, 0, sliceRects[7].width(), sliceRects[7].height()),
        };

        // The gradients are drawn once into the bitmap. With CLAMP, the far corner of a corner
        // square lies at a distance of size×√2, beyond the radius, and takes the last stop, which
        // is transparent.
        Canvas canvas = getCanvas();
        Paint paint = new Paint();
        for (int i=0, len=shaders.length; i<len; i++) {
            paint.setShader(shaders[i]);
            canvas.drawRect(sliceRects[i], paint);
        }
    }

    /**
     * Darkest at (fromX, fromY) and transparent at (toX, toY).
     */
    private static LinearGradient createLinearGradient(int fromX,
                                                       int fromY,
                                                       int toX,
                                                       int toY) {
        return new LinearGradient(fromX,
                fromY,
                toX,
                toY,
                colors,
                null,
                Shader.TileMode.CLAMP);
    }

    /**
     * Darkest at (x, y) and transparent from radius size outward, because CLAMP repeats the last
     * stop.
     */
    private static RadialGradient createRadialGradient(int x,
                                                       int y,
                                                       int size) {
        return new RadialGradient(x,
                y,
                size,
                colors,
                null,
                Shader.TileMode.CLAMP);
    }

    /**
     * The shadow extends size pixels beyond each side of the rectangle at (x, y) with width w and
     * height h. Corner slices are placed at (x − size, y − size), (x + w, y − size), (x + w, y +
     * h) and (x − size, y + h), so they touch the rectangle's corners from outside.
     */
    final void drawShadow(@NonNull GL10 gl,
                          @Nullable Size gutter,
                          float x,
                          float y,
                          float w,
                          float h) {
        // Nothing is drawn without a gutter, for a zero or negative width or height, or while the
        // texture id is 0.
        if (gutter == null || w <= 0 || h <= 0 || textureIds[0] == 0) {
            return;
        }

        // 四隅
        Ramen.drawTexture(gl,
                textureIds[0],
                bitmap.getWidth(),
                gutter,
                sliceSizes[4],
                sliceRects[4],
                x - size,
                y - size);
        Ramen.drawTexture(gl,
                textureIds[0],
                bitmap.getWidth(),
                gutter,
                sliceSizes[5],
                sliceRects[5],
                x + w,
                y - size);
        Ramen.drawTexture(gl,
                textureIds[0],
                bitmap.getWidth(),
                gutter,
                sliceSizes[6],
                sliceRects[6],
                x + w,
                y + h);
        Ramen.drawTexture(gl,
                textureIds[0],
                bitmap.getWidth(),
                gutter,
                sliceSizes[7],
                sliceRects[7],
                x - size,
                y + h);

        // 上下端
        for (float wRemain=w; wRemain>1; wRemain-=sliceSizes[1].width()) {
            // The top and bottom edges are tiled from left to right in pieces of a full strip's
            // length, 256 − 2×size. The last piece is cut to what remains, and a remainder of 1
            // pixel or less is left out. With size 16 and w = 500, pieces of 224, 224 and 52 start
            // at x, x + 224 and x + 448.
            RectF tSize = sliceSizes[1];
            RectF bSize = sliceSizes[3];
            RectF tRect = sliceRects[1];
            RectF bRect = sliceRects[3];
            // Cropping keeps the strip's left end and shortens the drawn size and the source
            // rectangle alike to wRemain, so the two stay equal in width.
            if (wRemain < sliceSizes[1].width()) {
                tSize = new RectF(0,
                        0,
                        wRemain,
                        sliceSizes[1].height());
                tRect = new RectF(sliceRects[1].left,
                        sliceRects[1].top,
                        sliceRects[1].left + wRemain,
                        sliceRects[1].bottom);
                bRect = new RectF(sliceRects[3].left,
                        sliceRects[3].top,
                        sliceRects[3].left + wRemain,
                        sliceRects[3].bottom);
                // The top and bottom strips have the same dimensions, so the bottom piece reuses
                // the cropped top size.
                bSize = tSize;
            }
            Ramen.drawTexture(gl,
                    textureIds[0],
                    bitmap.getWidth(),
                    gutter,
                    tSize,
                    tRect,
                    x + (w - wRemain),
                    y - size);
            Ramen.drawTexture(gl,
                    textureIds[0],
                    bitmap.getWidth(),
                    gutter,
                    bSize,
                    bRect,
                    x + (w - wRemain),
                    y + h);
        }

        // 左右端
        for (float hRemain=h; hRemain>1; hRemain-=sliceSizes[0].height()) {
            // The left and right edges are tiled from top to bottom in the same way, using the
            // strip height 256 − 2×size and cropping the last piece to hRemain.
            RectF lSize = sliceSizes[0];
            RectF rSize = sliceSizes[2];
            RectF lRect = sliceRects[0];
            RectF rRect = sliceRects[2];
            if (hRemain < sliceSizes[0].height()) {
                lSize = new RectF(0,
                        0,
                        sliceSizes[0].width(),
                        hRemain);
                lRect = new RectF(sliceRects[0].left,
                        sliceRects[0].top,
                        sliceRects[0].right,
                        sliceRects[0].top + hRemain);
                rRect = new RectF(sliceRects[2].left,
                        sliceRects[2].top,
                        sliceRects[2].right,
                        sliceRects[2].top + hRemain);
                // The left and right strips share dimensions, so the cropped size is reused.
                rSize = lSize;
            }
            Ramen.drawTexture(gl,
                    textureIds[0],
                    bitmap.getWidth(),
                    gutter,
                    lSize,
                    lRect,
                    x - size,
                    y + (h - hRemain));
            Ramen.drawTexture(gl,
                    textureIds[0],
                    bitmap.getWidth(),
                    gutter,
                    rSize,
                    rRect,
                    x + w,
                    y + (h - hRemain));
        }
    }
}
