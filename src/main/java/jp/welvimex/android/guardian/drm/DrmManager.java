/*
 * Loads the GuardianDrm native library when the class is first initialized.
 */
package jp.welvimex.android.guardian.drm;

public class DrmManager {
	public DrmManager() {}
	
	static {
		System.loadLibrary("GuardianDrm");
	}
}
