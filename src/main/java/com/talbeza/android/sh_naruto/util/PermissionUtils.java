/*
 * Runs runtime permission requests through PermissionActivity and one static pending listener.
 * requestPermission calls onGranted at once below Android 6.0 or when the permission is already
 * held; otherwise it stores the listener and starts the activity with the permission info id as an
 * extra. notifyResult passes the outcome to the stored listener and clears it, so at most one
 * request is tracked at a time.
 */
package com.talbeza.android.sh_naruto.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.talbeza.android.sh_naruto.permission.PermissionActivity;
import com.talbeza.android.sh_naruto.permission.PermissionConfig;

public class PermissionUtils {

	/**
	 * Set only by setPendingListener and cleared only by notifyResult.
	 */
	private static CheckPermissionListener pendingListener;

	/**
	 * 権限設定オプションの取得
	 * @param permissionInfoID パーミッションID
	 * @return パーミッション設定Option
	 */
	public static PermissionConfig.PermissionInfo getPermissionInfo(int permissionInfoID) {
		return PermissionConfig.PERMISSION_INFOS.get(permissionInfoID);
	}

	/**
	 * パーミッション要求処理
	 * マシュマロ未満では問答無用にリスナーを呼び出す
	 * すでにPermissionGranted済みでも問答無用にリスナーを呼び出す
	 * @param context コンテキスト
	 * @param permissionInfoId 設定パーミッションID
	 * @param listener 権限獲得時コールバックリスナー
	 */
	public static void requestPermission(Context context, int permissionInfoId,
										 CheckPermissionListener listener) {

		if (isMarshmallowOrLater()) {
			String permission = getPermissionInfo(permissionInfoId).permission;

			if (!hasPermission(context, permission)) {
				// When another request is still pending, setPendingListener keeps the older
				// listener and drops this one, yet the activity is started anyway and the older
				// listener receives the result.
				setPendingListener(listener);

				Intent intent = new Intent(context, PermissionActivity.class);
				intent.putExtra("KEY_PERMISSION_INFO_ID", permissionInfoId);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				context.startActivity(intent);

				return;
			}
		}
		// Reached below Android 6.0 or when the permission is held; the callback runs
		// synchronously on the caller's thread.
		listener.onGranted();
	}

	/**
	 * マシュマロ以降判定
	 * @return
	 */
	private static boolean isMarshmallowOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	/**
	 * パーミッションステータス取得
	 *
	 * @param context
	 * @param permission
	 * @return
	 */
	public static boolean hasPermission(Context context, String permission) {
		if (!isMarshmallowOrLater()) {
			return true;
		}
		return (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * PermissionResultの値が全て許可かどうかチェック
	 *
	 * @param permissionResults
	 * @return
	 */
	public static boolean allGranted(int[] permissionResults) {
		// An empty result array means the request was interrupted and counts as not granted.
		if (0 == permissionResults.length) {
			return false;
		}
		for (int result : permissionResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 権限獲得時のコールバックを設定
	 * @param listener コールバックリスナー
	 */
	public static void setPendingListener(CheckPermissionListener listener) {
		if (pendingListener != null) {
			return;
		}

		pendingListener = listener;
	}

	/**
	 * 権限獲得時リスナーに許可不許可を通知
	 * @param granted 許可可否
	 */
	public static void notifyResult(boolean granted) {
		if (pendingListener == null) {
			return;
		}
		if (granted) {
			pendingListener.onGranted();
		} else {
			pendingListener.onDenied();
		}

		// Clearing after the callback frees the slot for the next request; a second notifyResult
		// without a new request does nothing.
		pendingListener = null;
	}

	/**
	 * permission権限確認時コールバック
	 */
	public interface CheckPermissionListener {
		void onGranted();
		void onDenied();
	}

}
