/*
 * Primitive kinds for drawing: separate triangles or one triangle strip.
 */
package jp.welvimex.android.mars.core;

public enum PrimitiveType {
    TRIANGLES,
    TRIANGLE_STRIP
}
