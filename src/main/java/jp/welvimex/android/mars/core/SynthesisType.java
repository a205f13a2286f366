/*
 * Three synthesis choices: fill each half, equal scale or join at centre.
 */
package jp.welvimex.android.mars.core;

public enum SynthesisType {
    FILL_EACH_HALF,
    EQUAL_SCALE,
    JOIN_CENTER
}
