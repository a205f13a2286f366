package com.talbeza.android.sh_naruto.bookshelf;

import android.widget.Toast;

class ShelfActivity$22$1$1 implements Runnable {
    final ShelfActivity$22$1 listener;

    ShelfActivity$22$1$1(ShelfActivity$22$1 this$2) {
        this.listener = this$2;
    }

    @Override
    public void run() {
        // Search mode is turned off even if the activity is finishing.
        ShelfActivity.toggleSearchMode(this.listener.action.activity, false);
        if (!this.listener.action.activity.isFinishing()) {
            Toast.makeText(this.listener.action.activity, "ファンクションテストが完了しました。\n総合テストを開始します。pushおよびpullを実行します。", 1).show();
            // The full sync starts only after the function test is done, and only while the
            // activity is still alive.
            this.listener.val$sync.sync(new ShelfActivity$22$1$1$1(this));
        }
    }
}
