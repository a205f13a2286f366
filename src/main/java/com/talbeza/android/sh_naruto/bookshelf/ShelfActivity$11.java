package com.talbeza.android.sh_naruto.bookshelf;

/**
 * Menu action that switches the current shelf to genre sort and passes the shelf to
 * shelfDb.deleteShelf.
 */
class ShelfActivity$11 implements MenuData.OnActionListener {
    final ShelfActivity activity;

    ShelfActivity$11(ShelfActivity this$0) {
        this.activity = this$0;
    }

    @Override
    public final boolean onAction() {
        this.activity.currentShelf.sortType = Bookshelf.SortType.GENRE;
        this.activity.shelfDb.deleteShelf(this.activity.currentShelf);
        return true;
    }
}
