/*
 * Declares an empty final utility class with no members.
 */
package jp.welvimex.android.guardian.util;

public final class LogUtil {
}
