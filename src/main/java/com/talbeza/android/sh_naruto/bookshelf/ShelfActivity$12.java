/*
 * Menu action that sorts the current shelf, saves its book id order, resets its sort type to NONE,
 * passes the shelf to shelfDb.deleteShelf, clears the search text and sets menu mode 3.
 */
package com.talbeza.android.sh_naruto.bookshelf;

class ShelfActivity$12 implements MenuData.OnActionListener {
    final ShelfActivity activity;

    ShelfActivity$12(ShelfActivity this$0) {
        this.activity = this$0;
    }

    @Override
    public final boolean onAction() {
        this.activity.currentShelf.sortBooks();
        Bookshelf shelf = this.activity.currentShelf;
        shelf.saveBookIds(shelf.bookInfos.ids);
        this.activity.currentShelf.sortType = Bookshelf.SortType.NONE;
        this.activity.shelfDb.deleteShelf(this.activity.currentShelf);
        // Visibility 0 is View.VISIBLE, so only the search box of the layout being shown is
        // cleared.
        if (this.activity.gridView.getVisibility() == 0) {
            this.activity.gridSearchEdit.setText("");
        } else {
            this.activity.listSearchEdit.setText("");
        }
        ShelfActivity.setMenuMode(this.activity, 3);
        return true;
    }
}
