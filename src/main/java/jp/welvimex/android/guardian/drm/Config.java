/*
 * Declares an empty configuration class with no fields or methods.
 */
package jp.welvimex.android.guardian.drm;

public class Config {
}
