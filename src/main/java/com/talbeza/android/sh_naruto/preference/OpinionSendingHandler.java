/*
 * Runs the opinion send flow as a small state machine keyed by Message.what. Message 0 shows a
 * confirmation dialog whose send button posts message 1. Message 1 shows a progress dialog and
 * starts a thread that calls sendInquiry. sendInquiry posts 2 on success or 3 on failure, and
 * handleMessage then shows the result, finishing the activity after a success. Dialogs are shown
 * on the handler's own thread; only the network call runs on the worker thread.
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
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;

class OpinionSendingHandler extends Handler {
    ProgressDialog progressDialog;
    CustomActivity activity;
    /**
     * Read once from the application and passed with every request.
     */
    private String deviceId;
    
    final String completeMessage;
    final String errorMessage;
    final String upgradeMessage;
    final String maintenanceMessage;
    
    public OpinionSendingHandler(CustomActivity activity) {
        this.activity = activity;
        
        PBApplication application = (PBApplication)activity.getApplication();
        deviceId = application.getDeviceId_2();
        
        String message = activity.getResources().getString(R.string.opinion_box_dialog_sending_message);
        // Built once and reused for every send.
        progressDialog = MGDialogManager.createCancelableProgressDialog(activity, message, false, null);

        completeMessage = this.activity.getResources().getString(R.string.opinion_box_dialog_send_complete);
        errorMessage = this.activity.getResources().getString(R.string.opinion_box_dialog_send_error);
        // This literal is not a resource; a result equal to it gets the version-up dialog instead
        // of the plain result dialog.
        upgradeMessage = "need upgrade";
        // Also compared against results, to pick the maintenance dialog.
        maintenanceMessage = this.activity.getResources().getString(R.string.MGV_DLG_MSG_UNDERMAINTENANCE);
    }
    
    @Override
    public void handleMessage(final Message msg) {
        // A fresh builder is made per message, so buttons set in one step do not carry into the
        // next.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface di, int keyCode, KeyEvent event) {
                return MGDialogManager.isDismissKey(keyCode);
            }
        });
        
        switch(msg.what){
        case 0:
            final OpinionMessage inquiry = (OpinionMessage)msg.obj;
            dialogBuilder.setMessage(R.string.opinion_box_dialog_confirm_sending);
            dialogBuilder.setNegativeButton(R.string.opinion_box_dialog_button_cancel,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialogBuilder.setPositiveButton(R.string.opinion_box_dialog_button_send, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Returns through the handler as message 1, carrying the same OpinionMessage.
                    sendMessage(obtainMessage(1, inquiry));
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = dialogBuilder.show();
            MGDialogManager.registerDialogContext(alertDialog, activity);
            break;
        case 1:
            final OpinionMessage msgParams = (OpinionMessage)msg.obj;
            // The guard avoids calling show on a progress dialog already on screen.
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    // The network call blocks, so it runs off the handler's thread; its outcome
                    // comes back as message 2 or 3.
                    sendInquiry(msgParams);
                }
            })).start();
            break;
        case 2:
        case 3:
            // 処理の結果をポップアップ表示
            progressDialog.dismiss();
            // obj is the result text posted by sendInquiry.
            String resultMessage = (String)msg.obj;
            DialogInterface.OnClickListener onClick;
            if (msg.what == 2){
                dialogBuilder.setMessage(resultMessage);
                onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After a success, closing the dialog also finishes the opinion screen.
                        activity.finish();
                    }
                };
            } else {
                dialogBuilder.setMessage(resultMessage);
                onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After a failure only the dialog closes, so the screen and its typed text
                        // stay.
                        dialog.dismiss();
                    }
                };
            }
            
            // Matched by text, e.g. error code -24 in sendInquiry yields maintenanceMessage, so
            // the maintenance dialog replaces the result dialog and no close button is set.
            if(msg.obj.equals(upgradeMessage)){
                MGDialogManager.showVersionUpDialog(activity, null);
            }else if(msg.obj.equals(maintenanceMessage)){ // メンテナンス中エラーだった
                MGDialogManager.showMaintenanceDialog(activity, null);
            }else{
                dialogBuilder.setPositiveButton(R.string.opinion_box_dialog_button_close, onClick);
                
                AlertDialog dlg = dialogBuilder.show();
                MGDialogManager.registerDialogContext(dlg, activity);
            }
            break;
        }
    }

    // 通信処理
    public final int sendInquiry(OpinionMessage inquiry) {
        // Runs on the worker thread: maps the response's error code to a what value and a text,
        // posts both back, and also returns the what value.
        int resultType;
        String resultMessage;
        try {
            MGConnectionManager.MGResponse response = MGConnectionManager.connectPostForm(inquiry.path, inquiry.body, deviceId);
            // A null response is replaced by a default one so the error-code lookup below still
            // runs; its default code decides the outcome.
            if (response == null) {
                response = new MGConnectionManager.MGResponse();
            }
            // Code 0 gives what 2 with the completion text; -24 gives what 3 with the maintenance
            // text; any other code gives what 3 with the general error.
            switch(MGConnectionManager.errorStringToCode(response.errorCode)){
            case 0:
                resultType = 2;
                resultMessage = completeMessage;
                break;
            case -24:
                resultType = 3;
                resultMessage = maintenanceMessage;
                break;
            default:
                resultType = 3;
                resultMessage = errorMessage;
            }
        } catch(Exception exception) {
            // Any exception becomes the general error result, so a result message is still posted
            // and the progress dialog is dismissed.
            String messageContent = exception.getMessage() != null? exception.getMessage(): new String("Caused err in send()");
            Log.e("PUBLIS", "OpinionSendingHandler:" + exception.getClass().toString() + " : " + messageContent);
            resultType = 3;
            resultMessage = errorMessage;
        }
        // The result is queued for handleMessage on the handler's own thread rather than handled
        // on this worker thread.
        sendMessage(obtainMessage(resultType, resultMessage));
        return resultType;
    }
}
