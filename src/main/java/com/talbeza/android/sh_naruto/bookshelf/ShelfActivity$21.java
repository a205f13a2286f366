package com.talbeza.android.sh_naruto.bookshelf;

class ShelfActivity$21 implements MenuData.OnActionListener {
    final ShelfActivity activity;

    ShelfActivity$21(ShelfActivity this$0) {
        this.activity = this$0;
    }

    @Override
    public final boolean onAction() {
        // Adds to the current shelf, identified by the string form of its id, and then resets the
        // menu mode.
        ShelfUtils.addToBookshelfWithProgress(this.activity, this.activity.currentShelf.id.toString());
        ShelfActivity.setMenuMode(this.activity, 0);
        return true;
    }
}
