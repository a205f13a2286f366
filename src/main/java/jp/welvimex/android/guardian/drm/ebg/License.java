/*
 * Declares a class that holds only a log tag constant.
 */
package jp.welvimex.android.guardian.drm.ebg;

public class License {
	private static final String TAG = "License";
}
