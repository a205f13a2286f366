/*
 * Draws solid-coloured rectangles with the fixed-function GL10 pipeline by turning texturing off,
 * setting the current colour, drawing a quad and turning texturing back on.
 */
package jp.welvimex.android.chogazo.core.util;

import android.graphics.Color;
import android.graphics.RectF;

import javax.microedition.khronos.opengles.GL10;

import jp.welvimex.android.ramen.Ramen;
import jp.welvimex.android.ramen.Size;

/**
 * Plain coloured drawing on GL10.
 */
public final class Gl {
    private Gl() {
    }

    public static void setColor(GL10 gl, int color) {
        // Scales each ARGB channel from 0-255 to 0-1, e.g. 0x80FF0000 gives red 1, green 0, blue 0
        // and alpha about 0.5.
        gl.glColor4f(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f,
                Color.alpha(color) / 255f);
    }

    public static void resetColor(GL10 gl) {
        gl.glColor4f(1f, 1f, 1f, 1f);
    }

    public static void unbindTexture(GL10 gl) {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }

    public static void drawRect(GL10 gl, int color, Size screen, RectF rect) {
        drawRectAt(gl, color, screen, rect.left, rect.top, rect.width(), rect.height());
    }

    public static void drawRectAt(GL10 gl, int color, Size screen, float x, float y, float width, float height) {
        unbindTexture(gl);
        setColor(gl, color);
        Ramen.drawQuad(gl, screen, x, y, width, height);
        // Texturing is switched back on but the colour stays set; call resetColor before drawing
        // textures that must not be tinted by it.
        gl.glEnable(GL10.GL_TEXTURE_2D);
    }
}
