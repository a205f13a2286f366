package com.talbeza.android.sh_naruto.inapp_billing;

class BillingDebug$1 implements com.talbeza.android.sh_naruto.inapp_billing.BillingDebugSelectionDialog.OnSelectionFinished {
    
    BillingDebug billingDebug;
    
    @Override
    public final void onSelectionFinished(final int n) {
        // Stores the chosen index, or -1 when the dialog was aborted.
        this.billingDebug.selectedPoint = n;
    }
}
