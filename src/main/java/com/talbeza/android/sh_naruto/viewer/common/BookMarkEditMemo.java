/*
 * Dialog for entering or editing a bookmark's memo, working on its own copy of the given bookmark.
 * In add mode it pre-fills a default title ending in the bookmark ID as full-width digits. In edit
 * mode it shows the existing title. The save button writes the text into the copy and hands it to
 * saveListener, which must be set before a save click. Appending or replacing at the stored
 * position is chosen by mode. The dialog closes only when the listener reports success.
 */
package com.talbeza.android.sh_naruto.viewer.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGDialogManager;

/** ブックマークのメモ入力・編集ダイアログ */
public class BookMarkEditMemo extends Dialog implements View.OnClickListener {
  private Button cancelButton;
  private Button saveButton;
  private Button clearButton;
  private EditText memoEditText;
  /**
   * Target index for the save-at callback. It stays -1 unless the public constructor sets it.
   */
  private int position = -1;
  private boolean isAddMode = false;

  /** ブックマーク追加・編集における保存先への参照子 */
  OnBookmarkSaveListener saveListener = null;
  /** 追加するブックマークの識別子 */
  private int bookMarkId = -1;

  /** 保持するブックマークのテンプレート */
  private final BookMarkListItem item;

  /**
   * The ID is reduced modulo 1000 only in add mode. In edit mode it stays -1. The dialog edits a
   * new BookMarkListItem built from the given one.
   */
  private BookMarkEditMemo(Context context, BookMarkListItem item, final int newMarkID, boolean isAdd) {
    super(context, android.R.style.Theme_Holo_Light_NoActionBar);

    this.isAddMode = isAdd;
    if (this.isAddMode) {
      this.bookMarkId = newMarkID % 1000;
    }
    this.item = new BookMarkListItem(item);
    MGDialogManager.registerDialogContext(this, context);
  }

  public BookMarkEditMemo(Context context, BookMarkListItem item, final int pos, final int newMarkID, boolean isAdd) {
    this(context, item, newMarkID, isAdd);
    this.position = pos;
    MGDialogManager.registerDialogContext(this, context);
  }

  /** {@inheritDoc} */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.bookmark_memo_edit);

    this.saveButton = (Button) findViewById(R.id.bookmarkmemo_button_save);
    this.saveButton.setOnClickListener(this);

    this.memoEditText = (EditText) findViewById(R.id.bookmarkmemo_edittext_memo);
    TextView dialogTitle = (TextView) findViewById(android.R.id.title);

    // Example: an ID of 12 gives the bookmark label string followed by "１２".
    if (isAddMode) {
      // 追加時は既定のメモを入れる
      memoEditText.setText(getContext().getString(R.string.reader_bookmark)
          + toFullWidth(Integer.toString(bookMarkId)));
      saveButton.setText(this.getContext().getResources().getString(R.string.bookmark_save));
      dialogTitle.setText(this.getContext().getResources()
          .getString(R.string.bookmark_add_bookmark));
    } else {
      // 既存のメモを表示
      memoEditText.setText(this.item.title);
      saveButton.setText(this.getContext().getResources().getString(R.string.bookmark_done));
      dialogTitle.setText(this.getContext().getResources()
          .getString(R.string.bookmark_edit_bookmark));
    }
    // The keyboard starts hidden, and the window resizes when the keyboard appears.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    // Touching outside dismisses the dialog without saving.
    this.setCanceledOnTouchOutside(true);
  }

  /**
   * Buttonにリスナが登録されている場合 クリックされたときに呼び出される
   * @param view クリックされたボタンのビュー
   */
  @Override
  public void onClick(View view) {
    if (view == this.cancelButton) {
      // キャンセルボタン押下
      this.dismiss();
    } else if (view == this.saveButton) {
      // 保存・完了ボタン押下
      this.item.title = this.memoEditText.getText().toString();

      boolean isSave;
      if (this.isAddMode) {
        isSave = this.saveListener.onSaveBookmark(this.item);
      } else {
        isSave = this.saveListener.onSaveBookmarkAt(this.item, this.position);
      }
      // 保存に成功したらダイアログを閉じる
      if (isSave) {
        this.dismiss();
      }
    } else if (view == this.clearButton) {
      // Empties the memo field without saving.
      this.memoEditText.setText(null);
    }
  }

  /**
   * 半角数字を全角数字に変換する
   *
   * @param number 数字を含んだ文字列
   * @return 数字が置き換えられた文字列
   */
  private static String toFullWidth(String number) {
    // Characters are replaced in place, so the result has the same length as the input and
    // non-digit characters are unchanged.
    StringBuilder buffer = new StringBuilder(number);

    // 1文字ずつ数字かを判定して全角数字へ変換
    for (int i = 0; i < number.length(); i++) {
      char character = number.charAt(i);

      if (character >= 0x30 && character <= 0x39) {
        // '0'からの差を全角の'０'に加える
        buffer.setCharAt(i, (char) (character - 0x30 + 0xff10));
      }
    }

    return buffer.toString();
  }
}
