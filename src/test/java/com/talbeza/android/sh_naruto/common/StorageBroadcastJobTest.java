package com.talbeza.android.sh_naruto.common;

import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talbeza.android.sh_naruto.PBApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Storage: when the system reports that a removable storage was unmounted, StorageManager
 * checks the storages again and its broadcasts (the target list changed; the update result, OK
 * while the download target stays usable) reach a screen listening with the filters of
 * MGFileManager (as MainActivity, CustomActivity and SettingDownloadTargetActivity do).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class StorageBroadcastJobTest {

    @Test
    public void unmountNoticeReachesTheScreensAsTargetListChangeAndUpdateResult() {
        PBApplication app = JobTestSupport.app();
        final List<String> received = new ArrayList<String>();
        BroadcastReceiver screen = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        };
        app.registerReceiver(screen, MGFileManager.getStateIntentFilter());
        app.registerReceiver(screen, MGFileManager.getMediaIntentFilter());

        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///storage/sdcard1")));
        JobTestSupport.await(() -> received.size() >= 2, 10000);

        assertTrue(received.toString(), received.contains(StorageManager.ACTION_DOWNLOAD_TARGET_ITEM_LIST_CHANGED));
        assertTrue(received.toString(), received.contains(StorageManager.ACTION_STORAGE_UPDATE_RESULT_OK));
    }
}
