package com.talbeza.android.sh_naruto.store;

import android.content.Context;

import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.sync.SyncManager;

/**
 * What a store web screen is made from: the page to load and the page shown when it fails.
 * Subclasses create their own kind of {@link StoreViewBuilder.BuildViewInfo}.
 */
public abstract class StoreWebViewFragmentInfo {
    /** the page to load */
    public String url;
    /** the page loaded when {@link #url} fails */
    public String fallbackUrl;

    /** Copies the web settings onto the build info. */
    protected final void configure(StoreViewBuilder.BuildViewInfo buildViewInfo) {
        buildViewInfo.url = url;
        buildViewInfo.fallbackUrl = fallbackUrl;
    }

    public abstract StoreViewBuilder.BuildViewInfo createBuildInfo(
            Context context, MGDownloadManager downloadManager, MGFileManager fileManager, MGDatabaseManager databaseManager,
            MGPurchaseContentsManager purchaseContentsManager, MGDownloadServiceManager downloadServiceManager,
            MGTaskManager taskManager, NetworkConnection networkConnection, MGAccountManager accountManager,
            SyncManager syncManager, CoinManager coinManager);
}
