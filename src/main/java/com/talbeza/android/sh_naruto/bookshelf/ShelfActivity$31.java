package com.talbeza.android.sh_naruto.bookshelf;

import android.widget.Toast;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.sync.SyncConfig;
import com.talbeza.android.sh_naruto.sync.SyncNotifyData;

import java.util.Observable;
import java.util.Observer;

class ShelfActivity$31 implements Observer {
    final ShelfActivity activity;

    ShelfActivity$31(ShelfActivity this$0) {
        this.activity = this$0;
    }

    @Override
    public void update(Observable o, Object arg) {
        SyncNotifyData data = (SyncNotifyData) arg;
        // Any state other than SYNC_START ends listening.
        if (data.state != SyncNotifyData.State.SYNC_START) {
            this.activity.syncManager.removeObserverForType(this, SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL);
        } else if (data.result == SyncNotifyData.Result.RESULT_NG_ALREADY_STARTED) {
            Toast.makeText(this.activity, R.string.shelf_msg_batch_download_cancel, 0).show();
            this.activity.syncManager.removeObserverForType(this, SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL);
        }
    }
}
