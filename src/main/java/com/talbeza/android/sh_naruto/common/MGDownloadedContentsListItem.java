/*
 * Holds an immutable record of one downloaded content: its ID, its lock flag, and its version
 * string converted to a number by MGContentsManager.parseVersionNumber.
 */
package com.talbeza.android.sh_naruto.common;

/**
 * ダウンロード済みコンテンツの情報を保持するクラス
 */
public class MGDownloadedContentsListItem {

	public final String contentId; // ID
	public final boolean isLocked;  // ロック状態
	public final int valueCode;	// バージョン情報

	public MGDownloadedContentsListItem(String contentId, boolean isLocked, String version) {
		this.contentId = contentId;
		this.isLocked = isLocked;
		this.valueCode = MGContentsManager.parseVersionNumber(version);
	}
}
