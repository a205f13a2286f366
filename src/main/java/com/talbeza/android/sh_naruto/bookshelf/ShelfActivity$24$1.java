package com.talbeza.android.sh_naruto.bookshelf;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.sync.SyncConfig;

class ShelfActivity$24$1 implements Runnable {
    final ShelfActivity$24 action;

    ShelfActivity$24$1(ShelfActivity$24 this$1) {
        this.action = this$1;
    }

    @Override
    public void run() {
        ((PBApplication) this.action.activity.getApplication()).getSyncManager().startSync(SyncConfig.SyncType.CONTENT, false);
    }
}
