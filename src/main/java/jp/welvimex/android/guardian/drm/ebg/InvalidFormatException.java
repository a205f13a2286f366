/*
 * Checked exception with no fields or messages of its own.
 */
package jp.welvimex.android.guardian.drm.ebg;

public class InvalidFormatException extends Exception {
	private static final long serialVersionUID = 1L;
}
