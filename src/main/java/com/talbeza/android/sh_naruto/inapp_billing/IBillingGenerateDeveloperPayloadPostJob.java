/*
 * Callback receiving the generated developer payload with its request and activity.
 */
package com.talbeza.android.sh_naruto.inapp_billing;

import android.app.Activity;

public interface IBillingGenerateDeveloperPayloadPostJob {
    void onDeveloperPayloadGenerated(BillingRequestId request, Activity activity, String developerPayload);
}
