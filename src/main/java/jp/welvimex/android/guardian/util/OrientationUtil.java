/*
 * Declares an empty utility class with no fields or methods.
 */
package jp.welvimex.android.guardian.util;

public class OrientationUtil {
}
