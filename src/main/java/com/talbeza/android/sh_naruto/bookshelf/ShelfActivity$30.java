package com.talbeza.android.sh_naruto.bookshelf;

import android.util.Log;

import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

import java.util.List;

class ShelfActivity$30 implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {
    List contentIds;
    ShelfActivity activity;

    @Override
    public final void onResult(boolean confirmed) {
        if (confirmed) {
            BookshelfBatchDownload bbd = this.activity.batchDownload;
            int comicCount = 0;
            int otherCount = 0;
            // Only online items that are downloadable are counted. Null items and others are
            // skipped.
            for (String contentId : (List<String>) this.contentIds) {
                MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
                if (item != null && BookshelfBatchDownload.isDownloadable(item)) {
                    if (item.isComicOrMagazine()) {
                        comicCount++;
                    } else {
                        otherCount++;
                    }
                }
            }
            BookshelfBatchDownload.ConditionType condition;
            // Estimated space is 5 MiB (5242880) per other item plus 50 MiB (52428800) per comic
            // or magazine. With 2 comics and 3 others that is 100 + 15 = 115 MiB. The counts are
            // cast to long before multiplying.
            if (MGFileManager.hasSpaceFor((((long) otherCount) * 5242880L) + (((long) comicCount) * 52428800L))) {
                condition = BookshelfBatchDownload.ConditionType.CONDITION_OK;
            } else if (MGFileManager.getAvailableSize() <= 10485760L) {
                condition = BookshelfBatchDownload.ConditionType.CONDITION_FATAL_NG_DISK_SPACE_TOO_SHORTAGE;
            } else {
                condition = BookshelfBatchDownload.ConditionType.CONDITION_NG_DISK_SPACE_SHORTAGE;
            }
            if (condition == BookshelfBatchDownload.ConditionType.CONDITION_OK) {
                condition = BookshelfBatchDownload.ConditionType.CONDITION_OK;
            }
            // All three listed conditions start the download. Only a value outside them is logged
            // and ignored.
            switch (condition) {
                case CONDITION_FATAL_NG_DISK_SPACE_TOO_SHORTAGE:
                case CONDITION_NG_DISK_SPACE_SHORTAGE:
                case CONDITION_OK:
                    ShelfActivity.startBatchDownloadNow(this.activity);
                    return;
                default:
                    Log.e("PUBLIS",
                            "ShelfActivity:requestBatchDownload() batch download condition is invalid. :  "
                            .concat(String.valueOf(condition)));
                    return;
            }
        }
    }

    @Override
    public final void onCancel2() {
    }
}
