/*
 * Menu action that clears the shelf selection, toggles the view mode and then returns to menu mode
 * 0; returning true marks the action handled.
 */
package com.talbeza.android.sh_naruto.bookshelf;

class ShelfActivity$20 implements MenuData.OnActionListener {
    final ShelfActivity activity;

    ShelfActivity$20(ShelfActivity this$0) {
        this.activity = this$0;
    }

    @Override
    public final boolean onAction() {
        ShelfActivity.clearShelfSelection(this.activity);
        this.activity.toggleViewMode();
        ShelfActivity.setMenuMode(this.activity, 0);
        return true;
    }
}
