/*
 * Wraps a bitmap as a square, power-of-two texture for OpenGL ES drawing. The source is copied
 * into the top-left corner of a larger blank bitmap, rect and size record the area actually used,
 * and draw renders that area through Ramen.drawTexture.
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

public class Image extends BitmapTexture {

    final Rect rect;
    final Size size;

    Image(@NonNull Bitmap bm) {
        // createSquareBitmap runs before the superclass constructor, so its null and size checks
        // happen before any texture setup.
        super(createSquareBitmap(bm));
        final Canvas canvas = getCanvas();
        rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
        size = new Size(bm.getWidth(), bm.getHeight());
        canvas.drawBitmap(bm, rect, rect, new Paint());
        Ramen.padEdges(bitmap, rect);
    }

    final boolean draw(@NonNull GL10 gl, @Nullable Size screenSize, @NonNull Rect displayRect,
                       float x, float y, float scale) {
        final int texture = textureIds[0];
        // The texture bitmap is square, so its width is also its height.
        final int textureSize = bitmap.getWidth();
        return (
                (screenSize != null) &&
                Ramen.drawTexture(gl, texture, textureSize, screenSize, displayRect, rect, x, y, scale)
        );
    }

    @NonNull
    private static Bitmap createSquareBitmap(@NonNull Bitmap bm) {
        if (bm == null) {
            throw new IllegalArgumentException("bitmap=null");
        }
        final int size = Math.max(bm.getWidth(), bm.getHeight());
        if (size > 2048) {
            throw new IllegalArgumentException(
                    "bitmap(width=" + bm.getWidth() + ", height=" + bm.getHeight() + ")"
            );
        }
        // Doubles from 64 up to the first power of two that fits the larger side: a 300x500 bitmap
        // gives 64, 128, 256, then 512. Anything over 2048 has already been rejected above.
        int textureSize = 64;
        while (textureSize < size) {
            textureSize *= 2;
        }
        return Bitmap.createBitmap(textureSize, textureSize, Bitmap.Config.ARGB_8888);
    }
}
