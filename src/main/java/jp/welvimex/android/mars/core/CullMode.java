/*
 * Which triangle faces are culled: none, front-facing or back-facing.
 */
package jp.welvimex.android.mars.core;

public enum CullMode {
    NONE,
    FRONT,
    BACK
}
