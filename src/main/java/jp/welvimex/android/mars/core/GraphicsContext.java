/*
 * Rendering surface for the viewer: it creates index and vertex arrays and sets texture, program,
 * transform, culling and depth state before draw and flush.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

public interface GraphicsContext {
    @NonNull IndexArray newIndexArray(int capacity);

    @NonNull VertexArray newVertexArray(int capacity);

    void bindTexture(int texture);

    void clear();

    void draw(@NonNull PrimitiveType type, int indexCount, int firstVertex);

    void translate(float x, float y);

    void scale(float scaleX, float scaleY);

    void setCullMode(@NonNull CullMode cullMode);

    void setDepthTest(boolean enabled);

    void useProgram(int program);

    void flush();
}
