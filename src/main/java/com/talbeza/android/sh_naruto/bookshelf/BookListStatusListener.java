/*
 * Lets the adapter ask its list which rows are on screen.
 */
package com.talbeza.android.sh_naruto.bookshelf;

interface BookListStatusListener {

    public boolean isPositionVisible(int position);

    public int getVisibleCount();

    public int getFirstVisiblePosition();
}
