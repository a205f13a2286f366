package com.talbeza.android.sh_naruto.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talbeza.android.sh_naruto.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ポップアップメニューウィンドウです。
 * 
 */
public class MenuView extends LinearLayout {
	MenuListAdapter  adapter;
	private ListView       listView;
	
	/**
	 * If a key is reused, the map keeps only the newest item, but both items stay in the list.
	 */
	final HashMap<Object, MenuData> itemsByKey = new HashMap<Object, MenuData>();
	
	/**
	 * コンストラクタです。
	 * @param context
	 * @param attrs
	 */
	public MenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * ビューを初期化します。
	 * @param items メニューの項目です。
	 * @param listener 項目がクリックされた場合のリスナーです。
	 */
	public final void setItems(ArrayList<MenuData> items, final OnItemClickListener listener) {
		// This must run before addItem or addKeyedItem, which use the adapter created here.
		listView = (ListView)findViewById(R.id.shelf_menu_list);
		
		// アダプタを作成する
		Context context = getContext();
		adapter = new MenuListAdapter(context, items);
		listView.setAdapter(adapter);
		
		// リスナーを接続する
		// The item's own action runs first; the listener is told only when the action returns true.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (performItemAction(position)) {
					listener.onItemClick(adapter.items.get(position));
				}
			}
		});
	}
	
	/**
	 * メニューアイテムを追加します。
	 * @param item 追加する項目オブジェクトです。
	 */
	public final void addItem(MenuData item) {
		adapter.addItem(item);
	}
	
	/**
	 * キー付きのメニューアイテムを追加します。
	 * @param key メニューアイテムのキーです。
	 * @param item 追加する項目オブジェクトです。
	 */
	public final void addKeyedItem(Object key, MenuData item) {
		adapter.addItem(item);
		itemsByKey.put(key, item);
	}
	
	/**
	 * 指定した項目の action を実行します。
	 * @param which 項目番号
	 * @return アクションの結果です。範囲外の項目やアクションのない項目では true を返します。
	 */
	public final boolean performItemAction(int which) {
		// A position out of range, or an item without a listener, returns true.
		MenuListAdapter listAdapter = adapter;
		if (which < 0 || which >= listAdapter.items.size())
			return true;
		MenuData item = listAdapter.items.get(which);
		MenuData.OnActionListener l = item.actionListener;
		if (l != null)
			return l.onAction();
		else
			return true;
	}
	
	/**
	 * 項目がクリックされ、そのアクションが true を返した場合のリスナーです。
	 */
	public interface OnItemClickListener {
		void onItemClick(MenuData data);
	}

	/*
	 * レイアウトツリーにアタッチされた場合のイベントです。
	 * @see android.view.ViewGroup#onAttachedToWindow()
	 */
	@Override
	public void onAttachedToWindow() {
		// The list is relaid out only after setItems has assigned it.
		super.onAttachedToWindow();
		if (listView == null)
			return;
		listView.requestLayout();
	}
}
