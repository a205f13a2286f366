package com.talbeza.android.sh_naruto.bookshelf;

import android.widget.Toast;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.sync.contents.contentsinfo.ContentsInfoJsonTools;
import com.talbeza.android.sh_naruto.sync.contents.contentsinfo.ContentsInfoSync;

import java.io.ByteArrayInputStream;

class ShelfActivity$23 implements MenuData.OnActionListener {
    final ShelfActivity activity;

    ShelfActivity$23(ShelfActivity this$0) {
        this.activity = this$0;
    }

    @Override
    public final boolean onAction() {
        PBApplication app = (PBApplication) this.activity.getApplication();
        ContentsInfoSync sync = new ContentsInfoSync();
        MGAccountManager accountManager = app.getAccountManager();
        app.getNetworkConnection();
        app.getDownloadManager();
        app.getDownloadServiceManager();
        sync.init(this.activity.contentsManager3, this.activity.databaseManager, accountManager, app.getDeviceId_2(), "SHXM04A", "2.1.6");
        String jsonString = ContentsInfoJsonTools.toJsonString(sync.buildJsonData());
        // getBytes() uses the platform default charset, which is UTF-8 on Android, so the bytes
        // match what the parser reads.
        sync.applyData(ContentsInfoSync.parseJsonData(new ByteArrayInputStream(jsonString.getBytes())));
        // Duration 0 is Toast.LENGTH_SHORT.
        Toast.makeText(this.activity, "完了しました", 0).show();
        ShelfActivity.setMenuMode(this.activity, 0);
        return true;
    }
}
