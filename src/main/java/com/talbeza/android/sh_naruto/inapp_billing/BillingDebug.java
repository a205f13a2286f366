/*
 * Holds a debug choice of the billing step at which to stop, which the selection dialog sets
 * through its callback.
 */
package com.talbeza.android.sh_naruto.inapp_billing;

import android.net.wifi.WifiManager;

public class BillingDebug
{
    private static BillingDebug instance;
    /**
     * Index into stopPoints chosen in the dialog. -1 means no stop point, and the dialog's
     * interrupt button also sends -1.
     */
    int selectedPoint = -1;
    private WifiManager wifiManager = null;

    /**
     * Five labels whose positions 0 to 4 are the indexes the dialog reports back.
     */
    private final String[] stopPoints = { "GenerateNonce\u3067\u505c\u6b62",              // 0
                                          "GetPurchaseInformation\u3067\u505c\u6b62",     // 1
                                          "Verify\u3067\u505c\u6b62",                     // 2
                                          "ConfirmNotification\u3067\u505c\u6b62",        // 3
                                          "RestoreTransaction\u3067\u505c\u6b62", };      // 4

    final BillingDebugSelectionDialog.OnSelectionFinished selectionFinishedListener = new BillingDebugSelectionDialog.OnSelectionFinished()
    {
        @Override
        public final void onSelectionFinished(final int n) {
            BillingDebug.this.selectedPoint = n;
        }
    };
    
    BillingDebug ()
    {
        
    }
}
