/*
 * Pairs a page number with that page's rectangle at zoom 1.0, for which only the offset is
 * meaningful; equalArea compares two areas by rectangle alone.
 */
package com.talbeza.bookreader;

import android.graphics.RectF;

import androidx.annotation.NonNull;

/**
 * オフセット情報が含まれたページ区間
 *
 */
public class PageArea {
	private final int mPageNumber;
	@NonNull
	private final RectF mRect;

	PageArea(int pageNumber, @NonNull RectF rect) {
		mPageNumber = pageNumber;
		mRect = rect;
	}

	/**
	 * ページ番号を返す。
	 * @return ページ番号
	 */
	public int getPageNumber() {
		return mPageNumber;
	}

	/**
	 * ページ区間のZoom1.0時のRectを返す。オフセット情報のみ利用可能
	 * @return ページ区間のZoom1.0時のRect
	 */
	@NonNull
	public RectF getRect() {
		return mRect;
	}

	/**
	 * getRectで領域が等しいか
	 * @param area 確認対象のエリア
	 * @return 等しい場合true,それ以外false
	 */
	boolean equalArea(@NonNull PageArea area) {
		// Exact float comparison of all four edges; the page number is ignored, so two pages with
		// identical rectangles count as equal.
		return ((mRect.left == area.mRect.left)
				&& (mRect.top == area.mRect.top)
				&& (mRect.right == area.mRect.right)
				&& (mRect.bottom == area.mRect.bottom));
	}
}
