package com.talbeza.android.sh_naruto.bookshelf;

/** GridViewの表示状態を問い合わせる。 */
interface BookGridStatusListener {
    /** 指定されたアダプタ位置の要素が現在表示されているか調べる。 */
    boolean isPositionVisible(int position);
    /** 最後と最初に表示されている位置の差を取得する。 */
    int getVisibleCount();
    /** 最初に表示されているアダプタ位置を返す。 */
    int getFirstVisiblePosition();
}
