package com.talbeza.android.sh_naruto.bookshelf;

class ShelfActivity$25 implements MenuData.OnActionListener {
    final ShelfActivity activity;

    ShelfActivity$25(ShelfActivity this$0) {
        this.activity = this$0;
    }

    @Override
    public final boolean onAction() {
        // The main-shelf sync starts 2000 ms later. The menu mode resets right away.
        this.activity.handler2.postDelayed(new ShelfActivity$25$1(this), 2000);
        ShelfActivity.setMenuMode(this.activity, 0);
        return true;
    }
}
