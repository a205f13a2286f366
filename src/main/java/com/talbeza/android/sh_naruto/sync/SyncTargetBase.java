/*
 * SyncManager calls targets through this contract: initialize hands over the managers, and
 * setRequestInterface lets a target query the manager's state. sync reports its outcome through
 * the listener's onResult, and until then the type counts as syncing. After a result,
 * shouldSyncNow and getIntervalSeconds decide whether the next run is scheduled.
 */
package com.talbeza.android.sh_naruto.sync;

import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;

/*
 * 各種情報の同期処理のインターフェース。
 */
public interface SyncTargetBase {
	// 同期処理に必要なManagerの参照をセットする
	void initialize(MGFileManager fileManager, MGPurchaseContentsManager purchaseContentsManager,
					MGDatabaseManager databaseManager, MGAccountManager accountManager,
					NetworkConnection networkConnection,
					MGDownloadManager downloadManager, MGDownloadServiceManager downloadServiceManager,
					SyncManager syncManager, String userId);

	// 同期結果
	enum Result
	{
		/**
		 * SyncManager records a sync time only for RESULT_OK and RESULT_OK_NOUPDATE, and reports
		 * RESULT_NG_WITH_DATABASE as a plain RESULT_NG.
		 */
		RESULT_OK,
		RESULT_OK_NOUPDATE,
		RESULT_NG_WITH_NETWORK,
		RESULT_NG_WITH_DATABASE,
		RESULT_NG_BAD_CONDITION,
		RESULT_NG,
	}

	interface SyncTargetListener
	{
		void onResult(Result result, MGConnectionManager.MGResponse response);
	}

	/**
	 * Called on the manager's sync thread. The listener may be called from another thread.
	 */
	void sync(SyncConfig.SyncType type, SyncTargetListener listener);
	void setRequestInterface(SyncManager.SyncManagerRequestInterface requestInterface);
	// API用のTypeからこのターゲットが対象かの判定を行う
	boolean isTarget(SyncConfig.SyncType type);
	// 起動時同期を行うターゲットかを返す
	boolean isStartupTarget();
	/**
	 * Offline targets, like startup targets, are held back until startup. startPendingSyncs starts
	 * the first one.
	 */
	boolean isOfflineTarget();
	/**
	 * Given in seconds. 0 makes startPendingSyncs start the sync at once.
	 */
	int getRetryInterval();
	// ターゲットクラスが独自に条件をチェックする場合に呼ばれる。
	boolean isAvailable();
	/**
	 * Returning true makes the manager schedule the next run after getIntervalSeconds.
	 */
	boolean shouldSyncNow();
	int getIntervalSeconds(); // 同期を行う間隔（秒）
	int getDelaySeconds(); // 前回の同期を行ってから次の同期を行うまでの間隔（ミリ秒）
	boolean resetState(); // 強制的に次の同期実行を促すための状態リセット
}
