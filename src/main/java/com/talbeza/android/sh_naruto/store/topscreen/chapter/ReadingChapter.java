/*
 * Starts reading an episode and decides whether an episode is inside the free range. The
 * constructor takes every manager from the application object, so the activity's application
 * context must be a PBApplication. Each startReading call builds a fresh SeriesCommon from those
 * managers and the user code. It copies isOffline into readByCoin and starts the billing flow for
 * the content ID. isFreeChapter is a static check with no state, used by EpisodeListAdapter to
 * mark episodes as read.
 */
package com.talbeza.android.sh_naruto.store.topscreen.chapter;

import android.app.Activity;
import android.text.TextUtils;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.store.SeriesCommon;
import com.talbeza.android.sh_naruto.sync.SyncManager;

public class ReadingChapter {
    private Activity activity;
    private SeriesCommon seriesCommon;
    private boolean isFreeOnly = true;
    private MGDatabaseManager databaseManager;
    private MGPurchaseContentsManager contentsManager;
    private CoinManager coinManager;
    private SyncManager syncManager;
    private MGDownloadManager downloadManager;
    private MGDownloadServiceManager downloadServiceManager;
    private MGFileManager fileManager;
    /**
     * Set before startReading; it is passed on as SeriesCommon.readByCoin.
     */
    boolean isOffline = false;
    public ReadingChapter(Activity activity) {
        this.activity = activity;
        PBApplication application = (PBApplication)activity.getApplicationContext();
        databaseManager = application.getDatabaseManager();
        contentsManager = application.getContentsManager();
        coinManager = application.getCoinManager();
        syncManager = application.getSyncManager();
        downloadManager = application.getDownloadManager();
        downloadServiceManager = application.getDownloadServiceManager();
        fileManager = application.getFileManager();
    }
    public final void startReading(String ceid, boolean isFreeOnly,String userCode) {
        // A null or empty content ID returns before any state changes.
        if (TextUtils.isEmpty(ceid)) {
            return;
        }
        this.isFreeOnly = isFreeOnly;
        seriesCommon = new SeriesCommon(activity,
                                        databaseManager,
                                        contentsManager,
                                        syncManager,
                                        downloadServiceManager,
                                        downloadManager,
                                        fileManager,
                                        coinManager,
                userCode);
        seriesCommon.readByCoin = isOffline;
        seriesCommon.startBillingFlow(ceid, null, null);
    }
    /**
     * For example, lastFreeOrder 705 with showFree true gives a limit of 5: free 3 returns true
     * and free 6 false. lastFreeOrder 5 with showFree true returns false, and lastFreeOrder 0
     * always returns false.
     */
    public static boolean isFreeChapter(int lastFreeOrder, int free, boolean showFree) {
        if (lastFreeOrder == 0) {
            return false;
        }
        // Orders above 700 belong to the mono edition
        boolean t_showFree = (lastFreeOrder > 700);
        if (showFree != t_showFree) {
            return false;
        }
        int maxFreeNumber;
        if (lastFreeOrder > 700) {
            maxFreeNumber = (lastFreeOrder - 700);
        } else {
            maxFreeNumber = lastFreeOrder;
        }
        // The limit is inclusive, so free equal to the limit is still free.
        if (free > maxFreeNumber) {
            return false;
        }
        return true;
    }
}
