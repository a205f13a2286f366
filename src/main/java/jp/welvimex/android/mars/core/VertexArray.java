/*
 * Accumulates 2D or 3D vertices and indices, with operations to clear, flip, set a count and bind.
 */
package jp.welvimex.android.mars.core;

interface VertexArray {

    void clear();

    void addVertex2(float x, float y);

    void addVertex3(float x, float y, float z);

    void addIndex(int index);

    void flip();

    void setCount(int count);

    void bind();
}
