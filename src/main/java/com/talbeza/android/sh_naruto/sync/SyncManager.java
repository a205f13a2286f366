/*
 * Runs syncs per type: startSync checks the conditions under the manager lock inside a
 * contents-list operation, then starts a SyncRunnable on its own low-priority thread. The run
 * stays in runningTasks until the target's listener reports a result. That result may update
 * lastSyncTimes and may schedule the next run on a single-thread scheduled executor, with
 * delayedFutures holding the pending delayed start for each type. Notifications are posted through
 * a Handler to the type's observable and to DUMMY's. purchaseContentsManager must be set before
 * startSync, and the other manager fields before setupTargets, which hands them to the targets.
 */
package com.talbeza.android.sh_naruto.sync;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.talbeza.android.sh_naruto.bookshelf.ShelfState;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;

import java.util.HashMap;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class SyncManager {

	/**
	 * RESULT_ALREADY_STARTED means a still-pending delayed start could not be cancelled.
	 * RESULT_NG_NOT_SUPPORTED means no target claims the type.
	 */
	public enum RequestSyncDelayedResult
	{
		RESULT_OK,
		RESULT_ALREADY_STARTED,
		RESULT_NG_NOT_SUPPORTED,
	}

	/**
	 * Pairs the future that runs on the sync thread with its runnable. This lets cancelSync cancel
	 * the future and still ask whether run() got past its start check.
	 */
	class SyncTask
	{
		public SyncTask(FutureTask<Void> future, SyncRunnable runnable)
		{
			this.future = future;
			this.runnable = runnable;
		}
		boolean cancelled = false;
		final FutureTask<Void> future;
		final SyncRunnable runnable;
	}

	private final SyncNotify notify;
	/**
	 * Holds one entry per type from the moment startSync registers it until onResult, or a cancel
	 * before start, removes it. isSyncing reports only whether an entry is present. Guarded by the
	 * manager lock.
	 */
	private final HashMap<SyncConfig.SyncType, SyncTask> runningTasks;
	private final ScheduledExecutorService delayedExecutor;
	/**
	 * Holds the pending delayed start for each type. The delayed runnable removes its own entry
	 * before it calls startSync.
	 */
	private final HashMap<SyncConfig.SyncType, ScheduledFuture<Void>> delayedFutures;
	private final SyncManagerRequestInterface requestInterface;

	public volatile boolean running = true;
	//起動完了している場合はtrue
	public volatile boolean startedUp = false;
	/**
	 * Set by an activity's onPause and cleared by resume() in onResume, so it is true only while
	 * no screen of the app is shown. Targets read it through isSuspended.
	 */
	public volatile boolean paused = false;

	public volatile MGFileManager fileManager;
	public volatile MGPurchaseContentsManager purchaseContentsManager;
	public volatile MGDatabaseManager databaseManager;
	public volatile MGAccountManager accountManager;
	public volatile NetworkConnection networkConnection;
	public volatile MGDownloadManager downloadManager;
	public volatile MGDownloadServiceManager downloadServiceManager;

	public volatile String userId;

	private final Context context;
	/**
	 * new Handler() binds to the looper of the thread that builds the manager, so every observer
	 * notification runs on that thread. That thread must have a Looper.
	 */
	private final Handler handler = new Handler();

	class SyncRunnable implements Runnable
	{
		/**
		 * Read and written only under the manager lock. It is set only after run() confirms the
		 * task is still registered and not cancelled.
		 */
		private boolean started = false;
		private final SyncConfig.SyncType type;

		SyncRunnable(SyncConfig.SyncType type)
		{
			this.type = type;
		};

		public final boolean isStarted()
		{
			synchronized(SyncManager.this)
			{
				return started;
			}
		}

		@Override
		public void run() {
			// The check and the flag are set together under the lock, so cancelSync sees either a
			// started run, which ends through onResult, or an unstarted one, which it ends itself.
			// Without the lock, both could send SYNC_END.
			synchronized(SyncManager.this)
			{
				SyncTask task = runningTasks.get(type);
				// The entry is missing or its future is cancelled when cancelSync got here first.
				// In the unstarted case cancelSync has already sent START and END, so this path
				// returns silently.
				if(task==null || task.future.isCancelled())
				{
					return;
				}
				started = true;
			}
			notifyResult(type, SyncNotifyData.State.SYNC_START, SyncNotifyData.Result.RESULT_OK, null);
			SyncTargetBase target = SyncConfig.getTarget(type);
			SyncTargetBase.SyncTargetListener listener = new SyncTargetBase.SyncTargetListener()
			{
				@Override
				public final void onResult(final SyncTargetBase.Result result, final MGConnectionManager.MGResponse response) {
					// The target may call onResult from any thread. The lock guards runningTasks
					// and lastSyncTimes.
					synchronized(SyncManager.this)
					{
						// Removing the entry first means scheduleSyncIfNeeded, and any later
						// startSync, see the type as idle rather than already started.
						runningTasks.remove(type);
						SyncNotifyData.Result notifyResult;
						switch (result)
						{
							case RESULT_OK:
								notifyResult = SyncNotifyData.Result.RESULT_OK;
								// Only RESULT_OK and RESULT_OK_NOUPDATE record a time. After a
								// failure the older time stays, so the interval check is not
								// pushed back.
								lastSyncTimes.put(type, System.currentTimeMillis());
								break;
							// The database failure has no notify result of its own and is reported
							// as RESULT_NG, like any value not listed.
							case RESULT_NG_WITH_DATABASE:
							case RESULT_NG:
								notifyResult = SyncNotifyData.Result.RESULT_NG;
								break;
							case RESULT_NG_BAD_CONDITION:
								notifyResult = SyncNotifyData.Result.RESULT_NG_BADCONDITION;
								break;
							case RESULT_NG_WITH_NETWORK:
								notifyResult = SyncNotifyData.Result.RESULT_NG_WITH_NETWORK;
								break;
							case RESULT_OK_NOUPDATE:
								notifyResult = SyncNotifyData.Result.RESULT_OK_NOUPDATE;
								lastSyncTimes.put(type, System.currentTimeMillis());
								break;
							default:
								notifyResult = SyncNotifyData.Result.RESULT_NG;
								break;
						}
						scheduleSyncIfNeeded(type);
						notifyResult(type, SyncNotifyData.State.SYNC_END, notifyResult, response);
					}
				}
			};
			target.sync(type, listener);
		}
	}

	// 同期処理中のターゲットからSyncManagerの状態を参照するためのインターフェース
	public interface SyncManagerRequestInterface {
		boolean isTaskCancelled(SyncConfig.SyncType type);
		boolean isTaskStarted(SyncConfig.SyncType type);
		Context getContext();
		boolean isRunning();
		// 画面が表示されていない(paused)場合にtrue
		boolean isSuspended();
		// 起動完了前で同期が保留されている場合にtrue
		boolean isSyncPending();
		// 本棚のロック中(編集中)の場合にtrue
		boolean isShelfEditing();
	}

	/**
	 * Holds the wall-clock milliseconds of the last successful sync per type. A missing entry
	 * counts as 0 in getRemainingSeconds.
	 */
	private final HashMap<SyncConfig.SyncType, Long> lastSyncTimes;

	/**
	 * Posting keeps observers off the sync thread. Each event reaches the type's observable and
	 * also DUMMY's observable, which collects every type.
	 */
	private void notifyResult(final SyncConfig.SyncType type, final SyncNotifyData.State state, final SyncNotifyData.Result result, final MGConnectionManager.MGResponse response)
	{
		//各Observerへの通知は非同期に行う
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Observers run while the manager lock is held, so a slow observer stalls every
				// locked call made from other threads.
				synchronized(SyncManager.this)
				{
					notify.observables.get(type).notifyResult(state, result, response);
					notify.observables.get(SyncConfig.SyncType.DUMMY).notifyResult(state, result, response);
				}
			}
		});
	}

	public SyncManager(Context context)
	{
		this.context = context;
		// A single thread at minimum priority runs the delayed starts one after another.
		this.delayedExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setPriority(Thread.MIN_PRIORITY);
				return t;
			}
		});
		this.runningTasks = new HashMap<SyncConfig.SyncType, SyncTask>(SyncConfig.getTargetCount());
		this.delayedFutures = new HashMap<SyncConfig.SyncType, ScheduledFuture<Void>>(SyncConfig.getTargetCount());
		this.lastSyncTimes = new HashMap<SyncConfig.SyncType, Long>(SyncConfig.getTargetCount());
		this.notify = new SyncNotify();
		this.requestInterface = new SyncManagerRequestInterface()
		{
			@Override
			public final boolean isTaskCancelled(SyncConfig.SyncType type)
			{
				synchronized(SyncManager.this)
				{
					SyncTask task = runningTasks.get(type);
					if(task.future.isCancelled())
					{
						return true;
					}
					return false;
				}
			}
		@Override
		public final boolean isTaskStarted(SyncConfig.SyncType type)
		{
			synchronized(SyncManager.this)
			{
				SyncTask task = runningTasks.get(type);
				if(task == null)
				{
					return false;
				}
				if(task.runnable.isStarted())
				{
					return true;
				}
				return false;
			}
		}
		@Override
		public final Context getContext()
		{
			return context;
		}
		@Override
		public final boolean isRunning() {
			return running;
		}
		@Override
		public final boolean isSuspended() {
			return paused;
		}
		@Override
		public final boolean isSyncPending() {
			return !startedUp;
		}
		@Override
		public final boolean isShelfEditing() {
			return ShelfState.isInitialized();
		}
		};
	}

	/**
	 * Passes the current field values to every type that has a target, so call it after the fields
	 * and userId are set. A target that claims several types gets initialize once for each.
	 */
	public final void setupTargets()
	{
		for (SyncConfig.SyncType type : SyncConfig.SyncType.values())
		{
			SyncTargetBase target = SyncConfig.getTarget(type);
			if(target != null)
			{
				target.initialize(fileManager, purchaseContentsManager, databaseManager,
						accountManager, this.networkConnection, downloadManager, downloadServiceManager,
						this, this.userId);
			}
		}
	}

	// 指定のsyncTypeが同期中の場合にtrueを返す.Runnableがまだ始まっていなくても同期中ならtrue
	public final synchronized boolean isSyncing(SyncConfig.SyncType syncType)
	{
		return runningTasks.containsKey(syncType);
	}

	/**
	 * The observer is added before startSync, so it also receives the rejection notifications.
	 */
	public final boolean startSyncWithObserver(final SyncConfig.SyncType type, Observer observer) {
		if(!isTypeSupported(type))
		{
			Log.e("PUBLIS", "SyncManager#requestStartSyncAndAddObserver() not supported this type="+type);
			return false;
		}
		// 既にSyncManagerがobserverを保持している場合は登録しないようにする
		addObserverForType(observer, type);
		return startSync(type, false);
	}

	/**
	 * Returning true only means the type is supported and the check was handed to
	 * runContentsListOperation. The actual outcome (already started, bad condition, or started)
	 * arrives only as notifications.
	 */
	public final boolean startSync(final SyncConfig.SyncType type, final boolean isSyncWithUserContentsList)
	{
		if(!isTypeSupported(type)) {
			Log.e("PUBLIS", "SyncManager#requestStartSync() not supported this type=" + type);
			return false;
		}
		purchaseContentsManager.runContentsListOperation(new MGContentsManager.ContentsListOperationRunner() {
			@Override
			public final int run(List<MGOnlineContentsListItem> originalList) {
				synchronized(SyncManager.this) {
					// This case sends SYNC_START with ALREADY_STARTED and no SYNC_END, because the
					// running sync will send its own.
					if(runningTasks.containsKey(type)) {
						notifyResult(type, SyncNotifyData.State.SYNC_START,
								SyncNotifyData.Result.RESULT_NG_ALREADY_STARTED, null);
						return 0;
					}

					// 起動時同期・保留同期のターゲットは起動完了後のみ同期を行う
					boolean ok = true;
					{
						SyncTargetBase target = SyncConfig.getTarget(type);
						if(target == null) {
							ok = false;
							Log.e("PUBLIS", "SyncManager#preCheckCanSync() target=null");
						}
						else if ((!target.isStartupTarget() && !target.isOfflineTarget()) || startedUp) {
							if (MGConnectionManager.isOffline()) {
								ok = false;
								Log.e("PUBLIS", "SyncManager#preCheckCanSync() offline=" + type);
							}
						}
						else {
							ok = false;
							Log.e("PUBLIS", "SyncManger#preCheckCanSync() not start up");
						}
					}
					if(!ok) {
						notifyResult(type, SyncNotifyData.State.SYNC_END,
								SyncNotifyData.Result.RESULT_NG_BADCONDITION, null);
						return 0;
					}

					// The interface is set on each attempt, before isAvailable, so the target can
					// query the manager during its own check.
					SyncConfig.getTarget(type).setRequestInterface(requestInterface);

					// 同期条件の確認
					// 1. 各同期クラスごとの条件
					// 2. インターネット接続が可能か
					// 3. 前回の同期から指定の期間が経過しているか
					ok = true;
					if(!SyncConfig.getTarget(type).isAvailable()) {
						ok = false;
						Log.e("PUBLIS", "SyncManger#checkCoditionCanSync() target fail");
					}
					else if(!NetworkConnection.isConnected(context)) {
						ok = false;
						Log.e("PUBLIS", "SyncManger#checkCoditionCanSync() network fail");
					}
					else if(!isSyncWithUserContentsList) {
						// Only a type that has synced before can fail the interval check; with no
						// recorded time it passes.
						Long lastSyncTime =	lastSyncTimes.get(type);
						if(lastSyncTime != null) {
							// Example: last sync at 100000 ms, getDelaySeconds 60000, now 130000
							// gives (160000-130000)/1000 = 30. That is greater than 0, so the
							// check fails.
							int remainDelay = getRemainingSeconds(type, 0);
							if(remainDelay > 0) {
								ok = false;
							}
						}
						if(!ok) {
							Log.e("PUBLIS", "SyncManger#checkCoditionCanSync() interval fail");
						}
					}
					if(!ok) {
						// 間隔が経過済みなら次の同期を予約し、未経過なら残り時間後に同期を要求する
						if(getRemainingSeconds(type, 0) <= 0) {
							scheduleSyncIfNeeded(type);
						} else {
							requestStartSyncDelayed(type, 0);
						}
						notifyResult(type, SyncNotifyData.State.SYNC_END,
								SyncNotifyData.Result.RESULT_NG_BADCONDITION, null);
						return 0;
					}

					boolean isUserContentList = false;
					if(type == SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND
							|| type == SyncConfig.SyncType.CONTENTSLIST_CONTENTS_LIST_ITEM
							|| type == SyncConfig.SyncType.CONTENT)
					{
						isUserContentList = true;
					}

					if(isSyncWithUserContentsList && isUserContentList) {
						MGConnectionManager.hasStoredEtag();
					}

					SyncRunnable runnable = new SyncRunnable(type);
					// The FutureTask lets cancelSync cancel the run. Putting the entry in the map
					// under the lock is safe even after start, because run() blocks on the lock
					// until this block returns, so it always finds the entry.
					FutureTask<Void> task = new FutureTask<Void>(runnable, null);
					SyncTask syncTask = new SyncTask(task, runnable);
					Thread thread = new Thread(task);
					runningTasks.put(type, syncTask);
					thread.setPriority(Thread.MIN_PRIORITY);
					thread.start();
					return 0;
				}
			}
		});

		return true;
	}

	/**
	 * Returns true whenever the target asks for a sync, even if the delayed request then fails.
	 */
	private boolean scheduleSyncIfNeeded(SyncConfig.SyncType type)
	{
		if(!isTypeSupported(type)) {
			return false;
		}
		SyncTargetBase del = SyncConfig.getTarget(type);
		if(del.shouldSyncNow()) {
			requestStartSyncDelayed(type, del.getIntervalSeconds());
			return true;
		}
		return false;
	}

	/**
	 * Adds getDelaySeconds as raw milliseconds, subtracts the requested delay and the current
	 * time, and divides by 1000, truncating toward zero. Example: last 100000, delay 60000,
	 * delaySeconds 10, now 130000 gives (160000-10000-130000)/1000 = 20. A type that has never
	 * synced gives a large negative value.
	 */
	private int getRemainingSeconds(SyncConfig.SyncType type, int delaySeconds) {
		Long lastSyncTime =	lastSyncTimes.get(type);
		if(lastSyncTime == null) {
			lastSyncTime = (long) 0;
		}
		int post = (int)((lastSyncTime + SyncConfig.getTarget(type).getDelaySeconds() -
				delaySeconds*1000 - System.currentTimeMillis()) / 1000);
		return post;
	}

	public final synchronized void addObserver(Observer observer)
	{
		notify.addObserver(observer);
	}

	public final synchronized void addObserverForType(Observer observer, SyncConfig.SyncType type)
	{
		notify.addObserverForType(observer, type);
	}

	public final synchronized void removeObserver(Observer observer)
	{
		notify.removeObserver(observer);
	}
	public final synchronized void removeObserverForType(Observer observer, SyncConfig.SyncType type)
	{
		notify.removeObserverForType(observer, type);
	}

	/**
	 * A run that has not started gets a START and END pair sent here, so observers still see an
	 * end. A started run is only cancelled; cancel(true) interrupts its thread, and the run ends
	 * through the target's onResult.
	 */
	public final synchronized void cancelSync(SyncConfig.SyncType type)
	{
		if(isSyncing(type)) {
			SyncTask task = runningTasks.get(type);
			task.future.cancel(true);
			task.cancelled = true;
			if(!task.runnable.isStarted()) {
				notifyResult(type, SyncNotifyData.State.SYNC_START, SyncNotifyData.Result.RESULT_OK, null);
				runningTasks.remove(type);
				scheduleSyncIfNeeded(type);
				notifyResult(type, SyncNotifyData.State.SYNC_END, SyncNotifyData.Result.RESULT_NG_BADCONDITION, null);
			}
		}
		else if(delayedFutures.containsKey(type))
		{
			cancelDelayedSync(type);
		}
	}

	/**
	 * Precondition: the type has an entry. If cancel fails because the future already ran or
	 * finished, the entry is left in place.
	 */
	private boolean cancelDelayedSync(SyncConfig.SyncType type)
	{
		ScheduledFuture<Void> future = delayedFutures.get(type);
		boolean cancel = future.cancel(true);
		if(cancel)
		{
			delayedFutures.remove(type);
		}
		return cancel;
	}

	public final synchronized void cancelAllSyncs()
	{
		for(SyncConfig.SyncType type : SyncConfig.SyncType.values())
		{
			cancelSync(type);
		}
	}

	/**
	 * Example: last 100000, delay 60000, now 130000. A request for 10 s gives remaining 20, and
	 * 20-10 > 0, so the run waits 20 s. A request for 20 s gives remaining 10, and 10-20 is not >
	 * 0, so it keeps 20 s. A pending future with no delay left is not cancelled and is simply
	 * replaced in the map.
	 */
	public final synchronized RequestSyncDelayedResult requestStartSyncDelayed(final SyncConfig.SyncType type, int delaySeconds)
	{
		if(!isTypeSupported(type))
		{
			Log.e("PUBLIS", "SyncManager#requestStartSyncDelayed() not supported this type="+type);
			return RequestSyncDelayedResult.RESULT_NG_NOT_SUPPORTED;
		}
		ScheduledFuture<Void> future = delayedFutures.get(type);
		if(future != null) {
			if(future.getDelay(TimeUnit.MILLISECONDS) > 0L) {
				// まだ存在している場合はキャンセルする
				if(!cancelDelayedSync(type)) {
					Log.e("PUBLIS", "SyncManager#requestStartSyncDelayed() cancel error");
					return RequestSyncDelayedResult.RESULT_ALREADY_STARTED;
				}
			}
		}
		int remaining = getRemainingSeconds(type, delaySeconds);
		if(remaining > 0) {
			if(remaining - delaySeconds > 0) {
				// 指定時間が前回Syncからの時間より少ない場合は前回Syncからの時間にする
				delaySeconds = remaining;
			}
		}

		// The delayed run goes back through the contents-list operation and the lock, and drops
		// its own entry before startSync, which may schedule a new one.
		ScheduledFuture delayedFuture = delayedExecutor.schedule(new Runnable()	{
			@Override
			public void run() {
			purchaseContentsManager.runContentsListOperation(new MGContentsManager.ContentsListOperationRunner() {
				@Override
				public final int run(List<MGOnlineContentsListItem> originalList) {
					synchronized(SyncManager.this)
					{
						delayedFutures.remove(type);
						startSync(type, false);
						return 0;
					}
				}
			});
			}
		}, delaySeconds, TimeUnit.SECONDS);
		delayedFutures.put(type, delayedFuture);
		return RequestSyncDelayedResult.RESULT_OK;
	}

	/**
	 * Walks the types in enum order and schedules each target that is not a startup target. It
	 * starts only the first startup target, then stops, so later types are neither started nor
	 * scheduled here.
	 */
	public final void startStartupSyncs()
	{
		for(SyncConfig.SyncType type : SyncConfig.SyncType.values())
		{
			SyncTargetBase target = SyncConfig.getTarget(type);
			if(target != null)
			{
				if(!target.isStartupTarget())
				{
					scheduleSyncIfNeeded(type);
					continue;
				}
				startSync(type, false);
				return;
			}
		}
	}

	//保留中の同期開始をする
	private void startPendingSyncs()
	{
		// Walks the types in enum order and schedules each target until the first offline target.
		// That target starts now if its retry interval is 0, or after that many seconds, and the
		// walk stops there.
		for(SyncConfig.SyncType type : SyncConfig.SyncType.values())
		{
			SyncTargetBase target = SyncConfig.getTarget(type);
			if(target != null)
			{
				if(target.isOfflineTarget())
				{
					if(target.getRetryInterval() == 0)
					{
						startSync(type, false);
						break;
					}
					requestStartSyncDelayed(type, target.getRetryInterval());
					break;
				}
				scheduleSyncIfNeeded(type);
			}
		}
	}

	/**
	 * Returns true for an unsupported type without doing anything. It never starts a sync itself:
	 * it clears the recorded time so the next interval check passes, and resets the target.
	 */
	public final synchronized boolean forceSync(SyncConfig.SyncType forceType)
	{
		if(!isTypeSupported(forceType))
		{
			return true;
		}

		if(isSyncing(forceType))
		{
			// 同期中は受け付けない
			return false;
		}

		lastSyncTimes.put(forceType, (long) 0);
		SyncConfig.getTarget(forceType).resetState();
		return true;
	}

	// 画面の再開時に呼ぶ。一時停止の状態を解除する
	public final void resume()
	{
		paused = false;
	}

	/**
	 * Not synchronized itself; the calls it makes to startSync and requestStartSyncDelayed take
	 * the lock on their own.
	 */
	public final void stopSyncing()
	{
		running = false;
		if(startedUp)
		{
			startPendingSyncs();
		}
	}

	static private boolean isTypeSupported(SyncConfig.SyncType type)
	{
		SyncTargetBase target = SyncConfig.getTarget(type);
		return target != null;
	}
}
