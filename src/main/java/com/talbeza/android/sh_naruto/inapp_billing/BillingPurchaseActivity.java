/*
 * Hosts one in-app purchase, or one restore or restart-billing prompt, on top of the application's
 * BillingManager. onCreate reads the intent extras, registers an observer on the manager, and
 * either shows a one-button dialog or stores the request and this activity on the manager and
 * posts a buy-intent job to BillingService. The store's answer comes back through
 * onActivityResult, which turns it into a numeric result for manager.notifyResult and, for a
 * signed purchase, forwards the data to BillingService. Observer notifications go to
 * handlePurchaseResult, which shows a message dialog for a few result codes, deferring it while
 * paused, or else closes the activity.
 */
package com.talbeza.android.sh_naruto.inapp_billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.MGDialogManager;

import java.util.Observable;
import java.util.Observer;

public class BillingPurchaseActivity extends CustomActivity {
    /**
     * Maps Android result codes: RESULT_OK becomes OK, and every other code, RESULT_CANCELED
     * included, becomes ERROR after a warning call.
     */
    public enum ActivityResult{
        ERROR(Activity.RESULT_CANCELED),
        OK(Activity.RESULT_OK);

        private final int code;

        private ActivityResult(int code){
            this.code = code;
        }

        public static ActivityResult fromResultCode(int resultCode){
            switch(resultCode){
            case Activity.RESULT_OK:
                return OK;
            default:
                Log.logWarning();
                return ERROR;
            }
        }
    }

    private AlertDialog dialog = null;
    BillingManager billingManager = null;
    private Observer purchaseObserver = null;
    /**
     * Chooses the path in onCreate: true shows a restore or restart dialog, false starts a
     * purchase.
     */
    private boolean restartBilling = false;
    private BillingRequestId billingRequestId;
    /**
     * Set by onPause and cleared by onResume; while true, handlePurchaseResult parks its result in
     * pendingResult instead of showing a dialog.
     */
    private boolean paused = false;
    private int messageType;
    private int restoreReason;
    private String dialogMessage = null;
    private BillingPurchaseResult pendingResult = null;
    /**
     * Price and currency are not used by this activity itself; they are copied into the
     * PURCHASE_STATE_CHANGED intent sent to BillingService.
     */
    private double price;
    private String currency;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing extras fall back to false, message type 200, restore reason 105 and price 0.0;
        // the request id and the strings stay null.
        restartBilling = getIntent().getBooleanExtra("extra_is_restart_billing", false);
        billingRequestId = (BillingRequestId) getIntent().getSerializableExtra("extra_product_id");
        messageType = getIntent().getIntExtra("extra_message_type", 200);
        restoreReason = getIntent().getIntExtra("extra_restore_reason", 105);
        dialogMessage = getIntent().getStringExtra("extra_dialog_message");
        price = getIntent().getDoubleExtra("extra_price", 0.0);
        currency = getIntent().getStringExtra("extra_currency");

        // The observer casts the notification data to BillingPurchaseResult; a null payload is
        // ignored by handlePurchaseResult.
        purchaseObserver = new Observer(){
           @Override
           public void update(Observable observable, Object data){
               handlePurchaseResult((BillingPurchaseResult)data);
           }
        };
        billingManager = ((PBApplication)getApplication()).getBillingManager();
        // With no manager, onCreate returns with the observer never registered and no dialog or
        // request started.
        if (billingManager == null) {
            return;
        }
        billingManager.setActivity(this);
        billingManager.addObserver(purchaseObserver);

        if(restartBilling){
            int messageType = this.messageType;
            String message = dialogMessage;
            String ok;
            MGDialogManager.SingleBtnAlertDlgListener listener;

            // リストア結果 (6, 12, 107, 113) 以外のメッセージ種別
            if (messageType != 6 && messageType != 12 && messageType != 107 && messageType != 113) {
                if (message == null) {
                    message = getString(R.string.in_app_billing_restart_billing);
                }
                listener = new MGDialogManager.SingleBtnAlertDlgListener() {
                    @Override
                    public final void onConfirm() {
                        billingManager.restoreTransactions();
                        billingManager.setActivity((Activity) null);
                        billingManager.onPurchaseFinished();
                        finish();
                    }
                };
            }else{
                // The default text follows the type: 6 is success, 12 rejection, 113 failed
                // rejection, and 107 falls through to the failed-restore text; confirming only
                // closes.
                if(message == null){
                    message = getString(messageType == 6 ? R.string.billing_restore_transaction_succeeded :
                        messageType == 12 ? R.string.billing_reject_restore_transaction :
                        messageType == 113 ? R.string.billing_failed_reject_restore_transaction :
                        R.string.billing_failed_restore_transaction);
                }
                listener = new MGDialogManager.SingleBtnAlertDlgListener() {
                    @Override
                    public final void onConfirm() {
                        finish();
                    }
                };
            }
            ok = getResources().getString(R.string.in_app_billing_dlg_ok);
            dialog = MGDialogManager.showSingleBtnAlertSimple(this, message, ok, listener);
            // If no dialog could be shown, the confirm action runs at once, so the activity does
            // not stay open with nothing on screen.
            if (dialog == null) {
                listener.onConfirm();
            }
        } else {
            BillingManager manager = billingManager;
            // The request and this activity are stored on the manager before anything is sent; a
            // connected service gets message 11 carrying the job, otherwise message 5 is sent with
            // no payload.
            manager.pendingRequest = billingRequestId;
            manager.pendingActivity = this;
            BillingService service = manager.billingService;
            BillingService.BuyIntentJob payloadJob = service.new BuyIntentJob();
            if (service.isConnected()) {
                BillingService.sendMessage(11, payloadJob);
                return;
            }
            Log.logWarning();
            BillingService.sendMessage(5, (Object) null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // A result that arrived while paused is replayed here; handlePurchaseResult clears
        // pendingResult first, so it is handled once.
        if (pendingResult != null) {
            handlePurchaseResult(pendingResult);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissing the dialog and removing the observer keep the manager from calling into this
        // destroyed activity.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
        if (purchaseObserver != null) {
            billingManager.deleteObserver(purchaseObserver);
        }
        purchaseObserver = null;
        billingManager.setActivity(null);

        pendingResult = null;
        paused = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        BillingManager manager = billingManager;
        ActivityResult activityResult = ActivityResult.fromResultCode(resultCode);
        BillingManager.checkCaller(BillingPurchaseActivity.class.getName());
        // The outcome is recorded before any check, so rejected results below still leave
        // lastActivityResult set.
        manager.lastActivityResult = activityResult;
        if (data == null) {
            Log.logWarning();
            manager.notifyResult(manager.resultForRequest(5, billingRequestId));
            return;
        }

        // A result from any request code other than 10001, or a result code other than OK or
        // CANCELED, is reported as code 5, as is missing data.
        if ( requestCode != 10001 ){
            Log.logWarning();
            manager.notifyResult(manager.resultForRequest(5, billingRequestId));
            return;
        }
        else if ( !(resultCode == RESULT_OK || resultCode == RESULT_CANCELED) ){
            Log.logWarning();
            manager.notifyResult(manager.resultForRequest(5, billingRequestId));
            return;
        }

        long response = BillingService.getResponseCodeFromIntent(data);
        String purchaseData;
        String signature;

        // The response read from the intent is narrowed to int and mapped onto the V3 response
        // enum.
        BillingConsts.ResponseCodeV3Api responseCode = BillingConsts.ResponseCodeV3Api.fromV3Index((int)response);

        if ( BillingConsts.ResponseCodeV3Api.BILLING_RESPONSE_RESULT_OK.equals(responseCode) ){
            purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if(purchaseData != null && signature != null){
                Intent sendIntent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
                sendIntent.setClass(getApplicationContext(), BillingService.class);
                // BillingService に渡す商品情報を Intent に設定.
                sendIntent.putExtra("inapp_request_type", "inapp_purchas");
                // Wraps the single purchase object in brackets so the signed data is a one-element
                // JSON array, e.g. {"orderId":"a"} becomes [{"orderId":"a"}].
                purchaseData = "[" + purchaseData + "]";
                sendIntent.putExtra("inapp_signed_data", purchaseData);
                sendIntent.putExtra("inapp_signature", signature);
                sendIntent.putExtra("extra_product_id", billingRequestId);
                sendIntent.putExtra("extra_price", price);
                sendIntent.putExtra("extra_currency", currency);
                // If startService throws IllegalStateException, the method returns without
                // notifying any result.
                try {
                    // サービスにメッセージを送る.
                    getApplicationContext().startService(sendIntent);
                    // Code 0 is sent as soon as the data is handed to the service, not after the
                    // service has processed it.
                    manager.notifyResult(manager.resultForRequest(0, billingRequestId));
                } catch (IllegalStateException e) {
                    return;
                }
            }
            else{
                Log.logWarning();
                manager.notifyResult(manager.resultForRequest(5, billingRequestId));
            }
        }
        else{
            // User cancel maps to 5, billing unavailable to 110, item unavailable to 106, and
            // every other response to 105.
            switch(responseCode){
            case BILLING_RESPONSE_RESULT_USER_CANCELED:
                //自分でキャンセル
                manager.notifyResult(manager.resultForRequest(5, billingRequestId));
                break;

            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                manager.notifyResult(manager.resultForRequest(110, billingRequestId));
                break;

            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                manager.notifyResult(manager.resultForRequest(106, billingRequestId));
                break;

            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                manager.notifyResult(manager.resultForRequest(105, billingRequestId));
                break;

            case BILLING_RESPONSE_RESULT_ERROR:
                manager.notifyResult(manager.resultForRequest(105, billingRequestId));
                break;

            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                manager.notifyResult(manager.resultForRequest(105, billingRequestId));
                break;

            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                manager.notifyResult(manager.resultForRequest(105, billingRequestId));
                break;

            default:
                manager.notifyResult(manager.resultForRequest(105, billingRequestId));
                break;
            }
        }
    }

    /**
     * Shows a one-button message; confirming finishes the activity, dismisses the field dialog,
     * detaches from the manager and marks the purchase finished. The local dialog shadows the
     * field, so the caller stores the returned value. If showing fails, confirm runs at once and
     * null is returned.
     */
    private AlertDialog showMessageDialog(int messageId) {
        String message = this.getResources().getString(messageId);
        String ok = this.getResources().getString(R.string.in_app_billing_dlg_ok);
        MGDialogManager.SingleBtnAlertDlgListener listener = null;

        listener = new MGDialogManager.SingleBtnAlertDlgListener() {
            @Override
            public final void onConfirm() {
                // The isFinishing check avoids calling finish a second time.
                if (!isFinishing()) {
                    finish();
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
                dialog = null;

                billingManager.setActivity(null);
                billingManager.onPurchaseFinished();
            }
        };

        AlertDialog dialog = MGDialogManager.showSingleBtnAlertSimple(this, message, ok, listener);
        if (dialog == null) {
            listener.onConfirm();
        }
        return dialog;
    }

    /**
     * 購買結果の処理を行う
     *
     * @param result 表示するエラーの内容
     */
    private void handlePurchaseResult(BillingPurchaseResult result) {
        if (result == null) {
            return;
        }
        int type = result.resultCode;
        int messageId;
        // Cleared before the switch so a replay from onResume cannot repeat.
        pendingResult = null;

        // Only codes 7, 110, 106 and 101 get a message; any other code closes silently, marks the
        // purchase finished and unregisters the observer.
        switch (type) {
        case 7:
            messageId = R.string.in_app_billing_try_connecting_to_market;
            break;

        case 110:
            messageId = R.string.in_app_billing_not_supported;
            break;

        case 106:
            messageId = R.string.in_app_billing_ask_inquiry;
            break;

        case 101:
            messageId = R.string.in_app_billing_error_bind_to_market;
            break;

        default:
            //メッセージは表示しない
            finish();
            billingManager.onPurchaseFinished();
            billingManager.deleteObserver(purchaseObserver);
            purchaseObserver = null;
            return;
        }

        if (paused) {
            // 再開時に改めて処理する
            pendingResult = result;
        } else {
            dialog = showMessageDialog(messageId);
        }
        // The observer is removed whether the dialog was shown or deferred, so later notifications
        // no longer reach this activity.
        billingManager.deleteObserver(purchaseObserver);
        purchaseObserver = null;
    }
}
