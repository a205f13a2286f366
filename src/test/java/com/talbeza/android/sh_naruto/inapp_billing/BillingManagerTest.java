package com.talbeza.android.sh_naruto.inapp_billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/** Billing results as BillingManager's observers (CoinManager, BillingPurchaseActivity) get them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BillingManagerTest {

    @Test
    public void playStoreStandInBindsAndRefusesToSell() {
        BillingManager manager = new BillingManager(RuntimeEnvironment.getApplication());
        final List<BillingPurchaseResult> results = new ArrayList<BillingPurchaseResult>();
        manager.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                results.add((BillingPurchaseResult) arg);
            }
        });
        ShadowLooper.idleMainLooper();
        assertTrue(manager.billingService.isConnected());

        // A sku lookup answers from the stand-in store; a buy intent is refused (billing unavailable),
        // which the payload job reports as 110 (final result 1100).
        List<String> skus = new ArrayList<String>();
        skus.add("coin_120");
        List<BillingSkuDetail> details = manager.billingService.getSkuDetails("inapp", skus);
        assertEquals("coin_120", details.get(0).sku);
        manager.billingService.new BuyIntentJob().onDeveloperPayloadGenerated(
                new BillingRequestId(details.get(0)), new android.app.Activity(), "payload");
        ShadowLooper.idleMainLooper();
        assertEquals(110, results.get(0).resultCode);
        assertEquals(1100, results.get(0).finalResult);
        assertEquals("coin_120", details.get(0).productId);
    }

    @Test
    public void okFromALegacyStoreAfterAFailedActivityIsReportedAsFailure() {
        BillingManager manager = new BillingManager(RuntimeEnvironment.getApplication());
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
