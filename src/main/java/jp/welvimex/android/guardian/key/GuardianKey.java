/*
 * Loads the GuardianDrm native library when the class is first initialized.
 */
package jp.welvimex.android.guardian.key;

public class GuardianKey {
	public GuardianKey() {}
	
	static {
		System.loadLibrary("GuardianDrm");
	}
}
