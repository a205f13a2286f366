/*
 * Declares a class that holds only a log tag constant.
 */
package jp.welvimex.android.guardian.drm;

public class DrmUtil {
	private static final String TAG = "DrmUtil";
}
