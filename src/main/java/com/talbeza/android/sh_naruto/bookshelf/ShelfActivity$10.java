package com.talbeza.android.sh_naruto.bookshelf;

/**
 * Menu action that switches the current shelf to series sort and passes the shelf to
 * shelfDb.deleteShelf.
 */
class ShelfActivity$10 implements MenuData.OnActionListener {
    final ShelfActivity activity;

    ShelfActivity$10(ShelfActivity this$0) {
        this.activity = this$0;
    }

    @Override
    public final boolean onAction() {
        this.activity.currentShelf.sortType = Bookshelf.SortType.SERIES;
        this.activity.shelfDb.deleteShelf(this.activity.currentShelf);
        return true;
    }
}
