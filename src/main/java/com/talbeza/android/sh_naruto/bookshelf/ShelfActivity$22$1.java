package com.talbeza.android.sh_naruto.bookshelf;

import com.talbeza.android.sh_naruto.sync.contents.bookshelf.BookShelfSync;

class ShelfActivity$22$1 implements BookShelfSync.SyncFunctionTestListener {
    final ShelfActivity$22 action;
    final BookShelfSync val$sync;

    ShelfActivity$22$1(ShelfActivity$22 this$1, BookShelfSync bookShelfSync) {
        this.action = this$1;
        this.val$sync = bookShelfSync;
    }

    @Override
    public final void onTestComplete() {
        this.action.activity.runOnUiThread(new ShelfActivity$22$1$1(this));
    }
}
