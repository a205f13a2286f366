package jp.welvimex.android.mars.core;

/**
 * Vertices take two or three float coordinates, and indices are added separately.
 */
interface VertexArray {

    void clear();

    void addVertex2(float f, float f1);

    void addVertex3(float f, float f1, float f2);

    void addIndex(int i);

    void flip();

    void setCount(int i);

    void bind();
}
