/*
 * Checked exception for license failures; Reason lists the causes a license check can report.
 */
package jp.welvimex.android.guardian.drm.ebg;

public class LicenseException extends Exception {
	private static final long serialVersionUID = 1L;
	public enum Reason {
		BROKEN,             // ライセンスが破壊されている
		SIGNATURE_MISSING,  // ライセンス署名がない
		SIGNATURE_INVALID,  // ライセンス署名の検証に失敗する
		INVALID_VERSION,    // ライセンスのバージョンが不正
		DATETIME_START,     // ライセンスの使用開始日時に達していない
		DATETIME_END,       // ライセンスの使用終了日時を超えている
		DEVICE_ID,          // デバイスIDが許可されていない
	}
}
