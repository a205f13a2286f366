/*
 * Feeds the popup menu list from a list of MenuData items held by reference, so items added
 * through addItem or by the caller land in the same list. Each row shows the item's title and
 * auxiliary text. A check box appears only when the item is checked.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;

import java.util.ArrayList;

/**
 * ポップアップメニューリスト表示のための BaseAdapter です。
 * 
 */
public class MenuListAdapter extends BaseAdapter {
	ArrayList<MenuData> items;
	/** The item that carries the check mark, or null. */
	MenuData checkedItem;
	private int  itemLayoutRes;
	private LayoutInflater inflater;
	MenuData lastItem;
	
	/**
	 * コンストラクタです。
	 * @param items メニューの項目です。
	 */
	public MenuListAdapter(Context context, ArrayList<MenuData> items) {
		this.itemLayoutRes = R.layout.shelf_menu_listitem;
		this.items = items;
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// MARK: - BaseAdapter methods

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position; MenuView reads adapter.items directly instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/*
	 * メニューアイテムのビューを生成します。
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View       v = view;
		TextView   title;
		TextView   description;
		CheckBox   checkBox;

		if (v == null)
			v = inflater.inflate(itemLayoutRes, null);
		
		title        = (TextView)v.findViewById(R.id.shelf_func_title);
		description  = (TextView)v.findViewById(R.id.shelf_func_desc);
		checkBox      = (CheckBox)v.findViewById(R.id.shelf_func_check_box);

		title.setText(items.get(position).title);
		description.setText(items.get(position).desctiption);
		// An unchecked row hides the box with GONE rather than unchecking it, so a recycled row
		// shows no leftover check.
		if (items.get(position).isChecked()) {
			checkBox.setVisibility(View.VISIBLE);
			checkBox.setChecked(true);
		}
		else {
			checkBox.setVisibility(View.GONE);
		}
		
		return v;
	}
	

	/**
	 * メニューアイテムを追加します。
	 * @param item 項目オブジェクトです。
	 */
	public final void addItem(MenuData item) {
		// Appends to the same list the caller passed to the constructor.
		items.add(item);
	}
}
