package com.talbeza.android.sh_naruto.inapp_billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (AIDL, API v3).
 * <p>
 * Two kinds of instance share the static state: the helper BillingManager builds with
 * (Context, BillingManager), which binds the Play service, and the Android Service the system
 * creates for "com.android.vending.billing.PURCHASE_STATE_CHANGED", which has the purchase
 * verified by the server (message 2), consumes verified coin purchases and reports the result.
 * <p>
 * Result codes posted to BillingManager's handler: 4 purchase verified, 109 purchase rejected by
 * the server, 114 verification failed; restore: 6 done, 12 rejected, 107 failed; 101 the billing
 * service is not bound.
 */
public class BillingService extends Service {
    static IInAppBillingService inAppBillingService = null;
    private static Handler handler = null;

    private BillingManager billingManager;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            inAppBillingService = IInAppBillingService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            inAppBillingService = null;
        }
    };

    public BillingService() {
    }

    public BillingService(Context context, BillingManager billingManager) {
        attachBaseContext(context);
        this.billingManager = billingManager;
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (!context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            Log.logWarning();
        }
    }

    public static void setHandler(Handler h) {
        handler = h;
    }

    static void sendMessage(int what, Object obj) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(what, obj));
        }
    }

    static void notifyPurchaseResult(int resultCode) {
        sendMessage(resultCode, null);
    }

    /** A bundle without RESPONSE_CODE means OK, as the v3 API defines. */
    static long getResponseCodeFromBundle(Bundle bundle) {
        Object o = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (o == null) {
            return 0;
        }
        if (o instanceof Integer) {
            return ((Integer) o).longValue();
        }
        if (o instanceof Long) {
            return ((Long) o).longValue();
        }
        Log.logError();
        return BillingConsts.ResponseCodeV3Api.BILLING_RESPONSE_RESULT_ERROR.ordinal();
    }

    static long getResponseCodeFromIntent(Intent intent) {
        return getResponseCodeFromBundle(intent.getExtras());
    }

    public boolean isConnected() {
        return inAppBillingService != null;
    }

    /**
     * Blocking: asks the billing service for the details of the given SKUs of a type ("inapp" or
     * "subs"). Null when not connected or on any failure.
     */
    public List<BillingSkuDetail> getSkuDetails(String type, List<String> skus) {
        if (!isConnected()) {
            return null;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        try {
            Bundle details = inAppBillingService.getSkuDetails(3, getPackageName(), type, query);
            if (getResponseCodeFromBundle(details) != 0) {
                return null;
            }
            ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
            ArrayList<BillingSkuDetail> result = new ArrayList<BillingSkuDetail>();
            if (list != null) {
                for (String json : list) {
                    result.add(new BillingSkuDetail(json));
                }
            }
            return result;
        } catch (RemoteException e) {
            Log.logError();
            return null;
        } catch (JSONException e) {
            Log.logError();
            return null;
        }
    }

    /** Fetches "subs" details on a worker thread and saves their prices (BillingSubscription). */
    public void requestSubscriptionDetails(final List<BillingReqSubsProduct> products, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> skuList = new ArrayList<String>();
                for (BillingReqSubsProduct p : products) {
                    skuList.add(p.sku);
                }
                List<BillingSkuDetail> details = getSkuDetails("subs", skuList);
                // A null result still reaches applySubscriptionDetails, with false, so the handler is
                // notified either way.
                if (details == null) {
                    BillingSubscription.applySubscriptionDetails(/* result */ false, products, handler);
                    return;
                }

                // Products with no matching detail keep a null price and are skipped when saved.
                for (BillingReqSubsProduct p : products) {
                    for (BillingSkuDetail skuDetail : details) {
                        if (p.sku.equals(skuDetail.sku)) {
                            p.price = skuDetail.price;
                            p.currency = skuDetail.currency;
                            p.title = skuDetail.title;
                            break;
                        }
                    }
                }
                BillingSubscription.applySubscriptionDetails(/* result */ true, products, handler);
            }
        }).start();
    }

    /**
     * Reports ERROR with a null list when the fetch returns null, and OK with the list otherwise. The
     * listener runs on the worker thread.
     */
    public void requestSkuDetails(final String skuType, final List<String> skus, final BillingManager.BillingGetSkuDetailsListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BillingSkuDetail> details = getSkuDetails(skuType, skus);
                if (details == null) {
                    listener.onSkuDetailsReceived(BillingConsts.ResponseCodeV3Api.BILLING_RESPONSE_RESULT_ERROR, null);
                    return;
                }
                listener.onSkuDetailsReceived(BillingConsts.ResponseCodeV3Api.BILLING_RESPONSE_RESULT_OK, details);
            }
        }).start();
    }

    /**
     * Runs once a developer payload exists. It asks for a buy intent and launches it from the given
     * activity with request code 10001, the code onActivityResult accepts.
     */
    class BuyIntentJob implements IBillingGenerateDeveloperPayloadPostJob {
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
                    buyIntentBundle = BillingService.inAppBillingService.getBuyIntent(3, getPackageName(), request.sku, "inapp", developerPayload);
                } else {
                    buyIntentBundle = BillingService.inAppBillingService.getBuyIntent(3, getPackageName(), request.sku, "subs", developerPayload);
                }
                long response = BillingService.getResponseCodeFromBundle(buyIntentBundle);
                BillingConsts.ResponseCodeV3Api responseCode = BillingConsts.ResponseCodeV3Api.fromV3Index((int)response);
                // Billing unavailable is reported as 110, as onActivityResult does; any other non-OK
                // response is thrown so it shares the 105 path with a failed launch.
                if (BillingConsts.ResponseCodeV3Api.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.equals(responseCode)) {
                    BillingService.notifyPurchaseResult(110);
                    return;
                }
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

    /**
     * Reads the purchases Play holds ("inapp") and has them verified by the server like a new
     * purchase; the outcome is reported as 6, 12 or 107.
     */
    public void restoreTransactions() {
        if (!isConnected()) {
            notifyPurchaseResult(101);
            return;
        }
        try {
            Bundle owned = inAppBillingService.getPurchases(3, getPackageName(), "inapp", null);
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (getResponseCodeFromBundle(owned) != 0 || data == null || signatures == null) {
                notifyPurchaseResult(107);
                return;
            }
            if (data.isEmpty()) {
                notifyPurchaseResult(6);
                return;
            }
            for (int i = 0; i < data.size(); i++) {
                verifyPurchase("[" + data.get(i) + "]", signatures.get(i), true);
            }
        } catch (RemoteException e) {
            Log.logError();
            notifyPurchaseResult(107);
        }
    }

    /**
     * Shows the outcome of a restore (or another billing message) on BillingPurchaseActivity's
     * message screen; message may be null for the screen's own text.
     */
    public void sendNotification(int messageType, String message) {
        Intent intent = new Intent(this, BillingPurchaseActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra_is_restart_billing", true);
        intent.putExtra("extra_message_type", messageType);
        if (message != null) {
            intent.putExtra("extra_dialog_message", message);
        }
        startActivity(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(intent.getAction())) {
            verifyPurchase(intent.getStringExtra("inapp_signed_data"), intent.getStringExtra("inapp_signature"), false);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Posts message 2 so BillingManager has the signed data verified by the server. Verified coin
     * purchases (with a purchase token) are consumed so they can be bought again.
     */
    private void verifyPurchase(final String signedData, final String signature, final boolean restore) {
        sendMessage(2, new IBillingPurchaseStateChangedJob() {
            @Override
            public String getSignedData() {
                return signedData;
            }

            @Override
            public String getSignature() {
                return signature;
            }

            @Override
            public void onVerifyFinished(String response, final ArrayList<BillingPurchaseResult.PurchasedData> purchasedData) {
                if (purchasedData != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (BillingPurchaseResult.PurchasedData data : purchasedData) {
                                if (data.purchaseToken != null && isConnected()) {
                                    try {
                                        inAppBillingService.consumePurchase(3, getPackageName(), data.purchaseToken);
                                    } catch (RemoteException e) {
                                        Log.logError();
                                    }
                                }
                            }
                        }
                    }).start();
                }
                int code;
                if ("restore_data_success".equals(response)) {
                    code = restore ? 6 : 4;
                } else if ("restore_data_reject".equals(response)) {
                    code = restore ? 12 : 109;
                } else {
                    code = restore ? 107 : 114;
                }
                sendMessage(code, purchasedData);
            }
        });
    }
}
