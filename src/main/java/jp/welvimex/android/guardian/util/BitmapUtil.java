/*
 * Holds a log tag and a two-value resize mode enum.
 */
package jp.welvimex.android.guardian.util;

public class BitmapUtil {
	private static final String TAG = "BitmapUtil";
	
	enum ResizeMode {
		Fit,
		Fill,
	};
}
