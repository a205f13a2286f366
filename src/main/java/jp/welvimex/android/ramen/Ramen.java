package jp.welvimex.android.ramen;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLUtils;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 1 helpers for textured and plain quads. Coordinates are screen pixels with the
 * origin at the top left (the renderer sets an orthographic projection of the view size).
 */
public final class Ramen {
    private Ramen() {
    }

    public static FloatBuffer toFloatBuffer(@NonNull float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /** Uploads the bitmap into texture slot index, generating a name for an empty slot. */
    public static void uploadTexture(@NonNull GL10 gl, @NonNull int[] textureIds, int index, @NonNull Bitmap bitmap) {
        if (textureIds[index] == 0) {
            gl.glGenTextures(1, textureIds, index);
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[index]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        if (textureIds[index] != 0) {
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        }
    }

    /** Deletes every texture of the array and clears the slots. */
    public static void deleteTextures(@NonNull GL10 gl, @NonNull int[] textureIds) {
        for (int i = 0; i < textureIds.length; i++) {
            deleteTextures(gl, textureIds, i);
        }
    }

    /** Deletes the texture of one slot and clears it. */
    public static void deleteTextures(@NonNull GL10 gl, @NonNull int[] textureIds, int index) {
        if (textureIds[index] != 0) {
            gl.glDeleteTextures(1, textureIds, index);
            textureIds[index] = 0;
        }
    }

    public static boolean drawTexture(@NonNull GL10 gl, int textureId, int textureSize, @NonNull Size screen,
                                      @NonNull Rect quad, @NonNull Rect textureRect, float x, float y, float scale) {
        return drawTexture(gl, textureId, textureSize, screen, new RectF(quad), new RectF(textureRect), x, y, scale);
    }

    public static boolean drawTexture(@NonNull GL10 gl, int textureId, int textureSize, @NonNull Size screen,
                                      @NonNull RectF quad, @NonNull RectF textureRect, float x, float y) {
        return drawTexture(gl, textureId, textureSize, screen, quad, textureRect, x, y, 1f);
    }

    /**
     * Draws the part textureRect of a square texture of textureSize pixels over the quad, which is
     * scaled and moved to (x, y).
     *
     * @return true when something was drawn: the texture exists and the quad meets the screen
     */
    public static boolean drawTexture(@NonNull GL10 gl, int textureId, int textureSize, @NonNull Size screen,
                                      @NonNull RectF quad, @NonNull RectF textureRect, float x, float y, float scale) {
        if (textureId == 0 || textureSize <= 0) {
            return false;
        }
        float left = x + quad.left * scale;
        float top = y + quad.top * scale;
        float right = x + quad.right * scale;
        float bottom = y + quad.bottom * scale;
        if (right <= 0 || bottom <= 0 || left >= screen.width || top >= screen.height) {
            return false;
        }
        float u0 = textureRect.left / textureSize;
        float v0 = textureRect.top / textureSize;
        float u1 = textureRect.right / textureSize;
        float v1 = textureRect.bottom / textureSize;
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, toFloatBuffer(new float[] {u0, v0, u0, v1, u1, v0, u1, v1}));
        drawVertices(gl, left, top, right, bottom);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        return true;
    }

    /**
     * Draws an untextured quad in the current colour (or colour array). Vertex order: left top,
     * left bottom, right top, right bottom.
     */
    public static void drawQuad(@NonNull GL10 gl, @NonNull Size screen, float x, float y, float w, float h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        drawVertices(gl, x, y, x + w, y + h);
    }

    private static void drawVertices(GL10 gl, float left, float top, float right, float bottom) {
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, toFloatBuffer(new float[] {left, top, left, bottom, right, top, right, bottom}));
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    /**
     * Copies the outermost pixels of rect one pixel outward (right and bottom, where the bitmap
     * has room), so that linear filtering at the edge does not blend in the empty area.
     */
    public static void padEdges(@NonNull Bitmap bitmap, @NonNull Rect rect) {
        if (rect.isEmpty()) {
            return;
        }
        if (rect.right < bitmap.getWidth()) {
            for (int y = rect.top; y < rect.bottom; y++) {
                bitmap.setPixel(rect.right, y, bitmap.getPixel(rect.right - 1, y));
            }
        }
        if (rect.bottom < bitmap.getHeight()) {
            int right = Math.min(rect.right + 1, bitmap.getWidth());
            for (int x = rect.left; x < right; x++) {
                bitmap.setPixel(x, rect.bottom, bitmap.getPixel(x, rect.bottom - 1));
            }
        }
    }
}
