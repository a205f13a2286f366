package com.talbeza.android.sh_naruto.util;

import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGTaskManager;

class CoverRenderer$1 implements MGTaskManager.GetCoverImageListener {
    final CoverRenderer renderer;
    final MGOnlineContentsListItem item;

    CoverRenderer$1(CoverRenderer pv, MGOnlineContentsListItem item) {
        this.renderer = pv;
        this.item = item;
    }

    @Override
    public final void onCoverImageLoaded(String localPath, String errorCode) {
        // Only errorCode "000" counts as success; null or any other code sets the placeholder
        // flag. The steps below run in both cases, so localPath is applied even on failure.
        if (errorCode == null || !errorCode.equals("000")) {
            // 表紙ファイル取得に失敗
            item.setPlaceholderShown(true);
        }
        item.setRegistered(false);
        renderer.applyCoverPath(localPath);
        renderer.updateCallback.notifyUpdate();
    }
}
