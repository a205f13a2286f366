/*
 * Checks how the coin shop adapter renders three kinds of row: a coin product built from SKU
 * details JSON, a product whose purchase is under way, and the video-ad row. Products are made
 * through reflection, the adapter's item list is filled directly, and each row is inflated fresh
 * by getView with a null convertView, so no row reuses another's view.
 */
package com.talbeza.android.sh_naruto.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.CoinProductInfo;
import com.talbeza.android.sh_naruto.common.StoreCoinProductInfo;
import com.talbeza.android.sh_naruto.inapp_billing.BillingSkuDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

/** Rows of the coin shop, built from the Play SKU details of the store's coin products. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CoinPurchaseListAdapterTest {

    private static CoinPurchaseListItem product(String skuDetailsJson) throws Exception {
        // CoinManager pairs each store product with its SKU detail through this package-private
        // constructor.
        Constructor<CoinProductInfo> c = CoinProductInfo.class.getDeclaredConstructor(
                StoreCoinProductInfo.class, BillingSkuDetail.class);
        // The constructor is not public; without setAccessible, newInstance throws
        // IllegalAccessException.
        c.setAccessible(true);
        return new CoinPurchaseListItem(c.newInstance(new StoreCoinProductInfo(), new BillingSkuDetail(skuDetailsJson)));
    }

    @Test
    public void productRowShowsCoinCountDiscountAndPlayPrice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CoinPurchaseListAdapter adapter = new CoinPurchaseListAdapter(context);
        CoinPurchaseListItem coins = product("{\"productId\":\"coin_1200\",\"type\":\"inapp\",\"price\":\"\u00a51,200\","
                + "\"price_currency_code\":\"JPY\",\"title\":\"1,200 Coins (Book Store)\",\"description\":\"1,200 coins (20% off)\"}");
        CoinPurchaseListItem busy = product("{\"productId\":\"coin_120\",\"price\":\"\u00a5120\",\"title\":\"120 Coins\","
                + "\"description\":\"120 coins\"}");
        // A product in this status is drawn with its buy button disabled, so a second purchase
        // cannot start while one runs.
        busy.setStatus(CoinPurchaseListItem.CoinPurchaseListItemStatus.BUY_IN_COIN_PRODUCT);
        adapter.items = new ArrayList<CoinPurchaseListItem>();
        adapter.items.add(coins);
        adapter.items.add(busy);
        adapter.items.add(CoinPurchaseListItem.createAdstirItem());
        // With the ad button switched off, the video row's button is expected disabled.
        adapter.setAdstirButtonEnabled(false);
        FrameLayout parent = new FrameLayout(context);

        View row = adapter.getView(0, null, parent);
        assertEquals("1,200", ((TextView) row.findViewById(R.id.coin_purchase_price)).getText().toString());
        // Only the parenthesised part of the description is shown: "20% off" out of "1,200 coins
        // (20% off)".
        assertEquals("20% off", ((TextView) row.findViewById(R.id.coin_purchase_price_description)).getText().toString());
        Button buy = (Button) row.findViewById(R.id.coin_purchase_btn);
        assertEquals("\u00a51,200", buy.getText().toString());
        assertTrue(buy.isEnabled());
        // The price string "¥1,200" yields 1200.0, with the yen sign and thousands separator
        // dropped.
        assertEquals(1200.0, coins.getPrice(), 0.0);

        Button busyButton = (Button) adapter.getView(1, null, parent).findViewById(R.id.coin_purchase_btn);
        assertFalse(busyButton.isEnabled());
        // "120 coins" has no parenthesised part, so this row's description text stays empty.
        assertEquals("", ((TextView) adapter.getView(1, null, parent).findViewById(R.id.coin_purchase_price_description)).getText().toString());

        View video = adapter.getView(2, null, parent);
        assertEquals(context.getString(R.string.title_adstir),
                ((TextView) video.findViewById(R.id.coin_purchase_save_coin)).getText().toString());
        // The video row hides the price text, having no SKU to show.
        assertEquals(View.GONE, video.findViewById(R.id.coin_purchase_price).getVisibility());
        assertFalse(((Button) video.findViewById(R.id.coin_purchase_btn)).isEnabled());
    }
}
