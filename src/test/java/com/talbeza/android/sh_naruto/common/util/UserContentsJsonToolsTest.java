/*
 * Feeds a three-entry JSON array to UserContentsJsonTools.parseUserContentsList and pulls the
 * entries out with next(), checking how each field is mapped. An entry without
 * content_purchased_date makes next() return null while hasNext() stays true, so a caller must
 * keep reading past nulls until hasNext() is false. Prices follow the currency. A COIN entry
 * carries its price in coinPrice, with contentPrice "0". A USD entry whose price is empty gets
 * contentPrice "0" and no coinPrice.
 */
package com.talbeza.android.sh_naruto.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

/** The user-contents list (api4app/v1/users/my/user_contents/list), read one entry at a time. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UserContentsJsonToolsTest {

    /**
     * A coin-priced, purchased entry with a reading reward of 5 coins.
     */
    private static final String COIN_BOOK = "{\"content_id\":\"C001\",\"shared\":false,\"available\":true,"
            + "\"content_price\":\"120\",\"content_currency\":\"COIN\",\"reward_coin_of_reading\":\"5\","
            + "\"content_purchased_date\":\"2020-04-01T10:00:00+0900\",\"associated_with_app\":true,"
            + "\"owned_contents\":[\"C001\"],\"issued\":true,\"subscribe_account_holden\":0}";
    /**
     * This entry has no content_purchased_date, which is why the parser skips it.
     */
    private static final String NO_DATE = "{\"content_id\":\"C002\",\"shared\":false,\"available\":true,"
            + "\"associated_with_app\":true,\"owned_contents\":[],\"issued\":false}";
    /**
     * A shared, unavailable USD entry bought in an external store, with an empty price and a
     * subscription expiry one year after its purchase date.
     */
    private static final String USD_BOOK = "{\"content_id\":\"C003\",\"shared\":true,\"available\":false,"
            + "\"content_price\":\"\",\"content_currency\":\"USD\","
            + "\"content_purchased_date\":\"2020-04-02T10:00:00+0900\",\"associated_with_app\":false,"
            + "\"owned_contents\":[],\"purchase_in_external_store\":true,"
            + "\"subscribe_expires_date\":\"2021-04-02T10:00:00+0900\",\"issued\":false}";

    @Test
    public void readsEntriesAndSkipsOneWithoutPurchaseDate() throws Exception {
        String json = "[" + COIN_BOOK + "," + NO_DATE + "," + USD_BOOK + "]";
        UserContentsJsonTools.UserContentsDependedListParser parser =
                UserContentsJsonTools.parseUserContentsList(json.getBytes(StandardCharsets.UTF_8));

        UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem coin = parser.next();
        assertEquals("C001", coin.contentId);
        // COIN maps to currencyType 2; the USD entry below maps to 1.
        assertEquals(2, coin.currencyType);
        assertEquals("120", coin.coinPrice);
        assertEquals("0", coin.contentPrice);
        assertEquals("5", coin.rewardCoinOfReading);
        assertTrue(coin.subscribeAccountHeld);
        // No parent field is given, so parentId holds the string "PARENT_ID_NONE".
        assertEquals("PARENT_ID_NONE", coin.parentId);

        // The undated second entry comes back as null, but the stream is not finished.
        assertNull(parser.next());
        assertTrue(parser.hasNext());

        UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem usd = parser.next();
        assertEquals("C003", usd.contentId);
        assertEquals(1, usd.currencyType);
        assertEquals("0", usd.contentPrice);
        assertNull(usd.coinPrice);
        assertTrue(usd.purchaseInExternalStore);
        assertFalse(usd.subscribeAccountHeld);
        // The expiry in the JSON is exactly 365 days after the purchase, which is 365 × 24 × 3600
        // × 1000 = 31,536,000,000 ms.
        assertEquals(usd.contentPurchasedDate.getTime() + 365L * 24 * 3600 * 1000, usd.subscribeExpiresDate.getTime());
        assertFalse(parser.hasNext());
    }
}
