/*
 * Base for store screens that registers one Observer, storeObserver, with the network connection,
 * the download service manager and the purchase contents manager while the view is attached, and
 * removes it on detach. setManager builds a StoreCommon from this screen's managers, with this
 * screen as its select-contents listener, and then begins network observation. Download-service
 * observation also follows visibility and isContentsObservable. Two flags, each under its own
 * lock, keep the network and download-service registrations from being added or removed twice.
 * Subclasses report pending downloads, and back navigation handles those downloads instead of
 * popping when the parent cannot pop.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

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

import java.util.Observable;
import java.util.Observer;

public abstract class StoreScreenBaseUseDownloadView extends StoreScreenBaseView implements StoreUtils.SelectContentsListener {

    /**
     * Stays null until setManager runs.
     */
    protected StoreCommon storeCommon;

    private final Object downloadLock = new Object();
    /**
     * True while storeObserver is registered with networkConnection, guarded by downloadLock.
     */
    private boolean observingDownloads;

    /**
     * The same instance is registered with every source, so each deleteObserver call removes
     * exactly what was added.
     */
    protected final Observer storeObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
        }
    };

    private final Object contentsLock = new Object();
    /**
     * True while storeObserver is registered with downloadServiceManager, guarded by contentsLock.
     */
    private boolean observingContents;

    /**
     * Decides whether download-service observation may start, and whether it stops when the view
     * is hidden.
     */
    protected abstract boolean isContentsObservable();

    /**
     * Called by popChildView to handle pending downloads in place of a pop.
     */
    protected abstract void onPendingDownloadsReady();
    protected abstract boolean hasPendingDownloads();

    @Override
    public void setManager(MGDownloadManager downloadManager, MGFileManager fileManager, MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseContentsManager, MGDownloadServiceManager downloadServiceManager, MGTaskManager taskManager, NetworkConnection networkConnection, MGAccountManager accountManager, SyncManager syncManager, CoinManager coinManager){
        super.setManager(downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
        // Built after super.setManager so the manager fields copied below are already set.
        storeCommon = new StoreCommon(context);
        // storeCommonで使うmanagerを設定
        storeCommon.fileManager = this.fileManager;
        storeCommon.databaseManager = this.databaseManager;
        storeCommon.purchaseContentsManager = this.purchaseContentsManager;
        storeCommon.accountManager = this.accountManager;
        storeCommon.syncManager = this.syncManager;
        storeCommon.selectContentsListener = this;

        // Starts network observation now that networkConnection may be set, since an attach before
        // setManager found it null. The flag keeps a later attach from adding the observer again.
        isTopChildAttached();
    }

    protected final void startObservingContents() {
        synchronized (contentsLock) {
            // Adds the observer only when it is not yet registered, the subclass allows it, and
            // the manager exists.
            if (!observingContents && isContentsObservable() && downloadServiceManager != null) {
                observingContents = true;
                downloadServiceManager.addObserver(storeObserver);
            }
        }
    }

    protected final void stopObservingContents() {
        synchronized (contentsLock) {
            // Removes the observer only when the subclass no longer allows observing. While
            // isContentsObservable still returns true, hiding the view keeps the registration
            // until detach.
            if (observingContents && !isContentsObservable() && downloadServiceManager != null) {
                observingContents = false;
                downloadServiceManager.deleteObserver(storeObserver);
            }
        }
    }

    /**
     * Registers storeObserver with networkConnection once. It does nothing while networkConnection
     * is null.
     */
    private void isTopChildAttached(){
        synchronized (downloadLock) {
            if (!observingDownloads && networkConnection != null) {
                observingDownloads = true;
                networkConnection.addObserver(storeObserver);
            }
        }
    }


    public StoreScreenBaseUseDownloadView(Context context) {
        super(context);
    }

    public StoreScreenBaseUseDownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Viewがタッチスクリーン上に表示された（ウィンドウへアタッチされた）ときに呼び出される
     */
    @Override
    public void onAttachedToWindow() {
        // Registers with the network, the download service and the purchase manager, and only then
        // calls super. purchaseContentsManager is dereferenced directly, so setManager must run
        // before the view is attached.
        isTopChildAttached();

        startObservingContents();

        // 課金状況更新通知APIのコールバックを受け取る
        purchaseContentsManager.addObserver(storeObserver);

        super.onAttachedToWindow();
    }

    /**
     * Viewがタッチスクリーンから消えた（ウィンドウからディタッチされた）ときに呼び出される
     */
    @Override
    public void onDetachedFromWindow() {
        // コールバック通知を受け取るのを止める
        synchronized (downloadLock) {
            // Unlike stopObservingContents, detaching drops both registrations regardless of
            // isContentsObservable.
            if (observingDownloads && networkConnection != null) {
                observingDownloads = false;
                networkConnection.deleteObserver(storeObserver);
            }
        }

        synchronized (contentsLock) {
            if (observingContents && downloadServiceManager != null) {
                observingContents = false;
                downloadServiceManager.deleteObserver(storeObserver);
            }
        }

        // 課金状況管理 APIのコールバック通知を受け取るのを止める
        purchaseContentsManager.deleteObserver(storeObserver);

        super.onDetachedFromWindow();
    }

    /**
     * Window visibility and setVisibility both start or stop download-service observation, so
     * either way of hiding the screen reaches stopObservingContents.
     */
    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            startObservingContents();
        } else {
            stopObservingContents();
        }
    }


    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            startObservingContents();
        } else {
            stopObservingContents();
        }
    }

    @Override
    public void onSelectStart() {
        // 実装しない
    }

    @Override
    public void onSelectEnd() {
        // 実装しない
    }

    /**
     * The screen can pop when the parent can, or when pending downloads are waiting to be handled
     * by popChildView.
     */
    @Override
    public final boolean canPop() {
        boolean result = super.canPop();
        if (result) {
            return true;
        }
        return hasPendingDownloads();
    }

    @Override
    public final boolean popChildView() {
        // 自身に保留中のダウンロードがある場合は、その処理を行いPopChildViewしない。
        if (!super.canPop() && this.hasPendingDownloads()) {
            // When the parent cannot pop but downloads are pending, they are handled here and true
            // is returned, so the caller treats back as consumed without a pop.
            this.onPendingDownloadsReady();
            return true;
        }
        return super.popChildView();
    }
}
