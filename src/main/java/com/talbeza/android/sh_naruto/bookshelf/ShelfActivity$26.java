package com.talbeza.android.sh_naruto.bookshelf;

import android.widget.Toast;

import com.talbeza.android.sh_naruto.sync.SyncConfig;

class ShelfActivity$26 implements MenuData.OnActionListener {
    final ShelfActivity activity;

    ShelfActivity$26(ShelfActivity this$0) {
        this.activity = this$0;
    }

    @Override
    public final boolean onAction() {
        int nextInterval;
        String intervalStr = this.activity.databaseManager.getStringPreference("BOOK_SHELF_SYNC_INTERVAL");
        // Toggles the sync interval. Null or "300" gives 10; any other stored value, including
        // "10", gives 300.
        if (intervalStr == null || intervalStr.equals("300")) {
            nextInterval = 10;
        } else {
            nextInterval = 300;
        }
        // The value is stored as a string and also pushed to syncManager, so the new interval
        // applies without a restart.
        this.activity.databaseManager.putStringPreference("BOOK_SHELF_SYNC_INTERVAL", Integer.toString(nextInterval));
        Toast.makeText(this.activity, nextInterval + "秒に切り替えました", 0).show();
        this.activity.syncManager.setSyncInterval(SyncConfig.SyncType.CONTENT, nextInterval);
        ShelfState.setInitialized(false);
        return false;
    }
}
