package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.common.ContentsListStatus;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

class ContentsDetailView$4
    implements            MGOnlineContentsListItem.ContentsStatusCheckable {

    ContentsDetailView$4(ContentsDetailView view) {
        this.view = view;
    }

    /**
     * True while the item is downloading, queued, or waiting for its download notification, for
     * both full contents and look-inside. Any other status, including null, returns false.
     */
    @Override
    public final boolean check(MGOnlineContentsListItem item) {
        ContentsListStatus.ContentsStatus status = item.getStatus();
        return status == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING ||
               status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING ||
               status == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOAD_QUEUING ||
               status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING ||
               status == ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING ||
               status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING;
    }

    final ContentsDetailView view;
}
