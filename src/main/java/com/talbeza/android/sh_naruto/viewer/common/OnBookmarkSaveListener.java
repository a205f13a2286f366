package com.talbeza.android.sh_naruto.viewer.common;

/**
 * Viewerによらない共通の「しおり保存」機能のインターフェース
 */

interface OnBookmarkSaveListener {

    /**
     * しおりを保存する
     * @param bookmarkListItem しおり情報
     * @return しおりが追加できたらtrue
     */
    boolean onSaveBookmark(BookMarkListItem bookmarkListItem);

    /**
     * 指定インデックスが示す位置でしおりを保存する
     * @param bookmarkListItem しおり情報
     * @param requestPageIndex リクエストされたページ
     * @return しおりが追加できたらtrue
     */
    boolean onSaveBookmarkAt(BookMarkListItem bookmarkListItem, int requestPageIndex);

}
