package com.talbeza.android.sh_naruto.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.FrameLayout;

import com.talbeza.android.sh_naruto.CaRewardActivity;
import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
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
 * Free coins: the coin screen opened as the free-coin entry opens it; its offerwall row opens
 * the CA-Reward wall with the user's ids added to the URL the server gives, and its video row plays
 * the ad stand-in's placeholder video twice a day, each view credited once on its own spot, then is
 * disabled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class FreeCoinsJobTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
    }

    private static int row(CoinPurchaseActivity shop, boolean careward) {
        for (int i = 0; i < shop.adapter.items.size(); i++) {
            CoinPurchaseListItem item = shop.adapter.items.get(i);
            if (careward ? item.carewardItem : item.adstirItem) {
                return i;
            }
        }
        throw new AssertionError("no row");
    }

    private static void tap(CoinPurchaseActivity shop, int row) {
        shop.adapter.getView(row, null, new FrameLayout(shop)).findViewById(R.id.coin_purchase_btn).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void offerwallOpensWithTheUsersIdsAndTwoVideosEachCreditCoins() {
        PBApplication app = JobTestSupport.app();
        JobTestSupport.signIn(app, null, "");
        StubServer.User user = server.user(app.getDeviceId_2());

        // The free-coin entry (coin-lack dialog, end of a book) opens the coin screen.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        app.getCoinManager().openFreeCoinPage(from);
        Intent open = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(CoinPurchaseActivity.class.getName(), open.getComponent().getClassName());
        final CoinPurchaseActivity shop = Robolectric.buildActivity(CoinPurchaseActivity.class, open).setup().get();
        JobTestSupport.await(() -> shop.adapter.items != null && !shop.adapter.items.isEmpty());

        // The offerwall row: the wall URL from coins/config with user_id, crypt and dpid added.
        final CoinPurchaseListItem wallItem = shop.adapter.items.get(row(shop, true));
        tap(shop, row(shop, true));
        JobTestSupport.await(() -> Shadows.shadowOf(shop).peekNextStartedActivity() != null);
        Intent wall = Shadows.shadowOf(shop).getNextStartedActivity();
        assertEquals(CaRewardActivity.class.getName(), wall.getComponent().getClassName());
        Uri url = wall.getData();
        assertEquals("offerwall.car-reward.example", url.getHost());
        assertEquals("1", url.getQueryParameter("media_id"));
        assertEquals(String.valueOf(user.id), url.getQueryParameter("user_id"));
        assertEquals(Integer.toHexString(user.did.hashCode()), url.getQueryParameter("crypt"));
        assertEquals("android", url.getQueryParameter("dpid"));
        assertEquals(CoinPurchaseListItem.CoinPurchaseListItemStatus.AVAILABE_PURCHASE, wallItem.getStatus());

        // The video row: each of the day's two views plays the placeholder ad, is credited once on its own spot and
        // ends in the success dialog; then the row's button is disabled.
        final String done = shop.getString(R.string.title_dialog_success);
        for (int view = 1; view <= 2; view++) {
            int coins = user.coins;
            tap(shop, row(shop, false));
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            String message = String.valueOf(Shadows.shadowOf(confirm).getMessage());
            assertTrue(message, message.contains(String.valueOf(3 - view)));
            ShadowAlertDialog.reset();
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            JobTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && done.equals(String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
            assertEquals(coins + 10, user.coins);
            assertEquals("YOUR_ADSTIR_SPOT_ID_" + view, user.coinHistory.get(user.coinHistory.size() - 1)
                    .getAsJsonObject("event").get("event_id_token").getAsString());
        }
        assertFalse(shop.adapter.getView(row(shop, false), null, new FrameLayout(shop)).findViewById(R.id.coin_purchase_btn).isEnabled());
        assertEquals(android.view.View.GONE, shop.findViewById(R.id.coin_purchase_progress).getVisibility());
    }
}
