/*
 * Moves every listed item except the one with excludedId out of a downloading state into the
 * matching notify-waiting state: CONTENTS_DOWNLOADING becomes DOWNLOAD_NOTIFY_WAITING and
 * LOOKINSIDE_DOWNLOADING becomes LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING. Other states are left alone,
 * and 0 is always returned.
 */
package com.talbeza.android.sh_naruto.common;

import com.talbeza.android.sh_naruto.common.ContentsListStatus.ContentsStatus;

import java.util.List;

class DownloadNotifyWaitingRunner implements MGContentsManager.ContentsListOperationRunner {
    final MGPurchaseContentsManager purchaseManager;
    final String excludedId;

    DownloadNotifyWaitingRunner(final MGPurchaseContentsManager purchaseManager, final String excludedId) {
        this.purchaseManager = purchaseManager;
        this.excludedId = excludedId;
    }

    @Override
    public final int run(final List<MGOnlineContentsListItem> list) {
        for (final MGOnlineContentsListItem mgOnlineContentsListItem : list) {
            // A null excludedId matches no item, since String.equals(null) is false, so every item
            // is then processed.
            if (!mgOnlineContentsListItem.contentId.equals(this.excludedId)) {
                if (mgOnlineContentsListItem.getStatus() == ContentsStatus.CONTENTS_DOWNLOADING) {
                    mgOnlineContentsListItem.setStatus(ContentsStatus.DOWNLOAD_NOTIFY_WAITING);
                } else if (mgOnlineContentsListItem.getStatus() == ContentsStatus.LOOKINSIDE_DOWNLOADING) {
                    mgOnlineContentsListItem.setStatus(ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING);
                }
            }
        }
        return 0;
    }
}
