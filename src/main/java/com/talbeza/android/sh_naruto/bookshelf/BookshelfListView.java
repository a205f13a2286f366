/*
 * Builds the bookshelf picker. setUp adds a header row for each leading ALL_SHELF or SERIES_SHELF
 * entry, then an add-shelf header, then attaches a BookshelfListAdapter over the shelves from
 * BookshelfDB. setEditMode switches among modes 0, 1 and 4: it hides or shows header content,
 * clears selections and sets the title. onItemClick turns a tapped position into a
 * ShelfChangeListListener callback whose meaning depends on the mode. setUp must run before
 * setEditMode and before the removal listener is set, since both use the adapter.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.util.ImageViewUtil;

import java.util.ArrayList;

/**
 * マイ本棚リストビューです。
 * 
 */
public class BookshelfListView extends LinearLayout
								implements AdapterView.OnItemClickListener {
	BookshelfListAdapter  adapter;
	BookshelfArray        shelves;

	/**
	 * Inner shelf views of the fixed header rows, kept so setEditMode can hide them in modes 1 and
	 * 4 while the header rows themselves stay in the list.
	 */
	private final ArrayList<View> shelfViews = new ArrayList<View>();
	private Toast toast;
	private BookBaseView listView;
	private TextView       titleView;
	private View           addShelfView;
	/**
	 * Number of header rows, fixed in setUp. Positions below it are headers, and the next
	 * countMyShelves positions are shelves.
	 */
	private int            headerCount;
	
	private ShelfChangeListListener changeListListener;
	
	/**
	 * 本棚選択を受け取るリスナーです。
	 */
	public interface ShelfChangeListListener {
		/**
		 * 本棚が選択された場合に呼び出されます。
		 * @param shelf 選択された本棚ですが、本棚以外の項目を選択した場合は null になります。
		 */
		public void onShelfSelected(Bookshelf shelf);

		/**
		 * 本棚の選択が確定した場合に呼び出されます。
		 * @param shelves 選択された本棚のリストです。
		 */
		public boolean onShelvesSelected(ArrayList<Bookshelf> shelves);

		/**
		 * 本棚の種類が選択された場合に呼び出されます。
		 * @param shelfIndex 種類を示すインデックス値です。
		 */
		public void onShelfIndexSelected(int shelfIndex);
	}
	
	/**
	 * コンストラクタです。
	 * @param context
	 * @param attrs
	 */
	public BookshelfListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * ビューを初期化します。
	 * 
	 * @param shelves 本棚の配列です。
	 */
	public final void setUp(ArrayList<Bookshelf> shelves) {
		listView = (BookBaseView)findViewById(R.id.shelf_listview);
		
		// 表示の先頭に付加するヘッダ
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The loop stops at the first shelf of any other type, so only the leading run of fixed
		// shelves becomes headers; fixed shelves further down are skipped.
		for (Bookshelf shelf : shelves) {
			// 常駐の本棚を追加する
			if (shelf.shelfType != Bookshelf.ShelfType.ALL_SHELF && shelf.shelfType != Bookshelf.ShelfType.SERIES_SHELF)
				break;
			View v;
			// シリーズ本棚とそれ以外でレイアウトを切り替える
			if(shelf.shelfType == Bookshelf.ShelfType.SERIES_SHELF) {
				v = inflater.inflate(R.layout.shelf_listitem_header_for_series_shelf, null);
			} else {
				v = inflater.inflate(R.layout.shelf_listitem_header, null);
			}
			TextView t = (TextView)v.findViewById(R.id.shelf_name);
			t.setText(shelf.title);
			t = (TextView)v.findViewById(R.id.shelf_description);
			t.setText(shelf.category);
			shelfViews.add(v.findViewById(R.id.shelf_bookshelf));
			listView.addHeaderView(v);
		}
		
		// 新しい本棚を作成するボタンを追加する
		View v = inflater.inflate(R.layout.shelf_listitem_add_menu, null);
		addShelfView = v.findViewById(R.id.shelf_add_shelf);
		listView.addHeaderView(v);
		
		// アダプタを作成する
		BookshelfDB.getInstance();
		// The adapter gets its own BookshelfArray over the database shelves. The list passed to
		// setUp only feeds the headers.
		this.shelves = new BookshelfArray(BookshelfDB.getShelves());
		Context context = getContext();
		adapter = new BookshelfListAdapter(context, this.shelves);
		listView.setAdapter(adapter);
		// Read after all headers are added, so it counts the fixed shelf headers plus the
		// add-shelf header.
		headerCount = listView.getHeaderViewsCount();
		
		// リスナーを接続する
		listView.setOnItemClickListener(this);
		
		titleView = (TextView)findViewById(R.id.shelf_list_title);
	}
	
	/**
	 * 編集モードを設定します。
	 * @param editMode 0（本棚の切り替え）, 1（本棚の選択）, 4（本棚の編集）のいずれかを指定してください。
	 */
	public void setEditMode(int editMode) {
		// The adapter's mode is set first so that the final notifyDataSetChanged redraws rows for
		// the new mode. setUp must already have run, or adapter is null.
		adapter.editMode = editMode;
		switch (editMode) {
		case 0:
			// 本棚を表示し、本棚の作成ボタンを格納する
			for (View v : shelfViews)
				v.setVisibility(View.VISIBLE);
			addShelfView.setVisibility(View.GONE);
			shelves.clearSelections();
			listView.setHeaderDividersEnabled(false);
			listView.setFooterDividersEnabled(false);
			titleView.setText(R.string.shelf_menu_change);
			break;
		case 1:
			// 本棚を格納し、本棚の作成ボタンを格納する
			for (View v : shelfViews)
				v.setVisibility(View.GONE);
			addShelfView.setVisibility(View.GONE);
			shelves.clearSelections();
			listView.setHeaderDividersEnabled(false);
			listView.setFooterDividersEnabled(false);
			titleView.setText(R.string.shelf_select_shelf);
			break;
		case 4:
			// 本棚を格納し、本棚の作成ボタンを表示する
			for (View v : shelfViews)
				v.setVisibility(View.GONE);
			addShelfView.setVisibility(View.VISIBLE);
			shelves.clearSelections();
			listView.setHeaderDividersEnabled(true);
			listView.setFooterDividersEnabled(true);
			titleView.setText(R.string.shelf_menu_edit);
			break;
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * データベースから最新のデータを取得し、本棚配列をリロードします。
	 */
	public final void reloadShelves() {
		BookshelfDB.getInstance();
		// Replaces the list inside the BookshelfArray the adapter reads, so the adapter sees the
		// new shelves on its next refresh without being rebuilt.
		shelves.bookshelves = BookshelfDB.getShelves();
	}
	
	/**
	 * 本棚が削除された場合に呼び出されるリスナーを設定します。
	 * @param listener OnRemoveListener インターフェースを実装するリスナーです。
	 */
	public void setOnRemovedShelfListener(BookshelfListAdapter.OnRemoveListener listener) {
		// A call made before setUp is ignored, because the adapter does not exist yet.
		if (adapter != null) adapter.removeListener = listener;
	}

	/**
	 * 本棚選択を受け取るリスナーを接続します。
	 * @param listener ShelfChangeListListener インターフェースを実装するリスナーです。
	 */
	public void setShelfChangeListListener(ShelfChangeListListener listener) {
		changeListListener = listener;
	}
	
	/*
	 * アイテムがクリックされた場合の処理です。
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
		switch (adapter.editMode) {
		case 0:
			// 選択されたインデックスを通知する
			if (BookshelfArray.specialIndex < which)
				--which;
			if (changeListListener != null) changeListListener.onShelfIndexSelected(which);
			break;
		case 1:
			// ヘッダ/フッタは選択できない
			if (isHeaderPosition(which) || isFooterPosition(which))
				return;
			// 選択されたアイテムをリストで「コミット」する
			ArrayList<Bookshelf> chosen = new ArrayList<Bookshelf>();
			// which is the raw list position including headers, and it is passed to getBookshelfAt
			// as is.
			chosen.add(shelves.getBookshelfAt(which));
			if (changeListListener != null) changeListListener.onShelvesSelected(chosen);
			break;
		case 4:
			// 本棚が選択された場合の処理
			if (isHeaderPosition(which)) {
				// Among the header rows only the one at BookshelfArray.specialIndex acts; taps on
				// other headers do nothing.
				boolean headerSelected = (which == BookshelfArray.specialIndex);
				if (headerSelected) {
					// Starting a new shelf is refused with a toast while any shelf is checked, and
					// no callback is made.
					if (adapter.getCheckedCount() > 0) {
						// チェックの入っている本棚がある
						if (toast != null) toast.cancel();
						toast = Toast.makeText(getContext(), R.string.shelf_msg_cannot_add_myshelf, Toast.LENGTH_SHORT);
						toast.show();
						return;
					}
					if (changeListListener != null) changeListListener.onShelfSelected(null);
				}
			}
			else {
				// フッタの場合は null を通知する
				Bookshelf shelf = null;
				// Positions past the last shelf are reported as null, as the special header is.
				if (!isFooterPosition(which))
					shelf = shelves.getBookshelfAt(which);
				if (changeListListener != null) changeListListener.onShelfSelected(shelf);
			}
			break;
		}
	}
	
	/*
	 * レイアウトツリーからデタッチされた場合のイベントです。
	 * @see android.view.ViewGroup#onDetachedFromWindow()
	 */
	@Override
	public void onDetachedFromWindow() {
		// Image views are released before the superclass handles the detach.
		ImageViewUtil.releaseImageViews(this);
		super.onDetachedFromWindow();
	}
	
	/*
	 * レイアウトツリーにアタッチされた場合のイベントです。
	 * @see android.view.ViewGroup#onAttachedToWindow()
	 */
	@Override
	public void onAttachedToWindow() {
		// listView stays null until setUp runs, so the relayout is skipped for a view attached
		// before setup.
		if (listView != null) listView.requestLayout();
		super.onAttachedToWindow();
	}
	
	/*
	 * ヘッダ位置かどうかを判定します
	 */
	private boolean isHeaderPosition(int which) {
		if (which < headerCount) {
			return true;
		}
		return false;
	}
	
	/*
	 * フッタ位置かどうかを判定します
	 */
	private boolean isFooterPosition(int which) {
		// Example: with headerCount 3 and 5 shelves, positions 3 to 7 are shelves and positions 8
		// onward count as footer.
		if ((which - headerCount) >= shelves.countMyShelves()) {
			return true;
		}
		return false;
	}
}
