package com.talbeza.android.sh_naruto.common;

import com.talbeza.android.sh_naruto.common.ContentsListStatus.ContentsStatus;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem.ContentsStatusCheckable;

class MGContentsManager$4 implements ContentsStatusCheckable
{
    final MGContentsManager manager;

    MGContentsManager$4(MGContentsManager manager)
    {
        this.manager = manager;
    }

    @Override
    public boolean check(MGOnlineContentsListItem item)
    {
        ContentsStatus status = item.getStatus();
        if (status != ContentsStatus.LOOKINSIDE_DOWNLOADED
            && status != ContentsStatus.CONTENTS_DOWNLOAD_QUEUING
            && status != ContentsStatus.CONTENTS_DOWNLOADING
            && status != ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING
            && status != ContentsStatus.DOWNLOAD_NOTIFY_WAITING
            && status != ContentsStatus.DOWNLOAD_WAITING
            && status != ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING
            && status != ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING
            && status != ContentsStatus.LOOKINSIDE_DOWNLOADING
            && status != ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
