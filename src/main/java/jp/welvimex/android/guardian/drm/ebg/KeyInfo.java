/*
 * Declares an empty class with no fields or methods.
 */
package jp.welvimex.android.guardian.drm.ebg;

public class KeyInfo {
	
}
