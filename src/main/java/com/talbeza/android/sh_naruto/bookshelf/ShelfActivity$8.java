package com.talbeza.android.sh_naruto.bookshelf;

class ShelfActivity$8 implements MenuData.OnActionListener {
    final ShelfActivity activity;

    ShelfActivity$8(ShelfActivity this$0) {
        this.activity = this$0;
    }

    @Override
    public final boolean onAction() {
        // Sets last-open-date sort on the current shelf and passes the shelf to
        // shelfDb.deleteShelf.
        this.activity.currentShelf.sortType = Bookshelf.SortType.LAST_OPEN_DATE;
        this.activity.shelfDb.deleteShelf(this.activity.currentShelf);
        return true;
    }
}
