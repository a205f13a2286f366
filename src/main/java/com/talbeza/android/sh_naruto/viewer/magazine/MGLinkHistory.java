package com.talbeza.android.sh_naruto.viewer.magazine;

public class MGLinkHistory {
	/** リンク番号。type == 1のとき使用する */
	public int link;

	/** ページ番号。type == 0のとき使用する */
	public int page;

	/** リンク履歴としての種別。0はページの履歴、1はリンクの履歴であることを表す */
	public int type;

	/**
	 * pageをもとにページの履歴を生成して戻り値として返す。
	 * 
	 * @param page
	 * @return type == 0のMGLinkHistory
	 */
	public static MGLinkHistory fromPage(int page) {
		MGLinkHistory history = new MGLinkHistory();
		history.type = 0;
		history.page = page;
		return history;
	}

	/**
	 * linkをもとにリンクの履歴を生成して戻り値として返す。
	 * 
	 * @param link
	 * @return type == 1のMGLinkHistory
	 */
	public static MGLinkHistory fromLink(int link) {
		MGLinkHistory history = new MGLinkHistory();
		history.type = 1;
		history.link = link;
		return history;
	}
}
