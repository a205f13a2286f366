/*
 * Watches medal recovery and tells observers each time coin info has been refreshed.
 * scheduleRecoveryCheck reads coin info and finds either a medal whose recovery date has passed or
 * the soonest future one. It then refreshes at once or posts a delayed message that
 * MedalRecoveryHandler turns into a refresh. The handler field doubles as a busy flag: while it is
 * non-null, further schedule calls do nothing, and each path that ends a cycle sets it back to
 * null. After a successful refresh, observers are notified and the check is rescheduled while any
 * medal still has level 0.
 */
package com.talbeza.android.sh_naruto.coin;

import android.os.Handler;
import android.os.Message;

import com.talbeza.android.sh_naruto.common.CoinInfo;
import com.talbeza.android.sh_naruto.common.CoinManager;

import java.util.Date;
import java.util.List;
import java.util.Observable;

/**
 * メダルの回復状態を確認するためのManagerです。
 */
public class MedalRecoveryCheckManager extends Observable {
	
	/**
	 * Acts only on message code 1, the delayed wake-up; the work id carried in the message is not
	 * read, because the refresh reloads every medal.
	 */
	private class MedalRecoveryHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// CoinManagerからCoinInfoを取得する
				final CoinManager.GetCoinInfoListener listener = new CoinManager.GetCoinInfoListener() {
					
					@Override
					public void onGetCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo info) {
						// 必ずhandlerをnullにしてから、変化通知を行う。
						handler = null;
						
						// The busy flag is already cleared, so an observer or the reschedule below
						// can start a new cycle; a failed refresh simply ends the cycle.
						if (response.result == CoinManager.CoinManagerResult.RESULT_OK) {
							setChanged();
							notifyObservers();
							clearChanged();
							List<CoinInfo.WorkMedalInfo> workMedals = info.getWorkMedals();
							boolean isRecovered = true;
							if (workMedals == null) {
								// WorkMedalInfoのリストが取得できない場合は定期処理をしない
								return;
							}
							// Any medal at level 0 counts as not recovered; an empty list leaves
							// isRecovered true, so no new check is scheduled.
							for (CoinInfo.WorkMedalInfo medal : workMedals) {
								if (0 == medal.level) {
									isRecovered = false;
									break;
								}
							}
							if (!isRecovered) {
								// 回復していないメダルがあるので定期処理を再登録
								scheduleRecoveryCheck();
							}
						}
					}
				};
				coinManager.updateCoinInfo(listener);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Non-null while a check is waiting or a refresh is in flight; package-visible.
	 */
	MedalRecoveryHandler handler = null;
	private final CoinManager coinManager;
	
	public MedalRecoveryCheckManager(CoinManager coinManager) {
		this.coinManager = coinManager;
	}
	
	/**
	 * メダル回復状態確認の定期処理をセットします。
	 */
	public final void scheduleRecoveryCheck() {
		if (null != handler) {
			// 処理中なので何もしない。
			return;
		}
		
		// The no-argument Handler binds to the calling thread's Looper, so this method must be
		// called on a thread that has one; the posted Runnable and delayed messages then run on
		// that thread.
		handler = new MedalRecoveryHandler();
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// CoinInfoを取得
				final CoinManager.GetCoinInfoListener listener = new CoinManager.GetCoinInfoListener(){
					
					@Override
					public void onGetCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo info) {
						
						if(info == null){
							// info が取れなかった場合は定期処理をしない
							handler = null;
							return;
						}
						
						List<CoinInfo.WorkMedalInfo> workMedals = info.getWorkMedals();
						if (workMedals == null || workMedals.isEmpty()) {
							// WorkMedalInfoのリストが取得できない場合は定期処理をしない
							handler = null;
							return;
						}
						
						// 回復時刻が過ぎているものがあれば回復処理を起動し、なければ一番近い回復時刻を取得する
						Date currentDate = new Date();
						String nearestWakeUpTimeWorkId = null;
						Date nearestWakeUpTime = null;
						boolean isTimePassed = false;
						// Example: with medals dated now+10 min, null and now+5 min, the null one
						// is skipped and the earliest future date wins, giving a delay of 300000
						// ms. A date at or before now stops the scan and forces an immediate
						// refresh, even if a nearer future time was already found.
						for (CoinInfo.WorkMedalInfo medal : workMedals) {
							Date date = medal.getDate();
							if (date == null) {
								// 回復予定がないものは対象外。
								continue;
							} else if (date.compareTo(currentDate) <= 0) {
								// 時刻が過ぎているものが1つでもあればループを抜けて回復処理を起動する
								isTimePassed = true;
								break;
							} else if (null == nearestWakeUpTime) {
								nearestWakeUpTime = date;
								nearestWakeUpTimeWorkId = medal.code;
							} else if (date.compareTo(nearestWakeUpTime) < 0) {
								nearestWakeUpTime = date;
								nearestWakeUpTimeWorkId = medal.code;
							}
						}
						if (isTimePassed) {
							final CoinManager.GetCoinInfoListener recoveryListener = new CoinManager.GetCoinInfoListener() {
								
								@Override
								public void onGetCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo info) {
									// Same steps as the handler's refresh listener: clear the busy
									// flag, notify on success, and reschedule while any medal has
									// level 0.
									handler = null;
									if (response.result == CoinManager.CoinManagerResult.RESULT_OK) {
										setChanged();
										notifyObservers();
										clearChanged();
										
										List<CoinInfo.WorkMedalInfo> workMedals = info.getWorkMedals();
										boolean isRecovered = true;
										if (workMedals == null) {
											// WorkMedalInfoのリストが取得できない場合は定期処理をしない
											return;
										}
										for (CoinInfo.WorkMedalInfo medal : workMedals) {
											if (0 == medal.level) {
												isRecovered = false;
												break;
											}
										}
										if (!isRecovered) {
											// 回復していないメダルがあるので定期処理を再登録
											scheduleRecoveryCheck();
										}
									}
								}
							};
							coinManager.updateCoinInfo(recoveryListener);
						} else if (null != nearestWakeUpTimeWorkId && null != nearestWakeUpTime) {
							// 回復時刻が設定されているWorkMedalInfoが存在し、まだ回復していない状態なので、定期処理を登録する。
							long delay = nearestWakeUpTime.getTime() - currentDate.getTime();
							// handler stays non-null during the wait, so any scheduleRecoveryCheck
							// call made meanwhile is ignored.
							handler.sendMessageDelayed(handler.obtainMessage(1, nearestWakeUpTimeWorkId), delay);
						} else {
							// 回復時刻が取得できなかった場合は定期処理をしない
							handler = null;
						}
					}
				};
				// The first lookup uses getCoinInfo; updateCoinInfo is called only once a recovery
				// time has been reached, here or from the delayed message.
				coinManager.getCoinInfo(listener);
			}
		});
	}

}
