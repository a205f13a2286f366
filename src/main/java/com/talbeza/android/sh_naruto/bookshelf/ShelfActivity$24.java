package com.talbeza.android.sh_naruto.bookshelf;

class ShelfActivity$24 implements MenuData.OnActionListener {
    final ShelfActivity activity;

    ShelfActivity$24(ShelfActivity this$0) {
        this.activity = this$0;
    }

    @Override
    public final boolean onAction() {
        // The content sync starts 2000 ms later. The menu mode resets right away.
        this.activity.handler2.postDelayed(new ShelfActivity$24$1(this), 2000);
        ShelfActivity.setMenuMode(this.activity, 0);
        return true;
    }
}
