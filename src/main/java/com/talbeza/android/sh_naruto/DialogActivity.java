/*
 * Hosts alert dialogs requested by intents, so dialogs can be shown from places without their own
 * screen. alert_type 1 and 2 select fixed dialogs. Any other type shows a message string resource
 * with one button, or with two when a negative label is given. pendingDialogs records every open
 * dialog: the fixed ones under their type, the others under their listener's hash code with the
 * message ID as value. Each dismissal removes its entry and finishes the activity once none
 * remain. Repeat intents for a dialog that is already open are dropped in onNewIntent.
 */
package com.talbeza.android.sh_naruto;

import android.content.Intent;
import android.os.Bundle;

import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.MGDialogManager;

import java.util.HashMap;

/**
 * アラートダイアログを表示するアクティビティクラス。
 */
public class DialogActivity extends CustomActivity {
    // 表示中ダイアログのキーとメッセージIDを記憶する
    private final HashMap<Integer, Integer> pendingDialogs = new HashMap<Integer, Integer>();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every intent must carry extras, since getExtras() is dereferenced without a check. A
        // missing alert_type means 0, the message-resource dialog.
        showDialog(getIntent().getExtras().getInt("alert_type", 0), getIntent().getExtras().getInt("messageid"),
                getIntent().getExtras().getString("btn_label_positive"), getIntent().getExtras().getString("btn_label_negative"));
    }

    @Override
    public void onNewIntent(final Intent intent) {
        // 既に同じダイアログがペンディングされていない時だけ処理する
        final boolean pending = (intent.getExtras().getInt("alert_type", 0) != 0 && pendingDialogs.containsKey(intent
                .getExtras().getInt("alert_type", 0)))
                || pendingDialogs.containsValue(intent.getExtras().getInt("messageid"));
        if (pending == true) {
            return;
        }
        showDialog(intent.getExtras().getInt("alert_type", 0), intent.getExtras().getInt("messageid"),
                intent.getExtras().getString("btn_label_positive"), intent.getExtras().getString("btn_label_negative"));
    }

    // シチュエーションによって様々なダイアログを表示する
    // textid は、alert_type 0 で1ボタンミニアラートや、ボタン2つアラートを要求する時のみ
    private void showDialog(final int alert_type, final int textid,final String positiveButtonStr,final String negativeButtonStr) {
        final String message;
            switch (alert_type) {
            case 1:
                // The value -1 marks a fixed dialog with no message resource, so it never matches
                // a messageid in the duplicate check.
                pendingDialogs.put(1, -1);
                MGDialogManager.showVersionUpDialog(this, new MGDialogManager.SingleBtnAlertDlgListener() {
                    @Override
                    public void onConfirm() {
                        pendingDialogs.remove(1);
                        // ペンディングおよび終了イベントが他に無い場合、自分だけなのでアクティビティを終了する
                        if (pendingDialogs.size() <= 0) {
                            DialogActivity.this.finish();
                        }
                    }
                });
                break;
            case 2:
                pendingDialogs.put(2, -1);
                MGDialogManager.showMaintenanceDialog(this, new MGDialogManager.SingleBtnAlertDlgListener() {
                    @Override
                    public void onConfirm() {
                        pendingDialogs.remove(2);
                        // ペンディングおよび終了イベントが他に無い場合、自分だけなのでアクティビティを終了する
                        if (pendingDialogs.size() <= 0) {
                            DialogActivity.this.finish();
                        }
                    }
                });
                break;
            default:
                // この場合、textidの有効性のチェックはしない
                message = getResources().getString(textid);
                // A non-null negative label selects the two-button dialog; otherwise a
                // single-button dialog is shown.
                if (negativeButtonStr != null) {
                    MGDialogManager.TwinBtnAlertDlgListenerWithCancel listener = new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {

                        @Override
                        public void onResult(final boolean positive) {
                            // Both buttons and cancellation all end in onCancel, so any way of
                            // closing the dialog removes its entry.
                            onCancel();
                        }

                        @Override
                        public void onCancel() {
                            // The unqualified hashCode() inside this anonymous class is the
                            // listener's own, which matches the key stored for it below.
                            pendingDialogs.remove(hashCode());
                            // ペンディングおよび終了イベントが他に無い場合、自分だけなのでアクティビティを終了する
                            if (pendingDialogs.size() <= 0) {
                                DialogActivity.this.finish();
                            }
                        }
                    };
                    // The entry is recorded before the dialog is shown, so it is already present
                    // when any of its callbacks run.
                    pendingDialogs.put(listener.hashCode(), textid);
                    MGDialogManager.showCancelableTwinBtnAlert(this, message, positiveButtonStr,negativeButtonStr, true, listener);
                } else {
                MGDialogManager.SingleBtnAlertDlgListenerWithCancel listener = new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
                    @Override
                    public void onConfirm() {
                        onCancel();
                    }

                    @Override
                    public void onCancel() {
                        // As with the two-button dialog, hashCode() here is this listener's own,
                        // matching the key put just below.
                        pendingDialogs.remove(hashCode());
                        // ペンディングおよび終了イベントが他に無い場合、自分だけなのでアクティビティを終了する
                        if (pendingDialogs.size() <= 0) {
                            DialogActivity.this.finish();
                        }
                    }
                };
                pendingDialogs.put(listener.hashCode(), textid);
                MGDialogManager.showCancelableSingleBtnAlert(this, message, positiveButtonStr, true, listener);
            }
            break;
        }
    }
}
