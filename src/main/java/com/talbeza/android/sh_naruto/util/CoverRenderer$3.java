package com.talbeza.android.sh_naruto.util;

import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGTaskManager;

class CoverRenderer$3 implements MGTaskManager.GetCoverImageListener {
    final CoverRenderer renderer;
    final MGOnlineContentsListItem item;

    CoverRenderer$3(CoverRenderer pv, MGOnlineContentsListItem item) {
        this.renderer = pv;
        this.item = item;
    }

    @Override
    public final void onCoverImageLoaded(String localPath, String errorCode) {
        // Only "000" counts as success; otherwise setPreviewCached(true) is called.
        // setImageFlagF(false), the path and the update notice always follow.
        if (errorCode == null || !errorCode.equals("000")) {
            item.setPreviewCached(true);
        }
        item.setImageFlagF(false);
        renderer.applyCoverPath(localPath);
        renderer.updateCallback.notifyUpdate();
    }
}
