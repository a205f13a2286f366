/*
 * Turns download-finished notifications into error-code dialogs, showing at most one visible
 * dialog per error code. handleDownloadingInfo filters the notification and the error code, and
 * showErrorDialog sends a message to a main-looper Handler. That handler checks the dialogs map,
 * skips codes whose dialog is still showing, and otherwise shows a new dialog and records it
 * weakly. Because the map is read and written only inside handleMessage, all access to it happens
 * on the main thread.
 */
package com.talbeza.android.sh_naruto.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class DownloadErrDialogUtils {
    // 同じエラーメッセージを表示する可能性があるDialogを複数保持しておく可能性を排除するために、既存のエラーコードが一致する場合は
    // 既存のDialogを優先して処理する。
    private final Map<Integer, WeakReference<Dialog>> dialogs = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            // Message code 1 is the only one sent, by showErrorDialog.
            if (msg.what == 1) {
                final Context context = (Context) msg.obj;
                final int errorCode = msg.arg1;
                final WeakReference<Dialog> dRef = dialogs.get(errorCode);
                if (dRef != null) {
                    final Dialog d = dRef.get();
                    if (d != null && d.isShowing()) {
                        return;
                    }
                }
                // Drops any stale or dismissed entry before the new dialog's reference replaces
                // it.
                dialogs.remove(errorCode);
                final AlertDialog dialog = MGDialogManager.showErrorCodeDialog(context, errorCode, null);
                dialogs.put(errorCode, new WeakReference<Dialog>(dialog));
            }
        }
    };

    public final void handleDownloadingInfo(final Context context, final ObserverNotificationInfo.DownloadingInfo downloadingInfo,
                                            final MGOnlineContentsListItem selectedBook) {
        if (downloadingInfo == null || selectedBook == null ) {
            Log.w("PUBLIS", "DownloadErrDialogUtils:DownloadingInfo or MGOnlineContentsListItem is null");
        } else {
            // 書籍データのDLに失敗した時
            if (downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
                if (selectedBook.isVisible()) {
                    // For downloaded notifications the error code travels in the pageCount field.
                    int err = downloadingInfo.pageCount;
                    if (isDisplayableError(err)) {
                        showErrorDialog(context, err);
                    }
                }
            }
        }
    }

    private void showErrorDialog(final Context context, final int err) {
        // Sending rather than showing directly keeps dialog creation and map access on the main
        // thread whatever thread reported the download.
        final Message msg = handler.obtainMessage(1);
        msg.obj = context;
        msg.arg1 = err;
        handler.sendMessage(msg);
    }

    // ダイアログを出さないエラーコードを除外する
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private static boolean isDisplayableError(int err) {
        // Codes 0, 3, 5, 6, -7, -11, -100 and -101 never produce a dialog; for example -7 returns
        // false, while 2 returns true and is shown.
        return !(0 == err ||
                3 == err ||
                5 == err ||
                -11 == err ||
                6 == err ||
                -7 == err ||
                -100 == err ||
                -101 == err);
    }
}
