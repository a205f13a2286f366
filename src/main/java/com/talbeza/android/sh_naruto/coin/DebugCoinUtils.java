/*
 * Debug-only helpers for the coin system: one formats a bonus-coin result as display text, and one
 * wires a layout button to a coin-test dialog. bindDebugCoinButton shows the button only on a
 * debuggable build. Each click opens a fresh dialog whose buttons send bonus-coin requests through
 * the supplied CoinManager. The bonus requests share one listener that passes the result through
 * describeCoinHistory and shows it as a Toast, while the reward-advertising button fetches
 * CaRewardInfo and toasts its fields.
 */
package com.talbeza.android.sh_naruto.coin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.CaRewardInfo;
import com.talbeza.android.sh_naruto.common.CoinHistory;
import com.talbeza.android.sh_naruto.common.CoinInfo;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.util.StringUtils;

import java.util.List;

public class DebugCoinUtils {
	
	/**
	 * Private so the class is used only through its static methods.
	 */
	private DebugCoinUtils(){
		
	}
	
	/**
	 * Dialog with the coin-test title and the bonus-coin test layout; bindDebugCoinButton creates
	 * one on each click, then sizes and shows it.
	 */
	static class DebugBonusCoinDialog extends Dialog {
		protected DebugBonusCoinDialog(Context context) {
			super(context);
			setTitle("コインテスト");
			setContentView(R.layout.debug_coin_bonus_view);
		}
	}
	
	// コイン取得結果を表示用の文字列にする
	public static String describeCoinHistory(final CoinManager.CoinManagerResponse response, final CoinInfo info, final List<CoinHistory> histories){
		// Starts empty, so an empty history list yields an empty string. Each entry adds a label
		// line and then an amount line. Example: a single SEQUENCE_LOGIN entry with count 3 gives
		// "連続ログインボーナス：3日目", a line separator, then the index label of its other-coins amount plus
		// " Coin GET!" and a second separator.
		String s = "";
		// 取得結果が失敗の場合は、エラーメッセージを表示
		if (response.result != CoinManager.CoinManagerResult.RESULT_OK || info == null || histories == null) {
			// On any failure the text is the result name and the error code, so response and its
			// result must not be null.
			return response.result.name() + ", " + response.errorCode;
		}
		
		// 各イベントごとの獲得コイン数を表示
		for (CoinHistory history: histories) {
			// 何のイベントでコインを獲得したか
			StringBuilder builder = new StringBuilder(s);
			// Chooses the label by event type; types that carry detail append
			// history.event.description or, for consecutive login, the day count, and any type not
			// listed gets the default label.
			switch (history.event.type) {
			case PURCHASE_COIN:
				builder.append("コイン購入");
				break;
			case CUSTOM_EVENT:
				builder.append(history.event.description);
				break;
			case SEQUENCE_LOGIN:
				builder.append("連続ログインボーナス：" + history.event.count + "日目");
				break;
			case FINISH_READING:
				builder.append("閲覧ボーナス：" + history.event.description);
				break;
			case APPLY_SUBSCRIPTION:
				builder.append("定期購読申込ボーナス：" + history.event.description);
				break;
			case RENEW_SUBSCRIPTION:
				builder.append("定期購読継続ボーナス：" + history.event.description);
				break;
			case CLICK_ADVERTISEMENT:
				builder.append("広告による報酬");
				break;
			case PURCHASE_CONTENT:
				builder.append("購入：" + history.event.description);
				break;
			case PRESENT_COIN:
				builder.append("運営からの贈答");
				break;
			case COLLECT_COIN:
				builder.append("運営による没収");
				break;
			case OVER_LIMIT:
				builder.append("ボーナスコイン上限超過");
				break;
			case UNREGISTER:
				builder.append("退会");
				break;
			case PAY_PER_VIEW:
				builder.append("閲覧：" + history.event.description);
				break;
			case GET_TAKEOVER:
				builder.append("データ引き継ぎ");
				break;
			case POST_TAKEOVER:
				builder.append("引き継ぎ先へ移動");
				break;
			case ANSWER_ENQUETE:
				builder.append("アンケートへの回答に対する報酬");
				break;
			case REWARD_FOR_JALREZA:
				builder.append("動画広告による報酬");
				break;
			default:
				// 想定していないイベント
				builder.append("不明なイベント");
				break;
			}

			builder.append(System.getProperty("line.separator"));
			
			// 獲得コイン数
			builder.append(StringUtils.getIndexLabel(history.toCoinInfo().getOtherCoins())+ " Coin GET!");
			builder.append(System.getProperty("line.separator"));
			// Each pass copies the text so far and appends one entry, and the next entry starts
			// on a new line after " Coin GET!".
			s = builder.toString();
		}
		return s;
	}
	
	// ApplicationInfo#flags の FLAG_DEBUGGABLE でデバッグビルドかを判定する
	private static boolean isDebuggable(Context context) {
		// Stays false unless the flag test succeeds, so a failed package lookup counts as a
		// non-debug build and the button gets hidden.
		boolean debuggable = false;
		try {
			PackageInfo pinfo =
					context.getPackageManager().getPackageInfo(context.getPackageName(),
							PackageManager.GET_ACTIVITIES);
			int   flags   = pinfo.applicationInfo.flags;
			// True only when that bit is set in the application's flags; other flag bits are
			// masked off.
			if (2 == (flags & 2)) {
				debuggable = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.e("PUBLIS", "DebugCoinUtils::isDebuggable() fail to get ApplicationInfo");
		}
		return debuggable;
	}

	/**
	 * If coinManager is null, or the activity's current layout has no view with id
	 * debug_bonus_coin_dialog_btn, the method returns without touching any view. The click
	 * listener is attached only on debuggable builds, and the button is hidden otherwise.
	 */
	public static void bindDebugCoinButton(final Activity activity, final CoinManager coinManager){
		if (coinManager == null) {
			return;
		}
		final Button debugButton = (Button) activity.findViewById(R.id.debug_bonus_coin_dialog_btn);
		if (debugButton == null) {
			return;
		}
		if (isDebuggable(activity)) {
			debugButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final DebugBonusCoinDialog dialog = new DebugBonusCoinDialog(activity);
					// -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the dialog window fills the
					// screen both ways; outside touches do not close it, but the back key does.
					dialog.getWindow().setLayout(-1, -1);
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(true);
					dialog.setContentView(R.layout.debug_coin_bonus_view);
					dialog.show();
					
					// ボーナスコイン通知の結果をToastで表示するリスナー
					final CoinManager.NotificationForBonusCoinListener bonusListener = new CoinManager.NotificationForBonusCoinListener() {
						
						// Shared by the login, reading and custom-event buttons of this dialog:
						// failures toast the result name and error code, successes toast the
						// per-event history text.
						@Override
						public void onBonusCoinResult(CoinManager.CoinManagerResponse response, CoinInfo info,
								List<CoinHistory> histories) {
							final String s = describeCoinHistory(response, info, histories);
							Toast.makeText(activity, s, Toast.LENGTH_SHORT).show();
						}
					};
					
					// 連続ログインボーナスのボタン押下
					dialog.findViewById(R.id.notification_for_bonus_coin_by_continuous_login_btn).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// 連続起動に対するボーナスコイン取得リクエスト実行
							CoinManager.NotificationForBonusCoinByContinuousLoginTask task =
									coinManager.new NotificationForBonusCoinByContinuousLoginTask(activity, bonusListener);
							// The thread-pool executor lets this task run alongside other
							// AsyncTasks instead of queueing on the default serial executor.
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					});
					
					// 閲覧完了ボーナスのボタン押下
					dialog.findViewById(R.id.notification_for_bonus_coin_by_the_completion_of_reading_content_btn).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							// A fixed test content id, so every press reports completion of the
							// same content.
							String contentId = "TEST_XXXXXXXXX00000_51";
							coinManager.notificationForBonusCoinByFinishReading(contentId, bonusListener);
							
						}
					});
					
					// カスタムイベントボーナスの1ボタン目押下
					dialog.findViewById(R.id.notification_for_bonus_coin_by_the_completion_of_custom_event_btn1).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The two custom-event buttons differ only in the event code and work
							// code they send; both report through bonusListener.
							final String customEventCode = "initial_install";
							final String workCode = "DMfI4ztJUGw66Kdj0hF";
							coinManager.notificationForBonusCoinByCustomEvent(workCode, customEventCode, bonusListener);
						}
					});
					
					// カスタムイベントボーナスの2ボタン目押下
					dialog.findViewById(R.id.notification_for_bonus_coin_by_the_completion_of_custom_event_btn2).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							final String customEventCode = "daikichi";
							final String workCode = "aRaYIRsy7aUISa2DBrSE";
							coinManager.notificationForBonusCoinByCustomEvent(workCode, customEventCode, bonusListener);
							
						}
					});
					
					// 広告による報酬のボタン押下
					dialog.findViewById(R.id.notification_for_bonus_coin_by_reward_advertising_btn).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Fetches reward-advertising info instead of a bonus, so the result
							// goes to its own listener rather than bonusListener.
							coinManager.getCaRewardInfo(new CoinManager.GetCaRewardInfoListener() {
								
								@Override
								public void onGetCaRewardInfo(CoinManager.CoinManagerResponse response, CaRewardInfo caRewardInfo) {
									
									// A non-OK result and a null CaRewardInfo both show the same
									// fixed message, so no error code is displayed here.
									if(response.result != CoinManager.CoinManagerResult.RESULT_OK || caRewardInfo == null){
										Toast.makeText(activity, "response.getCoinManagerResult() != RESULT_OK", Toast.LENGTH_SHORT).show();
									}else{
										//取得URL、user_id, crypt, dpid を表示
										final String message = "URL = " + caRewardInfo.ad.caReward.offerwallUrl +
												"\nuser_id = " + caRewardInfo.ad.caReward.userId +
												"\ncrypt = " + caRewardInfo.ad.caReward.hashedUserId +
												"\ndpid = " + caRewardInfo.label;
										Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					});
				}
			});
			// Shown only after the click listener is attached.
			debugButton.setVisibility(View.VISIBLE);
		} else {
			debugButton.setVisibility(View.GONE);
		}	
	}
	
}
