/*
 * Checks BillingManager.buildResult, which maps a store response code and the last
 * BillingPurchaseActivity result to resultCode and finalResult. After an ERROR activity result,
 * store code 0 still gives resultCode 105 and finalResult 1100. After OK, codes 0 and 6 give 1000,
 * while 110 gives 1100.
 */
package com.talbeza.android.sh_naruto.inapp_billing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Billing results as BillingManager's observers (CoinManager, BillingPurchaseActivity) get them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BillingManagerTest {

    @Test
    public void okFromALegacyStoreAfterAFailedActivityIsReportedAsFailure() {
        BillingManager manager = new BillingManager(RuntimeEnvironment.getApplication());
        // The field is set directly instead of running BillingPurchaseActivity.
        manager.lastActivityResult = BillingPurchaseActivity.ActivityResult.ERROR;
        BillingPurchaseResult r = manager.buildResult(0, null);
        assertEquals(105, r.resultCode);
        assertEquals(1100, r.finalResult);
        manager.lastActivityResult = BillingPurchaseActivity.ActivityResult.OK;
        assertEquals(1000, manager.buildResult(0, null).finalResult);
        assertEquals(1000, manager.buildResult(6, null).finalResult);
        assertEquals(1100, manager.buildResult(110, null).finalResult);
    }
}
