/*
 * Collects getters for thirteen manager objects in one interface, so code can reach accounts,
 * coins, downloads, network, billing, sync, database, files and the other services through a
 * single reference. It holds no state or logic; each implementation decides which object every
 * getter returns.
 */
package com.talbeza.android.sh_naruto;

import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.PpvManager;
import com.talbeza.android.sh_naruto.common.TakeoverManager;
import com.talbeza.android.sh_naruto.inapp_billing.BillingManager;
import com.talbeza.android.sh_naruto.sync.SyncManager;

/**
 * Without an access modifier, only types in this package can implement or use it.
 */
interface PBContext {

    MGAccountManager getAccountManager();

    CoinManager getCoinManager();

    TakeoverManager getTakeoverManager();

    MGDownloadManager getDownloadManager();

    MGDownloadServiceManager getDownloadServiceManager();

    NetworkConnection getNetworkConnection();

    MGPurchaseContentsManager getContentsManager();

    MGTaskManager getTaskManager();

    /**
     * Billing and sync types come from their own packages; the rest come from common.
     */
    BillingManager getBillingManager();

    PpvManager getPpvManager();

    SyncManager getSyncManager();

    MGDatabaseManager getDatabaseManager();

    MGFileManager getFileManager();
}
