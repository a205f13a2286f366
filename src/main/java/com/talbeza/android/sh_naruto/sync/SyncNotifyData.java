/*
 * A value object with final fields, passed as the argument of Observer.update for each sync
 * notification.
 */
package com.talbeza.android.sh_naruto.sync;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;

/*
 * SyncManagerが、Observerに渡す通知情報
 */
public class SyncNotifyData {

	public SyncNotifyData(SyncConfig.SyncType type, MGConnectionManager.MGResponse response, Result result, State state) {
		this.type = type;
		this.response = response;
		this.result = result;
		this.state = state;
	}

	public enum State
	{
		SYNC_START,
		SYNC_END,
	}

	/**
	 * RESULT_NG_ALREADY_STARTED arrives with SYNC_START. Every other failure that SyncManager
	 * reports arrives with SYNC_END.
	 */
	public enum Result
	{
		RESULT_OK,
		RESULT_OK_NOUPDATE,
		RESULT_NG,
		RESULT_NG_ALREADY_STARTED,
		RESULT_NG_BADCONDITION,
		RESULT_NG_WITH_NETWORK,
		RESULT_NG_EMPTY_DISKSPACE,
	}

	public final SyncConfig.SyncType type;
	/**
	 * This is null for the notifications SyncManager builds itself, such as start, already
	 * started, and bad condition.
	 */
	public final MGConnectionManager.MGResponse response;
	public final Result result;
	public final State state;
}
