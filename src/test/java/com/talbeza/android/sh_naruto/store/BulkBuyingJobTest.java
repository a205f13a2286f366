/*
 * Drives one long scenario through the app's screens against the shared StubServer: bulk-buying a
 * volume's three episodes, a coin shortage and a single coin purchase in between, then downloading
 * the bought chapters and opening them from the shelf, the store tab and the series screen. Server
 * state is read and changed through the signed-in device's StubServer.User (coins, purchased,
 * ppvRights), so each assertion depends on the steps before it running in order. The private
 * helpers find views by walking a window's decor view and wait for a started viewer to load its
 * first page image.
 */
package com.talbeza.android.sh_naruto.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.bookshelf.ShelfActivity;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.WorksInfo;
import com.talbeza.android.sh_naruto.main.MainActivity;
import com.talbeza.android.sh_naruto.preference.ScreenTestSupport;
import com.talbeza.android.sh_naruto.series.SeriesScreenActivity;
import com.talbeza.android.sh_naruto.viewer.ViewerStarter;
import com.talbeza.android.sh_naruto.viewer.magazine.MGViewerActivity;
import com.talbeza.android.sh_naruto.viewer.magazine.MGViewerActivityTest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

import stubserver.StubServer;

/**
 * Bulk buying: the bulk-buying screen of a volume lists its episodes from the stand-in server, all chosen,
 * with their total coin price, and its buy button buys them all in one coin checkout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class BulkBuyingJobTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
    }

    @Test
    public void volumeEpisodesAreListedChosenAndBoughtWithCoins() throws Exception {
        PBApplication app = JobTestSupport.app();
        JobTestSupport.signInWithDownloads(app);
        // Only requests made from here on count for the asked() checks below.
        server.requests.clear();
        // Baseline balance: the bulk buy must leave exactly coinsBefore - 60, and the balance is
        // put back to this value after the 20-coin detour.
        final int coinsBefore = server.user(app.getDeviceId_2()).coins;
        Intent intent = new Intent(app, SelectedBulkBuyingActivity.class).putExtra("content_id", "HL-V0000001");
        SelectedBulkBuyingActivity activity = Robolectric.buildActivity(SelectedBulkBuyingActivity.class, intent).setup().get();
        // The list arrives asynchronously, so the total text is polled through this reference
        // rather than read once.
        final TextView total = (TextView) activity.findViewById(R.id.total_info);
        // All three episodes are listed and chosen: one free, two at 30 coins.
        JobTestSupport.await(() -> total != null && total.getText().toString().startsWith("Buy 3 of 3"));
        // 60 = 0 for the free episode + 30 + 30 for the two paid ones.
        assertEquals("Buy 3 of 3 for 60 coins", total.getText().toString());
        // The episode list was requested with a query holding type=sub.
        assertTrue(JobTestSupport.asked(server, "type=sub"));
        // The server's record for this device; its coins are set directly below to change the
        // balance the app is told.
        final StubServer.User user = server.user(app.getDeviceId_2());

        // Too few coins for the set: the coin-shortage dialog; after its Cancel, a volume that the coins cover
        // (Garden Notes, 20) shows its coin dialog on its page and is bought.
        user.coins = 20;
        // With 20 coins the 60-coin set cannot be paid, so the buy button brings up the coin-lack
        // dialog instead of a checkout.
        activity.findViewById(R.id.selected_bulk_buying_btn).performClick();
        JobTestSupport.await(() -> ContentsDetailJobTest.coinLackDialog() != null);
        // The balance shown is coin_balance_format filled with the string "20".
        assertEquals(app.getString(R.string.coin_balance_format, "20"), ((TextView) ContentsDetailJobTest.coinLackDialog().findViewById(R.id.chakra_balance_value)).getText().toString());
        ContentsDetailJobTest.coinLackDialog().findViewById(R.id.cancel_button).performClick();
        intent = new Intent(app, ContentsDetailViewActivity.class).putExtra("content_id", "GN-V0000001");
        View page = Robolectric.buildActivity(ContentsDetailViewActivity.class, intent).setup().get().getWindow().getDecorView();
        JobTestSupport.await(() -> "Garden Notes".contentEquals(((TextView) page.findViewById(R.id.contents_detail_title)).getText()));
        page.findViewById(R.id.contents_detail_price_button).performClick();
        // The detail page first shows the sign-in recommendation; its neutral button goes on to
        // the coin dialog.
        assertEquals(app.getString(R.string.store_signin_recommend), ScreenTestSupport.waitForAlert());
        ScreenTestSupport.press(DialogInterface.BUTTON_NEUTRAL);
        JobTestSupport.await(() -> ContentsDetailJobTest.coinDialog() != null && ContentsDetailJobTest.coinDialog().findViewById(R.id.dialog_positive_button).isEnabled());
        ContentsDetailJobTest.coinDialog().findViewById(R.id.dialog_positive_button).performClick();
        // 20 coins cover Garden Notes, so this purchase goes through where the 60-coin set did
        // not.
        JobTestSupport.await(() -> user.purchased.contains("GN-V0000001"));
        assertEquals("You purchased Garden Notes.", ScreenTestSupport.waitForAlert());
        ScreenTestSupport.press(DialogInterface.BUTTON_POSITIVE);
        // The cancelled bulk attempt bought none of the volume's episodes.
        assertFalse(user.purchased.contains("HL-E0000002"));
        // Restores the balance so the bulk buy can pay 60 and the final balance check holds.
        user.coins = coinsBefore;

        JobTestSupport.await(() -> activity.findViewById(R.id.selected_bulk_buying_btn).isEnabled());
        activity.findViewById(R.id.selected_bulk_buying_btn).performClick();
        // Every chosen episode is paid for together, not only the first.
        JobTestSupport.await(() -> user.purchased.contains("HL-E0000003"));
        // All three chosen episodes land in the server's purchased set from this one press.
        assertTrue(user.purchased.containsAll(java.util.Arrays.asList("HL-E0000001", "HL-E0000002", "HL-E0000003")));
        // 60 coins taken in total, matching the total the screen showed.
        assertEquals(coinsBefore - 60, user.coins);

        // "Download all" fetches each bought episode with its licence; the screen shows them bought, each opens.
        ScreenTestSupport.waitForAlert();
        // The first alert after the purchase is accepted without checking its text; the next one
        // is the download confirmation.
        ScreenTestSupport.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.bulk_buying_contents_download_confirm_message), ScreenTestSupport.waitForAlert());
        ScreenTestSupport.press(DialogInterface.BUTTON_POSITIVE);
        MGViewerActivityTest.keepStoreTop(app, server);
        String[] chapters = {"HL-E0000001", "HL-E0000002", "HL-E0000003"};
        // Waits up to 30 s until each chapter is both purchased and downloaded; getOnlineItem can
        // be null until the list holds the item.
        JobTestSupport.await(() -> java.util.Arrays.stream(chapters).allMatch(cid -> MGContentsManager.getOnlineItem(cid) != null && MGContentsManager.getOnlineItem(cid).isPurchasedAndDownloaded()), 30000);
        // Once everything is bought, the total line switches to the all-purchased button text.
        JobTestSupport.await(() -> app.getString(R.string.selected_bulk_buying_button_text_when_all_purchased).contentEquals(total.getText()));
        for (String cid : chapters) {
            // Each opens once its contents info is in.
            JobTestSupport.await(() -> app.getContentsManager().setCurrentContentsById(cid), 30000);
            // Starts the viewer as the app does; Robolectric only records the intent, so it is
            // built into a viewer by hand below.
            ViewerStarter.start(activity, MGContentsManager.getOnlineItem(cid), app.getDatabaseManager(), app.getContentsManager(), app.getSyncManager());
            // peek leaves the intent queued for getNextStartedActivity on the next line.
            JobTestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
            MGViewerActivity viewer = Robolectric.buildActivity(MGViewerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
            JobTestSupport.await(() -> ((ImageView) viewer.findViewById(R.id.mg_page_image)).getDrawable() != null, 30000);
        }
        // No chapter is requested twice or rejected as queued already: no "Download error" shows.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            // A dialog fails the check only while showing and only if its message begins with the
            // download-error text.
            assertFalse(d.isShowing() && message != null && message.getText().toString().startsWith(app.getString(R.string.contents_downloading_error)));
        }

        // A bought chapter is on the shelf: its cover, found by its name, opens it on a page.
        ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        ((EditText) shelf.findViewById(R.id.shelflist_btn_search)).setText("Fog");
        // Searching "Fog" leaves exactly one visible cover with an image, and the check below
        // shows it is chapter 2.
        JobTestSupport.await(() -> covers(shelf).size() == 1);
        covers(shelf).get(0).performClick();
        assertOpensOnAPage(shelf, "HL-E0000002");
        // Its row on the store tab's chapter tab opens it too, with no coin dialog.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first start's EULA and tutorial (the shelf's first-run notice may come over them).
        pressInDialog(R.id.eula_button);
        pressInDialog(R.id.layout_tutorial_skip_button);
        // Waits up to 30 s for the chapter pager and one exact "1:" label, which means its first
        // page is filled.
        JobTestSupport.await(() -> main.findViewById(R.id.view_page_chapter) != null && texts(main, "1:").size() == 1, 30000);
        ((ViewPager) main.findViewById(R.id.view_page_chapter)).setCurrentItem(1);
        // After the pager moves to its second page, exactly one "2:" label shows; its grandparent
        // view is the row that takes the tap.
        JobTestSupport.await(() -> texts(main, "2:").size() == 1);
        ((View) texts(main, "2:").get(0).getParent().getParent()).performClick();
        assertOpensOnAPage(main, "HL-E0000002");
        // Nothing was charged again, and the server stored no right.
        assertEquals(coinsBefore - 60, user.coins);
        // ppvRights stays empty: the chapters were paid in the bulk checkout, and opening them
        // posted no right.
        assertTrue(user.ppvRights.isEmpty());

        // Chapters 2 and 3 opened from the series screen's rows (each tap loads its item again) stay on the shelf.
        SeriesScreenActivity series = Robolectric.buildActivity(SeriesScreenActivity.class,
                new Intent(app, SeriesScreenActivity.class).putExtra("KEY_WORK_ID_TOKEN", "w0001")).setup().get();
        ListView rows = series.findViewById(R.id.episode_list_view);
        JobTestSupport.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
        for (String cid : new String[] {"HL-E0000002", "HL-E0000003"}) {
            // Each tap is made only once the viewer-starting guard left by the previous open has
            // cleared.
            JobTestSupport.await(() -> !StoreUtils.isViewerStarting());
            // Three rows exist (awaited above), so the loop scans them all for the row of cid.
            for (int i = 0; i < 3; i++) {
                if (cid.equals(((WorksInfo.EpisodeData) rows.getAdapter().getItem(i)).contentId)) {
                    rows.getAdapter().getView(i, null, rows).performClick();
                }
            }
            assertOpensOnAPage(series, cid);
        }
        ShelfActivity shelfAgain = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        ((EditText) shelfAgain.findViewById(R.id.shelflist_btn_search)).setText("Episode");
        JobTestSupport.await(() -> covers(shelfAgain).size() == 2);
    }

    /**
     * Waits up to 30 s for a showing dialog holding the view id, then clicks that view in the
     * first such dialog; this lets first-start dialogs come in either order.
     */
    private static void pressInDialog(int id) {
        JobTestSupport.await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(id) != null), 30000);
        ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(id) != null).findFirst().get().findViewById(id).performClick();
    }

    /**
     * Visible cover images that already have a drawable; covers still loading or hidden by the
     * search filter are left out.
     */
    private static List<ImageView> covers(ShelfActivity shelf) {
        return JobTestSupport.findAll(shelf.getWindow().getDecorView(), ImageView.class).stream().filter(v -> v.getId() == R.id.cover && v.isShown() && v.getDrawable() != null).collect(Collectors.toList());
    }

    /**
     * TextViews anywhere in the window whose text equals the given string exactly, not as a
     * prefix.
     */
    private static List<TextView> texts(Activity activity, String text) {
        return JobTestSupport.findAll(activity.getWindow().getDecorView(), TextView.class).stream().filter(t -> text.contentEquals(t.getText())).collect(Collectors.toList());
    }

    /**
     * Checks that the next started activity is a viewer for cid and that it shows a first page
     * image within 30 s.
     */
    private static void assertOpensOnAPage(Activity from, String cid) {
        JobTestSupport.await(() -> shadowOf(from).peekNextStartedActivity() != null, 30000);
        // get removes the intent from the queue, so a later call sees only activities started
        // after this one.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(cid, started.getStringExtra("CONTENT_ID"));
        MGViewerActivity viewer = Robolectric.buildActivity(MGViewerActivity.class, started).setup().get();
        JobTestSupport.await(() -> ((ImageView) viewer.findViewById(R.id.mg_page_image)).getDrawable() != null, 30000);
    }
}
