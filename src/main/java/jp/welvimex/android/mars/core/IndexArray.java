/*
 * Index buffer that is filled with setIndex, then uploaded and bound.
 */
package jp.welvimex.android.mars.core;

interface IndexArray {
    int size();

    void setIndex(int index, int v);

    void upload();

    void bind();

    void delete();
}
