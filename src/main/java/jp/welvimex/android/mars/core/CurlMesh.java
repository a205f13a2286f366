package jp.welvimex.android.mars.core;

import android.graphics.PointF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A page as a grid of divisions x divisions cells in normalized device coordinates. Setting a
 * curl position wraps the part of the page past the curl line around a cylinder; the vertices go
 * to a vertex array of the graphics context once one is initialized.
 */
class CurlMesh {

    /** Which part of the view the page covers: the left half, the right half or all of it. */
    enum Layout {
        LEFT,
        RIGHT,
        CENTER,
    }

    /** Radius of the curl cylinder, as a part of the view width. */
    private static final float RADIUS = 0.12f;

    private final int divisions;
    /** x, y, z of each vertex, row by row. */
    private final float[] vertices;
    @NonNull Layout layout = Layout.CENTER;
    /** Colour of the curled part's back (ARGB); 0 shows the back texture. */
    int color;
    @Nullable TextureContext frontTexture;
    @Nullable TextureContext backTexture;
    private int viewWidth = 1;
    private int viewHeight = 1;
    @Nullable private VertexArray vertexArray;

    CurlMesh(int divisions) {
        this.divisions = divisions;
        vertices = new float[(divisions + 1) * (divisions + 1) * 3];
        reset();
    }

    final void setLayout(@NonNull Layout layout) {
        this.layout = layout;
        reset();
    }

    final void setTextures(@Nullable TextureContext front, @Nullable TextureContext back) {
        frontTexture = front;
        backTexture = back;
    }

    final void setViewSize(int width, int height) {
        viewWidth = Math.max(width, 1);
        viewHeight = Math.max(height, 1);
    }

    final void initialize(@NonNull GraphicsContext context) {
        vertexArray = context.newVertexArray(vertices.length / 3);
        upload();
    }

    final void release() {
        if (vertexArray != null) {
            vertexArray.clear();
            vertexArray = null;
        }
    }

    /** Lays the page flat again. */
    final void reset() {
        float left = layout == Layout.RIGHT ? 0 : -1;
        float right = layout == Layout.LEFT ? 0 : 1;
        int i = 0;
        for (int row = 0; row <= divisions; row++) {
            float y = 1 - 2f * row / divisions;
            for (int column = 0; column <= divisions; column++) {
                vertices[i++] = left + (right - left) * column / divisions;
                vertices[i++] = y;
                vertices[i++] = 0;
            }
        }
        upload();
    }

    /**
     * Curls the page along a line through position. The tangent gives the curl's slant; the part
     * of the page on the side the curl moves to (right of the line for RIGHT_TO_LEFT) is wrapped
     * around the cylinder, and what goes past half a turn lies flat on the page's back.
     */
    final void setCurlPosition(@NonNull CurlController.CurlDirection direction,
                               @NonNull PointF position,
                               @NonNull PointF tangent) {
        reset();
        // The curl line runs along (tangent.x, tangent.y) scaled to pixels; its normal points to
        // the side that is curled.
        float lineX = tangent.x * viewWidth;
        float lineY = tangent.y * viewHeight;
        float length = (float) Math.hypot(lineX, lineY);
        float normalX;
        float normalY;
        if (length == 0) {
            normalX = 1;
            normalY = 0;
        } else {
            normalX = Math.abs(lineY) / length;
            normalY = -Math.signum(lineY) * lineX / length;
        }
        if (direction == CurlController.CurlDirection.LEFT_TO_RIGHT) {
            normalX = -normalX;
            normalY = -normalY;
        }
        float radius = RADIUS * viewWidth;
        float px = position.x * viewWidth / 2f;
        float py = position.y * viewHeight / 2f;
        for (int i = 0; i < vertices.length; i += 3) {
            float vx = vertices[i] * viewWidth / 2f;
            float vy = vertices[i + 1] * viewHeight / 2f;
            float distance = (vx - px) * normalX + (vy - py) * normalY;
            if (distance <= 0) {
                continue;
            }
            float footX = vx - normalX * distance;
            float footY = vy - normalY * distance;
            float angle = distance / radius;
            float along;
            float z;
            if (angle < Math.PI) {
                along = (float) (radius * Math.sin(angle));
                z = (float) (radius * (1 - Math.cos(angle)));
            } else {
                along = (float) -(distance - Math.PI * radius);
                z = 2 * radius;
            }
            vertices[i] = (footX + normalX * along) * 2f / viewWidth;
            vertices[i + 1] = (footY + normalY * along) * 2f / viewHeight;
            vertices[i + 2] = z * 2f / viewWidth;
        }
        upload();
    }

    private void upload() {
        VertexArray array = vertexArray;
        if (array == null) {
            return;
        }
        array.clear();
        for (int i = 0; i < vertices.length; i += 3) {
            array.addVertex3(vertices[i], vertices[i + 1], vertices[i + 2]);
        }
        // Two triangles per cell.
        for (int row = 0; row < divisions; row++) {
            for (int column = 0; column < divisions; column++) {
                int topLeft = row * (divisions + 1) + column;
                int bottomLeft = topLeft + divisions + 1;
                array.addIndex(topLeft);
                array.addIndex(bottomLeft);
                array.addIndex(topLeft + 1);
                array.addIndex(topLeft + 1);
                array.addIndex(bottomLeft);
                array.addIndex(bottomLeft + 1);
            }
        }
        array.setCount(divisions * divisions * 6);
        array.flip();
    }
}
