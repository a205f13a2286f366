package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

/**
 * Items still downloading are rejected just like finished or purchased ones, so all three checks
 * must stay in the OR.
 */
class StoreCommon$1 implements MGOnlineContentsListItem.ContentsStatusCheckable {
    final StoreCommon storeCommon;

    StoreCommon$1(StoreCommon storeCommon) {
        this.storeCommon = storeCommon;
    }

    // Accepts only items for which none of the three status flags is set.
    @Override
    public final boolean check(MGOnlineContentsListItem mGOnlineContentsListItem) {
        return (mGOnlineContentsListItem.isPurchased() || mGOnlineContentsListItem.isDownloaded() || mGOnlineContentsListItem.isDownloading()) ? false : true;
    }
}
