package com.talbeza.android.sh_naruto.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.bookshelf.BookshelfDB;
import com.talbeza.android.sh_naruto.bookshelf.ShelfActivity;
import com.talbeza.android.sh_naruto.coin.CoinPurchaseActivity;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.talbeza.android.sh_naruto.preference.ScreenTestSupport;
import com.talbeza.android.sh_naruto.viewer.magazine.MGViewerActivity;
import com.talbeza.android.sh_naruto.viewer.wallpaper.WallpaperViewerActivity;

import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * Product detail: ContentsDetailViewActivity fetches the title from the stand-in server and shows its name,
 * cover and coin price; the look-inside button fetches the first pages and opens them in the viewer; the price
 * button buys the title with coins, it is downloaded, and the button then opens it
 * in the viewer. A free volume taken with its "Free" button is held as bought: it is on the shelf and opens from there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class ContentsDetailJobTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
    }

    /** The coin-consumption dialog on show, or null. */
    static Dialog coinDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.dialog_positive_button) != null ? d : null;
    }

    /** The coin-shortage dialog on show, or null. */
    static Dialog coinLackDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.purchase_coin_button) != null ? d : null;
    }

    @Test
    public void detailShowsBuysWithCoinsAndReads() {
        PBApplication app = JobTestSupport.app();
        JobTestSupport.signInWithDownloads(app);
        final StubServer.User user = server.user(app.getDeviceId_2());
        final int coinsBefore = user.coins;
        server.requests.clear();
        Intent intent = new Intent(app, ContentsDetailViewActivity.class).putExtra("content_id", "HL-V0000001");
        ContentsDetailViewActivity activity = Robolectric.buildActivity(ContentsDetailViewActivity.class, intent).setup().get();
        final View root = activity.getWindow().getDecorView();
        final TextView title = (TextView) root.findViewById(R.id.contents_detail_title);
        final Button price = (Button) root.findViewById(R.id.contents_detail_price_button);
        JobTestSupport.await(() -> "Harbor Lights 1".equals(String.valueOf(title.getText())));
        assertEquals(View.VISIBLE, price.getVisibility());
        assertTrue(JobTestSupport.asked(server, "/covers/HL-V0000001.png"));

        // Look inside: the first pages are ordered as a look-inside (not as a bought title), and open in the viewer.
        View lookInside = root.findViewById(R.id.contents_detail_lookinside_button);
        lookInside.performClick();
        JobTestSupport.await(() -> MGContentsManager.getOnlineItem("HL-V0000001").isLookinsideDownloaded());
        assertTrue(JobTestSupport.asked(server, "/user_contents/look_inside"));
        assertFalse(JobTestSupport.asked(server, "/user_contents/check"));
        lookInside.performClick();
        JobTestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MGViewerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // At 9 coins the price is above the balance: the coin-shortage dialog, whose "Buy coins" opens the coin
        // screen and "Get free coins" its free-coin page.
        user.coins = 9;
        for (int button : new int[] {R.id.purchase_coin_button, R.id.free_coin_button}) {
            price.performClick();
            ScreenTestSupport.waitForAlert();
            ScreenTestSupport.press(DialogInterface.BUTTON_NEUTRAL);
            JobTestSupport.await(() -> coinLackDialog() != null);
            coinLackDialog().findViewById(button).performClick();
            JobTestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent shop = shadowOf(activity).getNextStartedActivity();
            assertEquals(CoinPurchaseActivity.class.getName(), shop.getComponent().getClassName());
            assertEquals(button == R.id.free_coin_button ? "free_coin" : null, shop.getStringExtra("extra"));
        }
        user.coins = coinsBefore;

        // Without an account the sign-in is offered first; "later" goes on with the purchase.
        price.performClick();
        assertEquals(app.getString(R.string.store_signin_recommend), ScreenTestSupport.waitForAlert());
        ScreenTestSupport.press(DialogInterface.BUTTON_NEUTRAL);
        // The coin-consumption dialog: its buy button comes on once the balance is known.
        JobTestSupport.await(() -> coinDialog() != null && coinDialog().findViewById(R.id.dialog_positive_button).isEnabled());
        assertEquals("Buy Harbor Lights 1 with coins?", ((TextView) coinDialog().findViewById(R.id.dialog_title)).getText().toString());
        coinDialog().findViewById(R.id.dialog_positive_button).performClick();
        JobTestSupport.await(() -> user.purchased.contains("HL-V0000001"));
        assertEquals(coinsBefore - 50, user.coins);
        assertEquals("You purchased Harbor Lights 1.", ScreenTestSupport.waitForAlert());
        ScreenTestSupport.press(DialogInterface.BUTTON_POSITIVE);
        // Bought and downloaded: the button says so, and opens the title in the viewer.
        JobTestSupport.await(() -> MGContentsManager.getOnlineItem("HL-V0000001").isPurchasedAndDownloaded()
                && app.getString(R.string.MGV_ALREADY_BOUGHT).contentEquals(price.getText()));
        assertTrue(JobTestSupport.asked(server, "/books/"));
        price.performClick();
        JobTestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(MGViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // As the bought title, not as a look-inside.
        assertFalse(viewer.getBooleanExtra("isLookInside", true));
        // The viewer opens on the book's first page.
        final MGViewerActivity reader = Robolectric.buildActivity(MGViewerActivity.class, viewer).setup().get();
        assertFalse(reader.isFinishing());
        JobTestSupport.await(() -> ((ImageView) reader.findViewById(R.id.mg_page_image)).getDrawable() != null, 30000);

        // Harbor Lights 2 bought, its "Read" tapped while it downloads (page 2 held back) opens it streaming; once
        // downloaded, "Read" opens it on a page.
        intent = new Intent(app, ContentsDetailViewActivity.class).putExtra("content_id", "HL-V0000002");
        final ContentsDetailViewActivity second = Robolectric.buildActivity(ContentsDetailViewActivity.class, intent).setup().get();
        final Button read = (Button) second.findViewById(R.id.contents_detail_lookinside_button);
        server.heldBookFiles = "p_002";
        try {
            second.findViewById(R.id.contents_detail_price_button).performClick();
            ScreenTestSupport.waitForAlert();
            ScreenTestSupport.press(DialogInterface.BUTTON_NEUTRAL);
            JobTestSupport.await(() -> coinDialog() != null && coinDialog().findViewById(R.id.dialog_positive_button).isEnabled());
            coinDialog().findViewById(R.id.dialog_positive_button).performClick();
            assertEquals("You purchased Harbor Lights 2.", ScreenTestSupport.waitForAlert());
            ScreenTestSupport.press(DialogInterface.BUTTON_POSITIVE);
            JobTestSupport.await(() -> "Read".contentEquals(read.getText()));
            read.performClick();
            JobTestSupport.await(() -> shadowOf(second).peekNextStartedActivity() != null);
            assertTrue(shadowOf(second).getNextStartedActivity().getBooleanExtra("IsStreaming", false));
        } finally {
            server.heldBookFiles = null;
        }
        JobTestSupport.await(() -> MGContentsManager.getOnlineItem("HL-V0000002").isPurchasedAndDownloaded(), 30000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a tap a second later
        assertEquals("Read", read.getText().toString());
        read.performClick();
        JobTestSupport.await(() -> shadowOf(second).peekNextStartedActivity() != null);
        final MGViewerActivity book = Robolectric.buildActivity(MGViewerActivity.class, shadowOf(second).getNextStartedActivity()).setup().get();
        JobTestSupport.await(() -> ((ImageView) book.findViewById(R.id.mg_page_image)).getDrawable() != null, 30000);

        // A free volume taken with its "Free" button is held as bought: on the shelf, it opens from there.
        intent = new Intent(app, ContentsDetailViewActivity.class).putExtra("content_id", "SW-V0000001");
        View free = Robolectric.buildActivity(ContentsDetailViewActivity.class, intent).setup().get().getWindow().getDecorView();
        final Button take = (Button) free.findViewById(R.id.contents_detail_price_button);
        JobTestSupport.await(() -> app.getString(R.string.free_price_text).contentEquals(take.getText()));
        take.performClick();
        ScreenTestSupport.waitForAlert();
        ScreenTestSupport.press(DialogInterface.BUTTON_NEUTRAL);
        JobTestSupport.await(() -> MGContentsManager.getOnlineItem("SW-V0000001").isPurchasedAndDownloaded(), 30000);
        assertTrue(user.purchased.contains("SW-V0000001"));

        ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        JobTestSupport.await(() -> BookshelfDB.getMainShelf().loadBookIds().contains("SW-V0000001"));
        shelf.onItemClick("SW-V0000001");
        JobTestSupport.await(() -> shadowOf(shelf).peekNextStartedActivity() != null);
        assertEquals(WallpaperViewerActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
    }
}
