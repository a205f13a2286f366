/*
 * Declares a class that holds only a log tag constant.
 */
package jp.welvimex.android.guardian.util;

public class Rsa {
	private static final String TAG = "Rsa";
}
