/*
 * Walks a coin purchase from the shop list to the billing screen and back. The shop loads products
 * asynchronously, so the test waits for either a filled list or one of two error texts, then
 * requires the list. It buys the first row that is neither the video nor the offerwall row, builds
 * the billing screen from the intent the click records, and waits for its "not supported" alert
 * and for the row to become purchasable again. The server balance read before and after shows
 * nothing was paid.
 */
package com.talbeza.android.sh_naruto.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.FrameLayout;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.inapp_billing.BillingPurchaseActivity;

import com.talbeza.android.sh_naruto.common.JobTestSupport;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * Coin shop: the screen lists the server's coin products with the prices the billing stand-in
 * gives their SKUs; buying one goes through the billing screen, the stand-in store refuses to sell
 * (nothing is paid), the billing screen says billing is not supported and the row can be bought again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class CoinShopJobTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
    }

    @Test
    public void productsAreListedAndBuyingIsRefusedWithAMessage() {
        PBApplication app = JobTestSupport.app();
        JobTestSupport.signIn(app, null, "");
        // Server balance before buying, compared at the end.
        final int coinsBefore = server.user(app.getDeviceId_2()).coins;

        final CoinPurchaseActivity shop = Robolectric.buildActivity(CoinPurchaseActivity.class).setup().get();
        // Any of the three outcomes ends the wait, so a failed product request fails at the next
        // assert rather than by timeout.
        JobTestSupport.await(() -> (shop.adapter.items != null && !shop.adapter.items.isEmpty())
                || shop.findViewById(R.id.purchase_coin_product_get_err_text).getVisibility() == android.view.View.VISIBLE
                || shop.findViewById(R.id.purchase_coin_no_product_error_text).getVisibility() == android.view.View.VISIBLE);
        // The message carries the error text's visibility, to show why the list stayed null.
        assertNotNull("error text: " + shop.findViewById(R.id.purchase_coin_product_get_err_text).getVisibility(), shop.adapter.items);
        int row = -1;
        for (int i = 0; i < shop.adapter.items.size(); i++) {
            CoinPurchaseListItem item = shop.adapter.items.get(i);
            // row < 0 keeps the first matching index; if no row matches, row stays -1 and the get
            // below throws.
            if (!item.adstirItem && !item.carewardItem && row < 0) {
                row = i;
            }
        }
        CoinPurchaseListItem product = shop.adapter.items.get(row);
        assertEquals("coin_100", product.productInfo.skuDetail.sku);
        Button buy = (Button) shop.adapter.getView(row, null, new FrameLayout(shop)).findViewById(R.id.coin_purchase_btn);
        // The button carries the SKU's price string, "¥100" for coin_100.
        assertEquals("\u00a5100", buy.getText().toString());

        buy.performClick();
        ShadowLooper.idleMainLooper();
        // Under Robolectric the click only records the intent, so the billing screen is built from
        // it by hand.
        Intent billing = Shadows.shadowOf(shop).getNextStartedActivity();
        assertNotNull(billing);
        assertEquals(BillingPurchaseActivity.class.getName(), billing.getComponent().getClassName());
        Robolectric.buildActivity(BillingPurchaseActivity.class, billing).setup();
        final String notSupported = shop.getString(R.string.in_app_billing_not_supported);
        JobTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && notSupported.equals(String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // After billing fails the row returns to AVAILABE_PURCHASE, so it can be bought again.
        JobTestSupport.await(() -> product.getStatus() == CoinPurchaseListItem.CoinPurchaseListItemStatus.AVAILABE_PURCHASE);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Nothing was paid: the balance matches the one read before buying.
        assertEquals(coinsBefore, server.user(app.getDeviceId_2()).coins);
    }
}
