package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.common.ContentsListStatus;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

class ContentsDetailView$ContentsDetail$15 implements
    MGOnlineContentsListItem.ContentsStatusCheckable {
    final ContentsDetailView.ContentsDetail detail;

    ContentsDetailView$ContentsDetail$15(ContentsDetailView.ContentsDetail detail) {
        this.detail = detail;
    }

    /**
     * Same status set as ContentsDetailView$4: true while downloading, queued, or waiting for
     * notification, for contents or look-inside. Any other status returns false.
     */
    @Override
    public final boolean check(final MGOnlineContentsListItem item) {
        ContentsListStatus.ContentsStatus s = item.getStatus();
        return  s == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING ||
                s == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING ||
                s == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOAD_QUEUING ||
                s == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING ||
                s == ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING ||
                s == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING;
    }
}
