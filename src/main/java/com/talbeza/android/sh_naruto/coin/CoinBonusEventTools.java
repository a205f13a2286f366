/*
 * Runs three bonus-coin request flows against CoinManager and shows each outcome in a dialog or
 * toast: continuous login, custom or install event, and a toast-only request. One shared instance
 * holds at most one progress dialog and one result dialog in its fields, and a non-null field
 * counts as "already showing". A second start call while progress is up gets an immediate
 * ALREADY_RUNNING callback, and a second result dialog is silently skipped. Each start method
 * shows progress, sends the request, dismisses progress in the callback, then routes by result to
 * a success, offline or HTTP-error dialog. That dialog is given a Runnable that forwards the
 * response to the caller's listener when it closes.
 */
package com.talbeza.android.sh_naruto.coin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_naruto.common.CoinHistory;
import com.talbeza.android.sh_naruto.common.CoinInfo;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;

/**
 * ボーナスコインのプレゼントイベント（ログインイベント・インストールイベント・カスタムイベント）の結果をユーザーに提示するクラス.
 */
public class CoinBonusEventTools extends Observable {
	/**
	 * Full-screen dialog with a transparent background that shows the in-progress layout while a
	 * request is in flight.
	 */
	public static class BonusEventProgressDialog extends Dialog {
		protected BonusEventProgressDialog(Context context) {
			super(context, R.style.Theme_TransparentBackgroundDialog);
			setContentView(R.layout.custom_event_get_coin_dialog_progress);
		}
	}

	/**
	 * Epoch milliseconds of the next login-event check; it stays -1 until updateNextCheckTime
	 * runs, and volatile makes a write visible to reads on other threads.
	 */
	volatile long nextCheckTime = -1L; // ログインイベントの次回チェック時刻
	/**
	 * Acts as the busy flag for both start methods: non-null means a request is in flight, and
	 * only dismissProgress clears it.
	 */
	public BonusEventProgressDialog progressDialog = null; // 通信中に表示する進行中ダイアログ
	/**
	 * Shared by every result dialog; each dialog's dismiss listener resets it to null, and until
	 * then any new result dialog is skipped.
	 */
	public Dialog dialog = null; // イベントの結果をユーザーに提示するダイアログ
	public final Handler handler = new Handler(Looper.getMainLooper()); // メインスレッドのhandler
	/**
	 * Kept so that showing a new toast cancels the previous one instead of queueing behind it.
	 */
	private Toast toast = null;

	// singleton
	private static final CoinBonusEventTools instance = new CoinBonusEventTools();

	private CoinBonusEventTools() {}

	public static CoinBonusEventTools getInstance() {
		return instance;
	}

	// ---------------------------------------------------------------------------------

	/**
	 * 通信処理中に表示される進行中ダイアログを表示する
	 */
	public final void showProgress(final Activity activity) {
		// A dialog attached to a finishing Activity's window can fail to show, so it logs and
		// returns; progressDialog then stays null while the caller's request still goes out.
		if (activity.isFinishing()) {
			Log.w("PUBLIS", "CoinBonusEventTools::showProgress() Activity is finishing");
			return;
		}
		// Only one progress dialog at a time; a repeated call leaves the existing one in place.
		if (progressDialog != null) {
			return;
		}

		progressDialog = new BonusEventProgressDialog(activity);
		progressDialog.getWindow().setLayout(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
		// Neither an outside touch nor the back key can close it, so it closes only through
		// dismissProgress.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * ログインイベントの結果ダイアログ
	 */
	static class LoginEventGetBonusDialog extends Dialog {
		private LoginEventGetBonusDialog(Context context, int dayNumber) {
			super(context, R.style.Theme_TransparentBackgroundDialog);
			setUpLayout(dayNumber);
		}

		/**
		 * ログイン日数に応じたレイアウト構築
		 * @param dayNumber ログイン日数
		 */
		private void setUpLayout(int dayNumber) {
			View view = getLayoutInflater().inflate(R.layout.login_bonus_event_get_coin_result_dialog, null);

			// コイン達の取得
			List<LoginBonusEventCoinView> coins = new ArrayList<LoginBonusEventCoinView>();
			// The ten coin views are gathered in day order, one per login day.
			coins.add((LoginBonusEventCoinView) view.findViewById(R.id.login_bonus_event_coin_view_1));
			coins.add((LoginBonusEventCoinView) view.findViewById(R.id.login_bonus_event_coin_view_2));
			coins.add((LoginBonusEventCoinView) view.findViewById(R.id.login_bonus_event_coin_view_3));
			coins.add((LoginBonusEventCoinView) view.findViewById(R.id.login_bonus_event_coin_view_4));
			coins.add((LoginBonusEventCoinView) view.findViewById(R.id.login_bonus_event_coin_view_5));
			coins.add((LoginBonusEventCoinView) view.findViewById(R.id.login_bonus_event_coin_view_6));
			coins.add((LoginBonusEventCoinView) view.findViewById(R.id.login_bonus_event_coin_view_7));
			coins.add((LoginBonusEventCoinView) view.findViewById(R.id.login_bonus_event_coin_view_8));
			coins.add((LoginBonusEventCoinView) view.findViewById(R.id.login_bonus_event_coin_view_9));
			coins.add((LoginBonusEventCoinView) view.findViewById(R.id.login_bonus_event_coin_view_10));

			// ログイン日数に応じたレイアウト調整
			for (LoginBonusEventCoinView coinView : coins) {
			}
			// From day 10 on, the background switches to the after-10-days image and confetti
			// appears; for example, dayNumber 9 keeps the layout defaults, while 10 or 12 both
			// switch.
			if (dayNumber >= 10) {
				((ImageView) view.findViewById(R.id.login_bonus_confetti_bg)).setVisibility(View.VISIBLE);
				((ImageView) view.findViewById(R.id.login_bonus_10_days_before_bg)).setVisibility(View.GONE);
				((ImageView) view.findViewById(R.id.login_bonus_10_days_after_bg)).setVisibility(View.VISIBLE);
			}

			setContentView(view);
		}
	}

	/**
	 * インストールイベントの結果ダイアログ
	 */
	static class InstallEventGetBonusDialog extends Dialog {
		protected InstallEventGetBonusDialog(Context context) {
			super(context, R.style.Theme_TransparentBackgroundDialog);
			setContentView(R.layout.install_event_get_coin_result_dialog);
		}
	}

	// ---------------------------------------------------------------------------------

	/**
	 * インストールイベントの結果ダイアログを表示する
	 *
	 * @param activity イベント通信時のActivity
	 * @param message ダイアログに表示するメッセージ
	 * @param runnable OKボタン押下時に呼ばれるRunnable
	 */
	public final void showInstallEventGetBonusResultDialog(final Activity activity, String message, final Runnable runnable) {
		// The Runnable is never run on this early return or on the one below, so a caller waiting
		// on it gets no callback.
		if (activity.isFinishing()) {
			Log.w("PUBLIS", "CoinBonusEventTools::buildAndShowInstallEventGetBonusResultDialog() Activity is finishing");
			return;
		}
		// Another result dialog is still open; this one is dropped rather than stacked.
		if (dialog != null) {
			return;
		}

		dialog = new InstallEventGetBonusDialog(activity);
		dialog.getWindow().setLayout(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
		// Not cancellable, so the OK button is the only way to close it and to reach the runnable.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		((Button) dialog.findViewById(R.id.custom_event_get_coin_dialog_ok_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				if (runnable != null) {
					runnable.run();
				}

				// The cast requires the Activity's Application to be PBApplication; after the
				// runnable, the BOUNUS_COIN preference is written as "true".
				PBApplication application = (PBApplication) activity.getApplication();
				MGDatabaseManager db_manager = application.getDatabaseManager();
				db_manager.putStringPreference("BOUNUS_COIN", "true");
			}
		});
		((TextView) dialog.findViewById(R.id.install_event_get_coin_dialog_message)).setText(message);
		// Clearing the shared field on dismiss is what lets the next result dialog be shown.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog_) {
				if (dialog != null) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					dialog = null;
				}
			}
		});
		dialog.show();
	}

	/**
	 * Shows a plain AlertDialog with the given message; observers are notified by OK only on
	 * success or error -29 (already received), but by Cancel or the back key every time.
	 */
	final void showCustomEventResultDialog(final Activity activity, String message, boolean cancelable, final Runnable runnable, final CoinManager.CoinManagerResponse response) {
		if (activity.isFinishing()) {
			Log.w("PUBLIS", "CoinBonusEventTools::buildAndShowCustomEventResultDialog() Activity is finishing");
			return;
		}
		if (dialog != null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(null);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.MGV_DLG_LABEL_OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog_, int which) {
				dialog.dismiss();
				// 取得成功時または受取済み時に監視者へ通知
				if(response.result == CoinManager.CoinManagerResult.RESULT_OK
				   || (response.result == CoinManager.CoinManagerResult.RESULT_FAILED_HTTP_ERROR && response.errorCode == -29)) {
					// Observable.notifyObservers does nothing unless setChanged was called first,
					// so each notification is preceded by setChanged.
					setChanged();
					notifyObservers();
					clearChanged();
				}
				if (runnable != null) {
					runnable.run();
				}
			}
		});
		// With cancelable false there is no Cancel button and the back key does nothing, leaving
		// OK as the only exit.
		builder.setCancelable(cancelable);
		if (cancelable) {
			// Cancel notifies observers but never runs the runnable, so the caller's listener gets
			// no result on this path.
			builder.setNegativeButton(R.string.MGV_DLG_LABEL_CANCEL, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog_, int which) {
					dialog.dismiss();
					setChanged();
					notifyObservers();
					clearChanged();
				}
			});
			// The back key likewise notifies observers without running the runnable.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dgialog_) {
					setChanged();
					notifyObservers();
					clearChanged();
				}
			});
		}

		dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog_) {
				if (dialog != null) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					dialog = null;
				}
			}
		});
		dialog.show();
	}

	/**
	 * The listener gets RESULT_FAILED_ALREADY_RUNNING_PROCESS with code -7 and null coin info and
	 * histories; posting to the main handler delivers it after the start method has returned, not
	 * inside it.
	 */
	private void notifyAlreadyRunning(final CoinManager.NotificationForBonusCoinListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onBonusCoinResult(
						new CoinManager.CoinManagerResponse(
								CoinManager.CoinManagerResult.RESULT_FAILED_ALREADY_RUNNING_PROCESS,
								-7),
						null, null);
			}
		});
	}

	/**
	 * ログインボーナスを要求し、結果のダイアログを表示する。listener には結果ダイアログを閉じた後に通知する。
	 */
	public final void startLoginEventForBonusCoin(final Activity activity, final CoinManager coinManager,
			final MGDatabaseManager databaseManager, final CoinManager.NotificationForBonusCoinListener runnable) {
		// One shared busy flag, so a login request also blocks a custom-event request and the
		// reverse.
		if (progressDialog != null) {
			if (runnable != null) {
				notifyAlreadyRunning(runnable);
			}
			return;
		}
		// Taken before the request is sent, so the next check time is reckoned from when the
		// request started.
		final long now = System.currentTimeMillis();
		showProgress(activity);
		coinManager.new NotificationForBonusCoinByContinuousLoginTask(activity, new CoinManager.NotificationForBonusCoinListener() {
			@Override
			public final void onBonusCoinResult(final CoinManager.CoinManagerResponse response, final CoinInfo coinInfo, final List<CoinHistory> coinHistories) {
				// 次回チェック時刻の更新
				if (databaseManager != null) {
					// Updated first so the next check time is stored even when the result dialog
					// is never shown.
					updateNextCheckTime(databaseManager, response, now);
				}
				// Progress is closed before the result dialog, so new start calls are accepted
				// while the result is on screen.
				dismissProgress();
				// The caller's listener is wrapped so it fires only when the result dialog closes,
				// or right away for an already-received result.
				final Runnable notificationRunnable = new Runnable() {
					@Override
					public void run() {
						if (runnable != null) {
							runnable.onBonusCoinResult(response, coinInfo, coinHistories);
						}
					}
				};
				// For example, OFFLINE gives a cancellable network-error dialog because eventId is
				// null, and an HTTP error with -29 shows no dialog at all.
				switch (response.result) {
					case RESULT_OK: // 正常
						// Dialog表示
						showLoginEventGetBonusDialog(activity, response, coinInfo, coinHistories, notificationRunnable);
						break;
					case RESULT_FAILED_OFFLINE: // 通信できない
						showNetworkErrorDialog(activity, null, notificationRunnable, response);
						break;
					default: // 想定外
						// 受取済み
						if(response.errorCode == -29) {
							// Already received today: the listener is notified at once, with no
							// dialog.
							notificationRunnable.run();
						} else {
							showHttpErrorDialog(activity, databaseManager, null, notificationRunnable, response);
						}
						break;
				}
			}
		}).execute();
	}

	/**
	 * カスタムイベント(インストールイベントを含む)の達成を通知し、結果のダイアログを表示する。
	 * The install event has the id "KtXh8LMjn9oEY2nFeU3". No database manager is passed on this
	 * path, so every databaseManager != null branch in the tools methods is skipped.
	 */
	public final void startCustomEventForBonusCoin(final Activity activity, final CoinManager coinManager,
			final String eventId, final String label, final CoinManager.NotificationForBonusCoinListener listener) {
		if (progressDialog != null) {
			if (listener != null) {
				notifyAlreadyRunning(listener);
			}
			return;
		}
		final MGDatabaseManager databaseManager = null;
		showProgress(activity);
		// Unlike the login flow, no next check time is updated here.
		coinManager.notificationForBonusCoinByCustomEvent(eventId, "0", new CoinManager.NotificationForBonusCoinListener() {
			@Override
			public final void onBonusCoinResult(final CoinManager.CoinManagerResponse response, final CoinInfo coinInfo, final List<CoinHistory> coinHistories) {
				// Loadingダイアログ
				dismissProgress();
				final Runnable runnable = new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onBonusCoinResult(response, coinInfo, coinHistories);
						}
					}
				};
				switch (response.result) {
					case RESULT_OK: // 正常
						// Dialog表示
						showBonusCoinResultDialog(activity, response, coinInfo, coinHistories, databaseManager, eventId, label, runnable);
						// ボーナスコイン数/購入済みコイン数を設定
						String bonusFlowerCount = String.valueOf(coinInfo.getOtherCoins());
						// Analytics gets the other-coins count as the bonus dimension and the
						// available-coins count as the purchase dimension; this needs coinInfo to
						// be non-null on RESULT_OK.
						String purchaseFlowerCount = String.valueOf(coinInfo.getAvailableCoins());
						AnalyticsConfig.getAnalyticsAction().
								sendCustomDimension(
										AnalyticsConfig.CustomDimensionIndex
												.BONUS_FLOWER.index, bonusFlowerCount);
						AnalyticsConfig.getAnalyticsAction().
								sendCustomDimension(
										AnalyticsConfig.CustomDimensionIndex
												.PURCHASE_FLOWER.index, purchaseFlowerCount);
						break;
					case RESULT_FAILED_OFFLINE: // 通信できない
						// The eventId is passed on so the install event gets a network-error
						// dialog that cannot be cancelled.
						showNetworkErrorDialog(activity, eventId, runnable, response);
						break;
					default: // 想定外
						showHttpErrorDialog(activity, databaseManager, eventId, runnable, response);
						break;
				}
			}
		});
	}

	/**
	 * コインマネージャにボーナスコイン付与のリクエストを送り、結果が返ってきたらトーストで表示する
	 *
	 * @param activity        コインの増減リクエスト後の動作が行われるActivity
	 * @param coinManager     コインマネージャ
	 * @param sid             イベントのID
	 */
	public final void requestBonusCoin(final Activity activity, final CoinManager coinManager, final String sid) {
		// While a maintenance dialog is up or a version-up dialog is still open, no request is
		// sent at all; this flow uses no progress dialog and no busy check.
		if (MGDialogManager.isMaintenanceDialogShowing() || !MGDialogManager.isVersionUpDialogDismissed()) {
			return;
		}

		coinManager.notificationForBonusCoinByCustomEvent(sid, "0", new CoinManager.NotificationForBonusCoinListener() {
			@Override
			public final void onBonusCoinResult(CoinManager.CoinManagerResponse response, CoinInfo coinInfo, List<CoinHistory> coinHistories) {
				// OK gives a coin toast, OFFLINE is silent, -29 gives an already-received toast,
				// -24 and -17 open their error dialogs, and any other code is silent.
				switch (response.result) {
					case RESULT_OK:
						showReadingBonusMessageForBonusCoin(activity, response, coinHistories);
						return;
					case RESULT_FAILED_OFFLINE: // 通信できない
						return;
					default:
						int errorCode = response.errorCode;
						if (errorCode != -29) {
							if (errorCode == -24 || errorCode == -17) {
								showHttpErrorDialog(activity, null, null, null, response);
							}
							return;
						}
						showReadingBonusMessageForBonusCoin(activity, response, coinHistories);
						return;
				}
			}
		});
	}

	/**
	 * ボーナスコインの取得結果をトーストで表示する
	 */
	private void showReadingBonusMessageForBonusCoin(Activity activity, CoinManager.CoinManagerResponse response, List<CoinHistory> coinHistories) {
		if (activity.isFinishing()) {
			Log.w("PUBLIS", "CoinBonusEventTools::showReadingBonusMessageForBonusCoin() Activity is finishing");
			return;
		}

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View toastView = inflater.inflate(R.layout.reading_bonus_toast, null);
		LinearLayout gettingLayout = (LinearLayout) toastView.findViewById(R.id.reader_text_reading_bonus_getting);
		TextView recievedText = (TextView) toastView.findViewById(R.id.reader_text_reading_bonus_recieved);

		// Set when the total is zero or less, so that the result dialog follows the toast.
		boolean dialogFlag = false; // レスポンスのボーナスコインがゼロの場合にダイアログを表示させる為のフラグ

		switch (response.result) {
			case RESULT_OK:
				gettingLayout.setVisibility(View.VISIBLE);
				recievedText.setVisibility(View.GONE);

				TextView getCoinCount = (TextView) toastView.findViewById(R.id.reader_text_reading_bonus);
				int totalBonusCoin = getTotalCoins(coinHistories);
				// With a total of 0 the toast still shows "0" and a non-cancellable no-coin dialog
				// follows.
				if (totalBonusCoin <= 0) {
					dialogFlag = true;
				}
				getCoinCount.setText(StringUtils.formatInteger(totalBonusCoin));
				break;
			case RESULT_FAILED_HTTP_ERROR:
				// Only the already-received error gets a toast; every other HTTP error returns
				// with nothing shown.
				if (response.errorCode != -29) {
					return;
				}
				gettingLayout.setVisibility(View.GONE);
				recievedText.setVisibility(View.VISIBLE);
				break;
			default:
				return;
		}

		if (toast != null) {
			toast.cancel();
		}
		toast = new Toast(activity);
		toast.setView(toastView);
		// Drawn at the top of the screen with no offset.
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();

		if (dialogFlag) {
			showCustomEventResultDialog(
					activity,
					activity.getString(R.string.events_get_coin_completion_non_get_coin_message),
					false,
					null, response);
		}
	}

	/**
	 * ログインイベントの次回チェック時刻を更新する
	 */
	final void updateNextCheckTime(MGDatabaseManager databaseManager, CoinManager.CoinManagerResponse response, long now) {
		// Does nothing if either argument is null, which is always the case on the custom-event
		// path.
		if (databaseManager != null && response != null) {
			// 次回チェックは翌5:00
			Calendar nextCheckTime = Calendar.getInstance();
			nextCheckTime.setTimeInMillis(now);
			// For example, a now of 04:30 gives 05:00 the same day, while exactly 05:00 or 14:00
			// gives 05:00 the next day, because the check below uses <=.
			nextCheckTime.set(Calendar.HOUR_OF_DAY, 5);
			nextCheckTime.set(Calendar.MINUTE, 0);
			nextCheckTime.set(Calendar.SECOND, 0);
			if (nextCheckTime.getTimeInMillis() <= now) {
				nextCheckTime.add(Calendar.DATE, 1);
			}
			long timeAtNextCheckTime = nextCheckTime.getTimeInMillis();

			// A success or an already-received result is also written to the
			// NEXT_LOGIN_BONUS_EVENT_CHECK_TIME preference; the retry time below is kept only in
			// memory.
			if(response.result == CoinManager.CoinManagerResult.RESULT_OK
			        || response.errorCode == -29) {
				this.nextCheckTime = timeAtNextCheckTime;
				databaseManager.putStringPreference("NEXT_LOGIN_BONUS_EVENT_CHECK_TIME", String.valueOf(this.nextCheckTime));
			} else { // 通信エラー時のリトライ処理
				long retryTime = now + 600000L; // 10分後のミリ秒時刻
				// リトライ時刻が次回チェック時刻から10分以内なら次回チェック時刻に合わせる
				if(timeAtNextCheckTime <= retryTime && retryTime <= timeAtNextCheckTime + 600000L) {
					this.nextCheckTime = timeAtNextCheckTime;
				} else {
					this.nextCheckTime = retryTime;
				}
			}
		}
	}

	/**
	 * 進行中ダイアログを閉じる
	 */
	final void dismissProgress() {
		// Safe to call repeatedly; nulling the field releases the busy flag for the next start
		// call.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * ログインイベントの結果ダイアログを表示する
	 */
	final void showLoginEventGetBonusDialog(Activity activity, CoinManager.CoinManagerResponse response, CoinInfo coinInfo,
			List<CoinHistory> coinHistories, final Runnable runnable) {
		DebugCoinUtils.describeCoinHistory(response, coinInfo, coinHistories);
		// coinHistories must hold at least one entry, since get(0) runs even before the finishing
		// check; the day count comes from the first history's event.
		int days = coinHistories.get(0).event.count;
		if (activity.isFinishing()) {
			Log.w("PUBLIS", "CoinBonusEventTools::buildAndShowLoginEventGetBonusDialog() Activity is finishing");
			return;
		}

		// If another result dialog is open, nothing is shown and the runnable never runs, so the
		// listener is not notified.
		if (dialog == null) {
			dialog = new LoginEventGetBonusDialog(activity, days);
			dialog.getWindow().setLayout(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
			dialog.setCanceledOnTouchOutside(false);
			// Not cancellable, so the OK button is the only way to close it and run the runnable.
			dialog.setCancelable(false);

			((Button) dialog.findViewById(R.id.custom_event_get_coin_dialog_ok_btn)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();

					if (runnable != null) {
						runnable.run();
					}
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog_) {
					if (dialog != null) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						dialog = null;
					}
				}
			});
			dialog.show();
		}
	}

	/**
	 * 通信できない場合のダイアログを表示する
	 */
	final void showNetworkErrorDialog(Activity activity, String eventId, Runnable runnable, CoinManager.CoinManagerResponse response) {
		final String message = activity.getString(R.string.events_get_coin_network_error_message);

		// Only this fixed event id gets a non-cancellable dialog; every other id, including null
		// from the login flow, can be cancelled.
		if (eventId != null && eventId.equals("KtXh8LMjn9oEY2nFeU3")) {
			showCustomEventResultDialog(activity, message, false, runnable, response);
			return;
		}
		showCustomEventResultDialog(activity, message, true, runnable, response);
	}

	/**
	 * 通信エラー時のダイアログを表示する
	 */
	final void showHttpErrorDialog(Activity activity, MGDatabaseManager databaseManager, String eventId,
			final Runnable runnable, CoinManager.CoinManagerResponse response) {
		if (activity.isFinishing()) {
			Log.w("PUBLIS", "CoinBonusEventTools::showHttpErrorDialog() Activity is finishing.");
			return;
		}

		// -17 opens the version-up dialog with no listener, so the runnable never runs; -24 runs
		// it when the maintenance dialog is confirmed.
		switch (response.errorCode) {
			case -17:
				MGDialogManager.showVersionUpDialog((Context) activity, (MGDialogManager.SingleBtnAlertDlgListener) null);
				break;
			case -24:
				MGDialogManager.showMaintenanceDialog(activity, new MGDialogManager.SingleBtnAlertDlgListener() {
					@Override
					public final void onConfirm() {
						if (runnable != null) {
							runnable.run();
						}
					}
				});
				break;
			case -29: // 受取済み
				// For this fixed event id an already-received result shows nothing; the flag is
				// saved if a database manager was given, and the runnable runs at once.
				if (eventId != null && eventId.equals("KtXh8LMjn9oEY2nFeU3")) {
					// DBの保存状態をTRUEにしておく
					if (databaseManager != null) {
						databaseManager.putStringPreference("ALREADY_GET_INSTALL_BONUS_COIN", "TRUE");
					}
					// ダイアログは表示しない
					if (runnable != null) {
						runnable.run();
					}
				} else {
					showCustomEventResultDialog(activity, activity.getString(R.string.events_get_coin_already_received_message), false, runnable, response);
				}
				break;
			default:
				// The message embeds the text that MGConnectionManager gives for the error code.
				String messageText = activity.getString(R.string.events_get_coin_connection_error_message, MGConnectionManager.codeToErrorStringExtended(response.errorCode));
				showCustomEventResultDialog(activity, messageText, false, runnable, response);
				break;
		}
	}

	/**
	 * ボーナスコイン取得成功時の結果ダイアログを表示する
	 */
	final void showBonusCoinResultDialog(Activity activity, CoinManager.CoinManagerResponse response, CoinInfo coinInfo,
			List<CoinHistory> coinHistories, MGDatabaseManager databaseManager, String eventId, String label, Runnable runnable) {
		// Marks the install bonus as received, but only when a database manager is given.
		if (eventId != null && eventId.equals("KtXh8LMjn9oEY2nFeU3") && databaseManager != null) {
			databaseManager.putStringPreference("ALREADY_GET_INSTALL_BONUS_COIN", "TRUE");
		}

		DebugCoinUtils.describeCoinHistory(response, coinInfo, coinHistories);

		// Counts only histories whose event token matches this id; for example, histories worth
		// 100 and 50 where only the first matches give 100.
		if (eventId != null && eventId.equals("KtXh8LMjn9oEY2nFeU3")) {
			int totalBonusCoin = 0;
			for (CoinHistory history : coinHistories) {
				if (eventId != null && eventId.equals(history.event.eventIdToken)) {
					totalBonusCoin += history.toCoinInfo().bonusCoins;
				}
			}
			String message = activity.getString(R.string.events_get_coin_completion_initial_install_message, StringUtils.formatInteger(totalBonusCoin));
			showInstallEventGetBonusResultDialog(activity, message, runnable);
			// The early return means the analytics and tracking calls at the end are not sent for
			// this event id.
			return;
		}

		int totalBonusCoin = getTotalCoins(coinHistories);
		// A total of zero or less falls back to the no-coin message.
		showCustomEventResultDialog(
				activity,
				totalBonusCoin > 0 ? activity.getString(R.string.events_get_coin_completion_get_coin_message,
						StringUtils.formatInteger(totalBonusCoin)) :
						activity.getString(R.string.events_get_coin_completion_non_get_coin_message),
				false,
				runnable, response);

		AnalyticsConfig.getAnalyticsAction().sendEventWithScreen("news",
			"campaign_bonus_coin", "get_coin", eventId, label, String.valueOf(totalBonusCoin), null);
		MGAFInAppEventManager.getInstance(activity).trackEventWithParam("flower_get", "event_id", eventId);
	}

	/**
	 * Sums bonusCoins across every history's CoinInfo; an empty list gives 0.
	 */
	private static int getTotalCoins(List<CoinHistory> coinHistories) {
		int totalBonusCoins = 0;
		for (CoinHistory history : coinHistories) {
			CoinInfo coinInfo = history.toCoinInfo();
			totalBonusCoins += coinInfo.bonusCoins;
		}
		return totalBonusCoins;
	}
}
