/*
 * Draws a vertical gutter at horizontal position x: an opaque black strip of width 2*w1 centred on
 * x, flanked on each side by a strip of width w2 whose per-vertex colours blend between
 * transparent and half-opaque black. Both widths grow with the screen density, the configured
 * width and the scale, and they are clamped so that w1 + w2 never exceeds half of maxHeight.
 */
package jp.welvimex.android.chogazo.core;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.chogazo.core.util.Gl;
import jp.welvimex.android.ramen.Ramen;
import jp.welvimex.android.ramen.Size;

class Gutter {

    /**
     * Per-vertex RGBA for the left strip; rightColors holds the same rows in reverse order, so the
     * two strips mirror each other around the black band.
     */
    private static final FloatBuffer leftColors = Ramen.toFloatBuffer(
            new float[] {
                0f, 0f, 0f, 0f,
                0f, 0f, 0f, 0f,
                0f, 0f, 0f, 0.5f,
                0f, 0f, 0f, 0.5f,
            }
    );

    private static final FloatBuffer rightColors = Ramen.toFloatBuffer(
            new float[] {
                0f, 0f, 0f, 0.5f,
                0f, 0f, 0f, 0.5f,
                0f, 0f, 0f, 0f,
                0f, 0f, 0f, 0f,
            }
    );

    private final float density;
    private final float width;

    Gutter(@NonNull Context context, float width) {
        if (width <= 0f) {
            throw new IllegalArgumentException();
        }
        density = context.getResources().getDisplayMetrics().density;
        this.width = width;
    }

    final void drawGutter(@NonNull GL10 gl, @Nullable Size size,
                          float x, float y, float scale, float maxHeight) {
        if (size == null || maxHeight <= 0f) {
            return;
        }
        final float height = size.height * scale;
        // Example: density 2, width 1 and scale 1 give w1 = 2 and w2 = 10; with maxHeight 16 the
        // limit is 8, so w1 stays 2 and w2 is cut to 6.
        float w1 = (density * 2f * width * scale) / 2f;
        float w2 = (density * 10f * width * scale) / 2f;
        final float halfHeight = maxHeight / 2f;
        if (w1 > halfHeight) {
            w1 = halfHeight;
        }
        if ((w1 + w2) > halfHeight) {
            w2 = (halfHeight - w1);
        }
        // The texture is unbound so the quads are filled with flat colour instead of sampling an
        // image.
        Gl.unbindTexture(gl);
        Gl.setColor(gl, Color.BLACK);
        Ramen.drawQuad(gl, size, x - w1, y, (w1 * 2f), height);
        if (w2 > 0f) {
            // The colour array is enabled only for the two side strips and disabled afterwards, so
            // later draws are not coloured from leftColors or rightColors.
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
            gl.glColorPointer(4, GL10.GL_FLOAT, 0, leftColors);
            Ramen.drawQuad(gl, size, x - w1 - w2, y, w2, height);
            gl.glColorPointer(4, GL10.GL_FLOAT, 0, rightColors);
            Ramen.drawQuad(gl, size, x + w1, y, w2, height);
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        }
    }
}
