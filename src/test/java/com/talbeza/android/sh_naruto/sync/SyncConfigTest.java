package com.talbeza.android.sh_naruto.sync;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talbeza.android.sh_naruto.sync.batchdownload.SyncTargetDownloadContents;
import com.talbeza.android.sh_naruto.sync.content_list.item.SyncTargetOnlineContentsListItem;
import com.talbeza.android.sh_naruto.sync.content_list.user_depend.SyncTargetContentsListUserDepended;
import com.talbeza.android.sh_naruto.sync.contents.SyncTargetContents;
import com.talbeza.android.sh_naruto.sync.main_shelf.SyncTargetMainShelf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Each sync type reaches its own target; the list-item target no longer hides the user-depended one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SyncConfigTest {
    @Test
    public void everyTypeHasItsOwnTarget() {
        assertTrue(SyncConfig.getTarget(SyncConfig.SyncType.CONTENT) instanceof SyncTargetContents);
        assertTrue(SyncConfig.getTarget(SyncConfig.SyncType.CONTENTSLIST_CONTENTS_LIST_ITEM) instanceof SyncTargetOnlineContentsListItem);
        assertTrue(SyncConfig.getTarget(SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND) instanceof SyncTargetContentsListUserDepended);
        assertTrue(SyncConfig.getTarget(SyncConfig.SyncType.MAIN_SHELF) instanceof SyncTargetMainShelf);
        assertTrue(SyncConfig.getTarget(SyncConfig.SyncType.DOWNLOAD_CONTENT_ALL) instanceof SyncTargetDownloadContents);
        assertNull(SyncConfig.getTarget(SyncConfig.SyncType.DUMMY));
    }
}
