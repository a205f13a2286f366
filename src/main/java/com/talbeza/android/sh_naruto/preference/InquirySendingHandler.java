/*
 * Runs the inquiry send as a chain of Handler messages. What 0 shows a confirm dialog; 1 shows a
 * progress dialog and calls sendInquiry on a new thread; 2 shows success and finishes the
 * activity; 3 shows a failure; 4 re-authenticates and then resends as 1 or fails as 3. sendInquiry
 * reports back through sendMessage, so every dialog is handled in handleMessage on the handler's
 * thread. The message strings are loaded once in the constructor, and cases 2 and 3 compare
 * msg.obj against them to pick special dialogs.
 */
package com.talbeza.android.sh_naruto.preference;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;

/**
 * InquiryForm内部で送信に必要なメッセージのRxを行うハンドラクラス
 * 
 */
class InquirySendingHandler extends Handler {

    /**
     * Created once in the constructor, shown by case 1 and dismissed only by cases 2 and 3, so it
     * stays up through a case-4 re-authentication.
     */
    ProgressDialog sendingDialog;  // 送信中を示すプログレスダイアログ
    CustomActivity activity;
    /**
     * Sent with every POST in sendInquiry.
     */
    private String deviceId;       // 端末ID
    final String   completeMessage;
    final String   errorMessage;
    final String   accountLockMessage;
    final String   upgradeMessage;
    final String   maintenanceMessage;

    /**
     * コンストラクタ
     * @param activity
     */
    public InquirySendingHandler(CustomActivity activity) {
        this.activity = activity;
        deviceId = ((PBApplication)this.activity.getApplication()).getDeviceId_2();
        String message = this.activity.getResources().getString(R.string.inquiry_form_dialog_sending_message);
        sendingDialog = MGDialogManager.createCancelableProgressDialog(this.activity, message, false, null);
        
        completeMessage = this.activity.getResources().getString(R.string.inquiry_form_dialog_send_complete);
        errorMessage    = this.activity.getResources().getString(R.string.inquiry_form_dialog_send_error);
        accountLockMessage = this.activity.getResources().getString(R.string.network_error_account_lock);
        // A literal rather than a resource. It serves as a marker: case 3 compares msg.obj against
        // it and shows the version-up dialog instead of a plain message.
        upgradeMessage = "need upgrade";
        maintenanceMessage = this.activity.getResources().getString(R.string.MGV_DLG_MSG_UNDERMAINTENANCE);
    }
    
    /**
     * ハンドラメソッド
     * @param msg
     */
    @Override
    public void handleMessage(final Message msg) {
        // A new builder per message, so buttons and messages from earlier dialogs do not carry
        // over.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return MGDialogManager.isDismissKey(keyCode);
            }
        });
        switch(msg.what) {
            case 0:
                // 送信確認ダイアログ出力
                final InquiryMessage inquiry = (InquiryMessage)msg.obj;
                dialogBuilder.setMessage(R.string.inquiry_form_dialog_confirm_sending);
                dialogBuilder.setNegativeButton(R.string.inquiry_form_dialog_button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The same InquiryMessage is posted as what 1, so the body built by the form is
                // sent unchanged.
                dialogBuilder.setPositiveButton(R.string.inquiry_form_dialog_button_send, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // send実行
                        sendMessage(obtainMessage(1, inquiry));
                        dialog.dismiss();
                    }
                });
                MGDialogManager.registerDialogContext(dialogBuilder.show(), activity);
                break;
                
            case 1:
                final InquiryMessage inquiryMessage = (InquiryMessage)msg.obj;
                // お問い合わせ送信中のダイアログ出力
                if (!sendingDialog.isShowing()) {
                    sendingDialog.show();
                }
                // The network call runs off the main thread. sendMessage may be called from any
                // thread, and the result is then handled back here.
                new Thread(new Runnable() {
                    public void run() {
                        // 別スレッドでsend実行。結果はハンドラへ通知される
                        sendInquiry(inquiryMessage);
                    }
                }).start();
                break;
                
            // Cases 2 and 3 share this code by falling through; both hide the progress dialog
            // first.
            case 2:
                // 正常に送信できたことを知らせるダイアログ
            case 3:
                // 送信に失敗したことを知らせるダイアログ
                sendingDialog.dismiss();
                DialogInterface.OnClickListener dialogListener = null;
                String message = null;
                // On success, the close button finishes the activity. On failure it only dismisses
                // the dialog, so the user can edit and send again.
                if (msg.what == 2) {
                    message = (String)msg.obj;
                    dialogBuilder.setMessage(message);
                    dialogListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { activity.finish(); }
                    };
                } else {
                    message = (String)msg.obj;
                    dialogBuilder.setMessage(message);
                    dialogListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
                    };
                }
                // Compared by content. upgradeMessage arrives only from the case-4 mapping of -17,
                // while maintenanceMessage can come from sendInquiry or from that mapping.
                if ( msg.obj.equals(upgradeMessage) ) {
                    MGDialogManager.showVersionUpDialog(activity, null);
                } else if ( msg.obj.equals(maintenanceMessage) ) {
                    MGDialogManager.showMaintenanceDialog(activity, null);
                } else {
                    dialogBuilder.setPositiveButton(R.string.inquiry_form_dialog_button_close, dialogListener);
                    MGDialogManager.registerDialogContext(dialogBuilder.show(), activity);
                }
                break;
                
            case 4:
                // 再認証を行い、成功したら再送信する
                final InquiryMessage inquiry2 = (InquiryMessage)msg.obj;
                // Runs authentication through the account manager. A zero result resends as what
                // 1; otherwise -17 maps to upgradeMessage, -24 to maintenanceMessage, and anything
                // else to errorMessage, all posted as what 3.
                MGAccountManager amkr = ((PBApplication)activity.getApplication()).getAccountManager();
                amkr.enqueueAuth(null, null, new MGAccountManager.AccountManagerAuthListener() {
                    @Override
                    public final void onAuthResult(boolean isUpdate, int type, String message) {
                        int resultCode = MGConnectionManager.errorStringToCode(message);
                        if (resultCode == 0) {
                            sendMessage(obtainMessage(1, inquiry2));
                        } else {
                            String errorStr = errorMessage;
                            if (resultCode == -17)
                                errorStr = upgradeMessage;
                            else if (resultCode == -24)
                                errorStr = maintenanceMessage;
                            sendMessage(obtainMessage(3, errorStr));
                        }
                    }

                    @Override
                    public final boolean onAuthError(int type, String message) {
                        return false;
                    }
                });
                break;
        }
    }


    /**
     * お問い合わせの実際の送信処理
     * @param inquiryMsg 送信するお問い合わせ(送信先pathとbody)
     * @return ハンドラへ通知したメッセージ種別
     */
    public final int sendInquiry(InquiryMessage inquiryMsg) {
        // 再認証が必要な場合はお問い合わせ自体をハンドラへ渡す
        Object resultObj = inquiryMsg;
        // Defaults to failure (3) with the InquiryMessage as the object. Every branch except -5
        // and an exception replaces the object with a String. -5 keeps the InquiryMessage and sets
        // code 4, so case 4 can resend it. For example, -104 posts (3, accountLockMessage).
        int resultCode = 3;
        try {
            MGConnectionManager.MGResponse response = MGConnectionManager.connectPostForm(inquiryMsg.path, inquiryMsg.body, deviceId);
            // A null response is replaced by an empty MGResponse, so errorCode can be read without
            // a null check.
            if (null == response) {
                response = new MGConnectionManager.MGResponse();
            }
            int errorCode = MGConnectionManager.errorStringToCode(response.errorCode);
            if (errorCode == -104) {
                // アカウントロック
                resultObj = accountLockMessage;
            } else if (errorCode == -24) {
                // メンテナンス中
                resultObj = maintenanceMessage;
            } else if (errorCode == -5) {
                // 認証エラー
                resultCode = 4;
            } else if (errorCode == 0) {
                // 正常にサーバにメッセージを送り終えた
                resultCode = 2;
                resultObj = completeMessage;
            } else {
                // そのほかのエラー
                resultObj = errorMessage;
            }
        } catch(Exception e) {
            String errMsg = e.getMessage();
            if(errMsg == null) {
                errMsg = new String("Caused err in send()");
            }
            Log.e("PUBLIS", "InquirySendingHandler:" + e.getClass().toString() + " : " + errMsg);
            resultObj = errorMessage;
        }
        
        // Exactly one result message is posted per call. The returned code is not used by the
        // sending thread in case 1.
        sendMessage(obtainMessage(resultCode, resultObj));
        
        return resultCode;        
    }

}
