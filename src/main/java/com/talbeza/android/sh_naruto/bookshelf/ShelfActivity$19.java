/*
 * Menu action that only switches the activity to menu mode 2 and returns true to mark the action
 * handled.
 */
package com.talbeza.android.sh_naruto.bookshelf;

class ShelfActivity$19 implements MenuData.OnActionListener {
    final ShelfActivity activity;

    ShelfActivity$19(ShelfActivity this$0) {
        this.activity = this$0;
    }

    @Override
    public final boolean onAction() {
        ShelfActivity.setMenuMode(this.activity, 2);
        return true;
    }
}
