/*
 * Keeps one java.util.Observable for each sync type, created for every enum value. An observer can
 * subscribe to a single type or, through DUMMY, to all of them. SyncManager sends each
 * notification to the type's observable and to DUMMY's.
 */
package com.talbeza.android.sh_naruto.sync;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/* package */ class SyncNotify {
	/*
	 * SyncType毎のObservable。DUMMYには全SyncTypeの通知が届く。
	 */
	final HashMap<SyncConfig.SyncType, SyncObservable> observables;

	/**
	 * Observable notifies only when its changed flag is set, and it clears the flag afterwards.
	 * That is why setChanged is called before every notification.
	 */
	static class SyncObservable extends Observable
	{
		private final SyncConfig.SyncType type;
		public SyncObservable(SyncConfig.SyncType type)
		{
			this.type = type;
		}
		// 通知内容をSyncNotifyDataにラップしてObserverに渡す
		public final void notifyResult(SyncNotifyData.State state, SyncNotifyData.Result result, MGConnectionManager.MGResponse response)
		{
			SyncNotifyData notifyData = new SyncNotifyData(type, response, result, state);

			setChanged();
			super.notifyObservers(notifyData);
		}
	}

	//コンストラクター
	SyncNotify()
	{
		// Observer一覧を初期化する. SyncTypeがDUMMYのObserverには，
		// 全SyncTypeでの変化通知が来る。
		this.observables = new HashMap<SyncConfig.SyncType, SyncObservable>(SyncConfig.getTargetCount()+1);
		// Every enum value gets an entry, DUMMY included, so get never returns null for a valid
		// type.
		for(SyncConfig.SyncType type : SyncConfig.SyncType.values())
		{
			this.observables.put(type, new SyncObservable(type));
		}
	}

	final synchronized void addObserver(Observer observer)
	{
		addObserverForType(observer, SyncConfig.SyncType.DUMMY);
	}

	final synchronized void addObserverForType(Observer observer, SyncConfig.SyncType type)
	{
		observables.get(type).addObserver(observer);
	}

	/**
	 * Removes the observer from every observable, both per-type and DUMMY, and logs any exception
	 * instead of stopping the loop.
	 */
	final synchronized void removeObserver(Observer observer)
	{
		for(SyncObservable observable : observables.values())
		{
			try
			{
				observable.deleteObserver(observer);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	final synchronized void removeObserverForType(Observer observer, SyncConfig.SyncType type)
	{
		observables.get(type).deleteObserver(observer);
	}
}
