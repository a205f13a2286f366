package com.talbeza.android.sh_naruto.bookshelf;

import android.widget.Toast;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.sync.contents.bookshelf.BookShelfSync;
import com.talbeza.android.sh_naruto.sync.contents.bookshelf.BookShelfSync$10;

class ShelfActivity$22 implements MenuData.OnActionListener {
    final ShelfActivity activity;

    ShelfActivity$22(ShelfActivity this$0) {
        this.activity = this$0;
    }

    @Override
    public final boolean onAction() {
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, "ファンクションテストを開始します", 1).show();
        PBApplication app = (PBApplication) this.activity.getApplication();
        MGAccountManager accountManager = app.getAccountManager();
        BookShelfSync sync = new BookShelfSync();
        app.getDownloadManager();
        app.getDownloadServiceManager();
        sync.initialize(this.activity.contentsManager3, this.activity.databaseManager, accountManager, app.getDeviceId_2(), "SHXM04A", "2.1.6");
        BookShelfSync.SyncFunctionTestListener listener = new ShelfActivity$22$1(this, sync);
        // Without test data the test completes at once; otherwise it runs on a worker thread
        String testData = sync.getFunctionTestData();
        // In this branch the listener runs synchronously, before setMenuMode below. Its work is
        // still posted through runOnUiThread.
        if (testData == null) {
            listener.onTestComplete();
        } else {
            new Thread(new BookShelfSync$10(sync, testData, listener)).start();
        }
        ShelfActivity.setMenuMode(this.activity, 0);
        return true;
    }
}
