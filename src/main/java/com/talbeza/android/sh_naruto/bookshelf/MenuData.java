package com.talbeza.android.sh_naruto.bookshelf;

import android.widget.Checkable;

/**
 * ポップアップメニューウィンドウの項目データです。
 *
 */
public class MenuData implements Checkable {
	/** メニューの項目名です。 */
	String title;
	
	/** メニューの項目の補助テキストです。 */
	String desctiption;
	
	/** このメニューアイテムが選択された際に呼び出されるアクションリスナーです。 */
	OnActionListener actionListener;
	
	/**
	 * Starts unchecked. The menu adapter reads this flag to show or hide the check box.
	 */
	private boolean checked;
	
	/**
	 * コンストラクタです。
	 * 
	 * @param title メニューの項目名です。
	 * @param description メニューの項目の補助テキストです。
	 * @param listener このメニューアイテムが選択された際に呼び出されるリスナーです。
	 */
	public MenuData(String title, String description, OnActionListener listener) {
		this.title = title;
		this.desctiption = description;
		this.actionListener = listener;
		this.checked = false;
	}

	// MARK: - Checkable methods
	
	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override
	public void toggle() {
		// Toggling goes through setChecked, so an override of setChecked also sees toggles.
		setChecked(!checked);
	}

	/**
	 * メニューアイテムのアクションを受け取るリスナーです。
	 *
	 */
	public interface OnActionListener {
		/**
		 * メニューアイテムが選択された際に呼び出されます。
		 * @return アクションの結果です。
		 */
		public boolean onAction();
	}
}
