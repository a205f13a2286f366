package com.talbeza.android.sh_naruto.bookshelf;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.sync.contents.SyncTargetContents;

class ShelfActivity$22$1$1$1 implements SyncTargetContents.SyncListener {
    final ShelfActivity$22$1$1 task;

    ShelfActivity$22$1$1$1(ShelfActivity$22$1$1 this$3) {
        this.task = this$3;
    }

    @Override
    public final void onSyncResult(SyncTargetContents.SyncListener.Result ret, MGConnectionManager.MGResponse tr) {
        this.task.listener.action.activity.runOnUiThread(new ShelfActivity$22$1$1$1$1(this, ret, tr));
    }
}
