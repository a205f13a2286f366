/*
 * Collects a bookshelf name and description in an inflated form and checks them when the create or
 * the done button is pressed. When both pass, it writes them into the current bookshelf and
 * reports the shelf to a registered listener, with a flag that tells creation from editing. A
 * failed check shows a short toast and moves focus to the field at fault, leaving the bookshelf
 * untouched. The bookshelf field has to be assigned before any click, because onClick writes
 * straight into it.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_naruto.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * マイ本棚の作成/編集画面のビューです。
 *
 */
public class BookshelfEditView extends LinearLayout implements View.OnClickListener {
	final TextView titleView;
	final EditText  nameView;
	final EditText  descriptionView;
	final Button   createButton;
	final Button   doneButton;
	
	/**
	 * Target of the edit: onClick stores the checked name in title and the description in
	 * category, so it must be non-null before either button is clicked.
	 */
	Bookshelf bookshelf;
	private Toast toast;
	private OnEditListener editListener;
	
	public BookshelfEditView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.shelf_edit_view, this);
		
		titleView       = (TextView)findViewById(R.id.shelf_edit_view_title);
		nameView        = (EditText)findViewById(R.id.shelf_edit_name);
		descriptionView = (EditText)findViewById(R.id.shelf_edit_description);
		createButton    = (Button)  findViewById(R.id.shelf_edit_create);
		createButton.setOnClickListener(this);
		doneButton      = (Button)  findViewById(R.id.shelf_edit_done);
		doneButton.setOnClickListener(this);
	}
	
	/**
	 * 編集結果を受け取るリスナーを設定します。
	 * @param listener OnEditListener インターフェースを実装したオブジェクト
	 */
	public void setOnEditListener(OnEditListener listener) {
		editListener = listener;
	}
	
	/**
	 * 本棚の編集結果を受け取るリスナーインタフェースです。
	 *
	 */
	public interface OnEditListener {
		/**
		 * 編集結果が確定した場合に呼び出されます。
		 * @param shelf 編集結果を反映した本棚
		 * @param created 本棚の新規作成の場合は true、編集の場合は false
		 */
		public boolean onEditConfirmed(Bookshelf shelf, boolean created);
	}
	
	/*
	 * 作成/変更ボタンのクリック処理です。
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// シェルフ名のチェック（末尾の空白は取り除く）
		String text = nameView.getText().toString();
		// Lazy .+? followed by the trailing class strips spaces, tabs and newlines at the end, so
		// "Shelf \t" becomes "Shelf". When find fails, the text is kept as typed.
		Matcher match = Pattern.compile("^(.+?)[ \t\n]*$").matcher(text);
		if (match.find())
			text = match.group(1);
		
		if (text.length() == 0) {
			// 空である
			showMessage(R.string.shelf_msg_no_name);
			nameView.requestFocus();
			return;
		}
		else if (text.getBytes().length > 64) {
			// 本棚名が長すぎる
			showMessage(R.string.shelf_msg_name_too_long);
			nameView.requestFocus();
			return;
		}
		
		// 説明文のチェック
		String description = descriptionView.getText().toString();
		if (description.getBytes().length > 128) {
			// 説明文が長すぎる
			showMessage(R.string.shelf_msg_desc_too_long);
			descriptionView.requestFocus();
			return;
		}
		
		// Both branches store the same values and differ only in the created flag passed to the
		// listener, whose boolean result is not used.
		switch (v.getId()) {
		case R.id.shelf_edit_create:
			// シェルフの作成
			bookshelf.title    = text;
			bookshelf.category = description;
			if (editListener != null)
				editListener.onEditConfirmed(bookshelf, true);
			break;
		case R.id.shelf_edit_done:
			// シェルフの変更
			bookshelf.title    = text;
			bookshelf.category = description;
			if (editListener != null)
				editListener.onEditConfirmed(bookshelf, false);
			break;
		}
	}
	
	private void showMessage(int resId) {
		// Cancelling the previous toast lets a new message replace it at once instead of waiting
		// behind it.
		if (toast != null) toast.cancel();
		toast = Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT);
		toast.show();
	}
}
