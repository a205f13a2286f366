package com.talbeza.android.sh_naruto.inapp_billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;

/**
 * Runs once a developer payload exists. It asks for a buy intent and launches it from the given
 * activity with request code 10001, the code onActivityResult accepts.
 */
class BillingService$2 implements IBillingGenerateDeveloperPayloadPostJob {
    final BillingService service;

    BillingService$2(BillingService service) {
        this.service = service;
    }

    @Override
    public final void onDeveloperPayloadGenerated(BillingRequestId request, Activity activity, String developerPayload) {
        // A missing payload, request or activity ends with 112 before the billing service is
        // called.
        if (developerPayload == null) {
            Log.logWarning();
            BillingService.notifyPurchaseResult(112);
            return;
        }

        if (request == null || activity == null) {
            Log.logWarning();
            BillingService.notifyPurchaseResult(112);
            return;
        }

        Bundle buyIntentBundle;
        PendingIntent pendingIntent;
        try {
            // A non-null subscriptionId selects item type "subs", otherwise "inapp". API version 3
            // is used in both cases.
            if (request.subscriptionId == null) {
                buyIntentBundle = BillingService.inAppBillingService.getBuyIntent(3, service.getPackageName(), request.sku, "inapp", developerPayload);
            } else {
                buyIntentBundle = BillingService.inAppBillingService.getBuyIntent(3, service.getPackageName(), request.sku, "subs", developerPayload);
            }
            long response = BillingService.getResponseCodeFromBundle(buyIntentBundle);
            BillingConsts.ResponseCodeV3Api responseCode = BillingConsts.ResponseCodeV3Api.fromV3Index((int)response);
            // A non-OK response is thrown so it shares the 105 path with a failed launch.
            if( ! BillingConsts.ResponseCodeV3Api.BILLING_RESPONSE_RESULT_OK.equals(responseCode) ){
                // 購入処理に失敗
                throw new IntentSender.SendIntentException("getBuyIntent() return not ok. response:" + response);
            }
            pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    10001,
                    new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // This message is not passed on, since logError takes no arguments.
            StringBuilder sb = new StringBuilder();
            sb.append("(billing)SendIntentException:");
            sb.append(e.getMessage() != null ? e.getMessage() : "");
            Log.logError();
            BillingService.notifyPurchaseResult(105);
        } catch (RemoteException e) {
            StringBuilder sb = new StringBuilder();
            sb.append("(billing)RemoteException:");
            sb.append(e.getMessage() != null ? e.getMessage() : "");
            Log.logError();
            BillingService.notifyPurchaseResult(111);
        }
    }
}
