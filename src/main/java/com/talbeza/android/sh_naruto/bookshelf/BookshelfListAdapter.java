/*
 * Supplies list rows for the user's own bookshelves, held in a shared BookshelfArray, showing each
 * shelf's title and category. Which controls a row shows depends on an edit mode set by
 * BookshelfListView. In mode 4 the row's check icon toggles the shelf's modified flag, which
 * serves as its checked state. The delete button passes the row to an OnRemoveListener.
 * getCheckedCount lets the list view refuse actions while any shelf is checked.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;

/**
 * マイ本棚リスト表示のための BaseAdapter です。
 * 
 */
class BookshelfListAdapter extends BaseAdapter {
	// MARK: Members
	
	private final LayoutInflater inflater;
	private final int itemLayoutRes;
	private final BookshelfArray shelves;
	
	/** 削除リクエストを受け取るリスナーです。 */
	OnRemoveListener removeListener;
	
	/** 編集モードです。 {@link BookshelfListView#setEditMode(int)} も参照してください。 */
	int editMode = 0;
	
	/**
	 * コンストラクタです。
	 * @param context コンテキスト
	 * @param shelves マイ本棚のリスト
	 */
	public BookshelfListAdapter(Context context, BookshelfArray shelves) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.inflater = inflater;
		this.itemLayoutRes = R.layout.shelf_listitem;
		this.shelves = shelves;
	}

	// MARK: - BaseAdapter methods

	@Override
	public int getCount() {
		// Only the user's own shelves count as rows; the header rows that BookshelfListView adds
		// are not part of this adapter.
		return shelves.countMyShelves();
	}

	@Override
	public Object getItem(int position) {
		return shelves.getBookshelf(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/*
	 * シェルフアイテムのビューを生成します。
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		View       v = view;
		ImageView  checkIcon;
		TextView   nameView;
		TextView   descriptionView;
		ImageView  rightArrow;
		ImageView  moved;
		Button     deleteButton;

		if (v == null)
			v = inflater.inflate(itemLayoutRes, null);
		
		checkIcon       = (ImageView)v.findViewById(R.id.shelf_check_icon);
		nameView        = (TextView) v.findViewById(R.id.shelf_name);
		descriptionView = (TextView) v.findViewById(R.id.shelf_description);
		rightArrow      = (ImageView)v.findViewById(R.id.shelf_right_arrow);
		moved           = (ImageView)v.findViewById(R.id.shelf_move_image);
		deleteButton    = (Button)   v.findViewById(R.id.shelf_delete);

		// Listeners are replaced on every call, because a recycled row view would otherwise keep
		// the position of the row it was first built for.
		checkIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// チェックマークがトグルされた
				Bookshelf shelf = shelves.getBookshelf(position);
				// modified serves as the row's checked flag; notifyDataSetChanged redraws the row
				// so the icon and delete button follow it.
				shelf.modified = !shelf.modified;
				notifyDataSetChanged();
			}});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 削除依頼クリック
				shelves.selectBookshelf(position);
				// The listener receives the position converted by BookshelfArray.offsetIndex, not
				// the raw row position.
				if (removeListener != null) removeListener.onRemoved(BookshelfArray.offsetIndex(position));
				notifyDataSetChanged();
			}}
		);
		
		Bookshelf shelf = shelves.getBookshelf(position);
		nameView.setText(shelf.title);
		descriptionView.setText(shelf.category);
		
		// Only modes 0, 1 and 4 are handled; any other value leaves whatever visibilities a
		// recycled view already had. Mode 1 hides every control, and mode 0 shows just the arrow.
		switch (editMode) {
		case 1:
			checkIcon.setVisibility(View.GONE);
			rightArrow.setVisibility(View.GONE);
			moved.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			break;
		case 0:
			checkIcon.setVisibility(View.GONE);
			rightArrow.setVisibility(View.VISIBLE);
			moved.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			break;
		case 4:
			checkIcon.setVisibility(View.VISIBLE);
			// A checked shelf shows the delete button in place of the move image; an unchecked one
			// shows the reverse.
			if (shelf.modified) {
				checkIcon.setBackgroundResource(R.drawable.option_shelf_del_vert);
				deleteButton.setVisibility(View.VISIBLE);
				moved.setVisibility(View.GONE);
			}
			else {
				checkIcon.setBackgroundResource(R.drawable.option_shelf_del_land);
				deleteButton.setVisibility(View.GONE);
				moved.setVisibility(View.VISIBLE);
			}
			rightArrow.setVisibility(View.GONE);
			break;
		}
		return v;
	}
	
	/**
	 * チェックの入っている本棚の数を返します。
	 * @return チェックの入っている本棚の数
	 */
	public final int getCheckedCount() {
		int count = 0;
		// Scans every entry of shelves.bookshelves, so a shelf counts whenever its modified flag
		// is set, whatever the current mode.
		for (Bookshelf shelf : shelves.bookshelves) {
			if (shelf.modified) count++;
		}
		return count;
	}

	/**
	 * リムーバー（本棚を削除する依頼の受け取り手）のためのリスナーインターフェース
	 * @see BookshelfListAdapter#removeListener
	 */
	public interface OnRemoveListener {
		public void onRemoved(int index);
	}
}
