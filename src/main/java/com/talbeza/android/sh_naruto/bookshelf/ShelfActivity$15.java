package com.talbeza.android.sh_naruto.bookshelf;

class ShelfActivity$15 implements BookshelfEditView.OnEditListener {
    final ShelfActivity activity;

    ShelfActivity$15(ShelfActivity this$0) {
        this.activity = this$0;
    }

    @Override
    public final boolean onEditConfirmed(Bookshelf newBookshelf, boolean isAdd) {
        // The list is locked first so it is not used while being changed.
        ShelfActivity.lockShelfList(this.activity, true);
        BookshelfListView listView = this.activity.shelfListView;
        if (!isAdd) {
            // Replace the shelf that has the same id as the edited one
            BookshelfArray shelfArray = listView.shelfArray;
            String shelfId = newBookshelf.id.toString();
            int size = shelfArray.shelves.size();
            for (int i = 0; i < size; i++) {
                if (shelfArray.shelves.get(i).id.toString().equals(shelfId)) {
                    shelfArray.shelves.set(i, newBookshelf);
                    BookshelfDB.getInstance().deleteShelf(newBookshelf);
                    break;
                }
            }
        } else {
            BookshelfArray shelfArray = listView.shelfArray;
            // A new shelf is appended and the whole list is re-sorted. The sorted result replaces
            // the old list.
            shelfArray.shelves.add(newBookshelf);
            shelfArray.shelves = ShelfUtils.sortShelves(shelfArray.shelves);
            BookshelfDB.getInstance().deleteShelf(newBookshelf);
        }
        ShelfActivity.refreshEditView(this.activity, this.activity.editView);
        this.activity.showShelfChangeList();
        this.activity.shelfListView.setEditMode(4);
        return true;
    }
}
