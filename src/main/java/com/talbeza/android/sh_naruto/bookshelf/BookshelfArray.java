/*
 * Wraps the list of Bookshelf objects behind the shelf list and maps positions onto it in two
 * ways: shelf indexes shifted by headerOffset, and row positions where the special row at
 * specialIndex has no entry. It also counts MY_SHELF entries and resets every modified flag.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 本棚情報の配列クラス。本棚一覧の各項目に対応する。<br>
 * 本棚一覧の特殊な項目の位置は、{@link #specialIndex}に格納されている値を参照する。
 */
public class BookshelfArray {

	/* ===== クラス定数 ===== */
	public static final int specialIndex = 2;	// 本棚一覧における特殊な項目のインデックス
	/**
	 * Shelf index 0 maps to list position 2, so positions 0 and 1 are never reached through
	 * getBookshelf or selectBookshelf.
	 */
	private static final int headerOffset = 2;	// 本棚インデックスをArrayList上のインデックスに変換する際に加算する値

	/* ===== メンバ変数 ===== */
	ArrayList<Bookshelf> bookshelves = null;

	/* ===== メソッド ===== */
	/**
	 * 唯一のコンストラクタ
	 * @param bookshelves 1項目に対して1つのBookshelfインスタンスが構築されたArrayList
	 */
	public BookshelfArray(ArrayList<Bookshelf> bookshelves)
	{
		// The list is stored by reference, so later changes the caller makes to it show through
		// every method here.
		this.bookshelves = bookshelves;
	}
	
	/**
	 * マイ本棚の数を数えて返す
	 * @return マイ本棚の数
	 */
	public final int countMyShelves()
	{
		int count = 0;
		// An empty list gives 0, while a null list throws NullPointerException here and in the
		// other methods that read it.
		for (Bookshelf bookshelf : bookshelves) {
			if (bookshelf.shelfType == Bookshelf.ShelfType.MY_SHELF) {
				++count;
			}
		}
		return count;
	}
	
	/**
	 * 内部のArrayListに格納されている各Bookshelfに対し、modifiedフィールドにfalseを代入する
	 */
	public final void clearSelections()
	{
		for (Bookshelf bookshelf : bookshelves) {
			bookshelf.modified = false;
		}
	}
	
	/**
	 * 引数のインデックス値を内部的に使用する形式に変換して返す
	 */
	public static int offsetIndex(int index)
	{
		// Static form of the shift that getBookshelf and selectBookshelf apply, e.g. 3 becomes 5.
		return index + headerOffset;
	}

	/**
	 * 本棚インスタンスを取得。
	 * @param index 本棚インデックス
	 * @return ArrayList上でindexにheaderOffsetを加算した位置にある本棚
	 * @throws IndexOutOfBoundsException 変換後のインデックスがArrayListの範囲外だった場合
	 */
	public final Bookshelf getBookshelf(int index) throws IndexOutOfBoundsException
	{
		try {
			// There is no range check before get, so a negative or too large shifted index raises
			// IndexOutOfBoundsException, which is rethrown unchanged.
			return bookshelves.get(index + headerOffset);
		} catch (IndexOutOfBoundsException e) {
			// 例外はそのまま呼び出し元へ送出する
            throw e;
		}
	}
	
	/**
	 * 本棚一覧を表すリストの項目に対応する本棚インスタンスを返す。
	 * @param index 本棚一覧のリストにおける項目のインデックス
	 * @return indexが特殊項目の位置を指していれば、Nullを返す。それ以外ではindexが指す位置に対応する本棚。
	 * 特殊項目より後ろのindexは1つ前の要素に対応付けられる。
	 * @throws IndexOutOfBoundsException 変換後のインデックスがArrayListの範囲外だった場合
	 */
	public final Bookshelf getBookshelfAt(int index) throws IndexOutOfBoundsException
	{
		// The special row has no Bookshelf, so callers get null and must check for it.
		if (specialIndex == index) {
			return null;
		}
		try {
			// Rows after the special one shift back by one: row 1 reads position 1, row 3 reads
			// position 2, and row 4 reads position 3. No headerOffset is applied here.
			int modifiedIndex = (specialIndex < index) ? index - 1 : index;
			return bookshelves.get(modifiedIndex);
		} catch (IndexOutOfBoundsException e) {
			// 例外はそのまま呼び出し元へ送出する
            throw e;
		}
	}
	
	/**
	 * 本棚を取得し、本棚リストとともにBookshelfDBに渡す。
	 * @param index {@link #getBookshelf(int)}メソッドと同じ形式の本棚インデックス値
	 * @return 取得した本棚
	 * @throws IndexOutOfBoundsException 変換後のインデックスがArrayListの範囲外だった場合
	 */
	public final Bookshelf selectBookshelf(int index) throws IndexOutOfBoundsException
	{
		Bookshelf selectedShelf = null;
		try {
			selectedShelf = bookshelves.get(index + headerOffset);
		} catch (IndexOutOfBoundsException e) {
			// 例外はそのまま呼び出し元へ送出する
            throw e;
		}
		
		// Runs only after the lookup succeeds. It passes the whole list and the fetched shelf to
		// removeShelf on the BookshelfDB from getInstance, then returns the shelf.
		BookshelfDB.getInstance().removeShelf(bookshelves, selectedShelf);
		
		return selectedShelf;
	}
}
