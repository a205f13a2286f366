package com.talbeza.android.sh_naruto.util;

import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGTaskManager;

class CoverRenderer$2 implements MGTaskManager.GetCoverImageListener {
    final CoverRenderer renderer;
    final MGOnlineContentsListItem item;

    CoverRenderer$2(CoverRenderer pv, MGOnlineContentsListItem item) {
        this.renderer = pv;
        this.item = item;
    }

    @Override
    public final void onCoverImageLoaded(String localPath, String errorCode) {
        // Same success rule as CoverRenderer$1: only "000" counts. On failure setCoverCached(true)
        // is called, then the image flag is cleared and the path applied regardless.
        if (errorCode == null || !errorCode.equals("000")) {
            item.setCoverCached(true);
        }
        item.setImageFlag(false);
        renderer.applyCoverPath(localPath);
        renderer.updateCallback.notifyUpdate();
    }
}
