// Stand-in for Google Play's in-app billing service interface (AIDL IInAppBillingService, API v3),
// which Play Store provides at run time and no library serves. Only the members the app calls.
// Stub.asInterface answers a StandInPlayBilling, whatever the binder: there is no Play Store here.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends android.os.Binder implements IInAppBillingService {
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj instanceof IInAppBillingService) {
                return (IInAppBillingService) obj;
            }
            return new StandInPlayBilling();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
