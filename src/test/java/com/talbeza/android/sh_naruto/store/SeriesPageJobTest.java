/*
 * Drives the series page, the store tab and the series screen end to end under Robolectric against
 * the shared StubServer, checking what they request, show and charge. Each test builds activities
 * through Robolectric controllers, polls asynchronous work with JobTestSupport.await, and works
 * dialogs through ShadowDialog by their view ids. Helpers collect episode rows, press Read on the
 * download dialog, open a viewer over an activity and come back, and tap or draw views so that
 * touch handling and drawer sliding actually run. The Continue test is one ordered sequence: each
 * step relies on the episodes read, rented and downloaded by the steps before it.
 */
package com.talbeza.android.sh_naruto.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.CoinInfo;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDownloadService;
import com.talbeza.android.sh_naruto.main.MainActivity;
import com.talbeza.android.sh_naruto.preference.ScreenTestSupport;
import com.talbeza.android.sh_naruto.series.SeriesScreenActivity;
import com.talbeza.android.sh_naruto.store.model.EpisodeItem;
import com.talbeza.android.sh_naruto.store.screen.StoreTopView;
import com.talbeza.android.sh_naruto.util.StringUtils;
import com.talbeza.android.sh_naruto.viewer.magazine.MGViewerActivity;
import com.talbeza.android.sh_naruto.viewer.magazine.MGViewerActivityTest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Series page: SeriesActivity for a work fetches the work and its episodes from the
 * stand-in server and shows the work's title over the episode list (newest first).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class SeriesPageJobTest {
    /**
     * Set once before the tests run; tests read its request log and change its users' coins
     * directly.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
    }

    /**
     * Keeps only EpisodeItem entries, so header or other rows are skipped. A null adapter yields
     * an empty list, so callers can poll before the list is attached.
     */
    private static List<EpisodeItem> episodes(ListAdapter adapter) {
        List<EpisodeItem> result = new ArrayList<EpisodeItem>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof EpisodeItem) {
                result.add((EpisodeItem) adapter.getItem(i));
            }
        }
        return result;
    }

    @Test
    public void seriesPageShowsTheWorkAndItsEpisodes() throws Exception {
        PBApplication app = JobTestSupport.app();
        server.requests.clear();
        Intent intent = new Intent(app, SeriesActivity.class).putExtra("KEY_WORK_ID_TOKEN", "w0001");
        SeriesActivity activity = Robolectric.buildActivity(SeriesActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.series_list);
        // Waits for at least three, then asserts exactly three, so an extra episode fails the test
        // instead of ending the wait early.
        JobTestSupport.await(() -> episodes(list.getAdapter()).size() >= 3);
        // The request log is the failure message, so a miss shows what was actually fetched.
        assertTrue(server.requests.toString(), JobTestSupport.asked(server, "/api4app/v2/works/w0001?"));
        assertTrue(server.requests.toString(), JobTestSupport.asked(server, "/api4app/v2/works/w0001/episodes"));
        assertEquals("Harbor Lights", ((TextView) activity.findViewById(android.R.id.title)).getText().toString());
        List<EpisodeItem> episodes = episodes(list.getAdapter());
        assertEquals(3, episodes.size());
        // Newest first: the highest episode number, HL-E0000003, heads the list.
        assertEquals("HL-E0000003", episodes.get(0).contentId);
    }

    @Test
    public void rentalRefusedForCoinsOffersTheCoinDialogWithTheFreshBalance() throws Exception {
        PBApplication app = JobTestSupport.app();
        JobTestSupport.signInWithDownloads(app);
        Intent intent = new Intent(app, SeriesActivity.class).putExtra("KEY_WORK_ID_TOKEN", "w0001");
        SeriesActivity activity = Robolectric.buildActivity(SeriesActivity.class, intent).setup().get();
        // A one-element array lets the callback lambda hand its result out; the await below polls
        // until the callback has filled it.
        CoinInfo[] before = new CoinInfo[1];
        app.getCoinManager().getCoinInfo((response, coins) -> before[0] = coins);
        JobTestSupport.await(() -> before[0] != null);
        // Coins spent elsewhere before the rental post, which the server refuses for lack of coins.
        server.user(app.getDeviceId_2()).coins -= 10;
        // The listener is called directly with the refusal result and null data, so no real rental
        // post is made.
        new PostRentalRightListener(activity.seriesCommon, MGContentsManager.getOnlineItem("HL-E0000002"), null, before[0])
                .onRentalRightPosted(-28, null);
        JobTestSupport.await(() -> ContentsDetailJobTest.coinDialog() != null
                && ContentsDetailJobTest.coinDialog().findViewById(R.id.dialog_positive_button).isEnabled());
        // Example: if before[0] totals 100 with extra coins, the server now holds 90 and the
        // dialog must show formatInteger(90), not 100.
        assertEquals(StringUtils.formatInteger(before[0].getTotalCoinsWithExtra() - 10),
                ((TextView) ContentsDetailJobTest.coinDialog().findViewById(R.id.dialog_own_coin_value)).getText().toString());
    }

    /** Presses Read on the download dialog once the title is in; returns the viewer the activity starts. */
    private static Intent readWhenDownloaded(Activity activity) {
        // Each poll clicks Read only on a showing dialog that has the download layout, and only
        // once the button is enabled and visible; the 30 s limit covers the download itself.
        JobTestSupport.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            View read = d != null && d.isShowing() && d.findViewById(R.id.ll_dowload) != null ? d.findViewById(R.id.dialog_positive_button) : null;
            if (read != null && read.isEnabled() && read.getVisibility() == View.VISIBLE) {
                read.performClick();
            }
            return shadowOf(activity).peekNextStartedActivity() != null;
        }, 30000);
        // getNextStartedActivity takes the intent off the queue, so later peeks see only newer
        // starts.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the viewer over the activity, then Back. */
    private static void readAndGoBack(ActivityController<?> under, Intent viewer) {
        // Pausing first mirrors a viewer covering the activity; resuming after the viewer is
        // destroyed runs the activity's return handling.
        under.pause();
        ActivityController<MGViewerActivity> reader = Robolectric.buildActivity(MGViewerActivity.class, viewer).setup();
        reader.get().onBackPressed();
        reader.pause().stop().destroy();
        under.resume();
        // The viewer-starting flag must clear before the next tap, or the lists would not yet take
        // it.
        JobTestSupport.await(() -> !StoreUtils.isViewerStarting());
    }

    private static RecyclerView chapterRows(View decor) {
        // get(0) throws when no StoreTopView is present, so callers check the list for emptiness
        // first.
        return (RecyclerView) JobTestSupport.findAll(decor, StoreTopView.class).get(0).findViewById(R.id.rcv_episode);
    }

    /** Continue on the series screen taps at its place. */
    private static void tapContinue(SeriesScreenActivity series) {
        // Real down and up events go through the decor view at the button's centre in window
        // coordinates, so hit-testing picks the target rather than a direct performClick.
        View button = series.findViewById(R.id.from_continue);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            series.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + button.getWidth() / 2, at[1] + button.getHeight() / 2, 0));
        }
    }

    @Test
    public void continueGoesOnFromTheEpisodeReadLast() throws Exception {
        PBApplication app = JobTestSupport.app();
        // Binding MGDownloadService to a real service instance lets the app's bindService calls
        // connect under Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MGDownloadService.class),
                Robolectric.setupService(MGDownloadService.class).onBind(null));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        JobTestSupport.passEulaAndTutorial();
        View decor = main.get().getWindow().getDecorView();
        // Up to 60 s for the store tab to load and lay out the chapter row at position 1, which
        // holds Episode 1 here.
        JobTestSupport.await(() -> !JobTestSupport.findAll(decor, StoreTopView.class).isEmpty() && chapterRows(decor) != null
                && chapterRows(decor).findViewHolderForAdapterPosition(1) != null, 60000);
        // Episode 1, free, read from the store tab's chapter row, then Back.
        chapterRows(decor).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btn_free).performClick();
        Intent viewer = readWhenDownloaded(main.get());
        assertEquals("HL-E0000001", viewer.getStringExtra("CONTENT_ID"));
        readAndGoBack(main, viewer);

        // The work's banner opens its series screen, where Continue goes on to Episode 2, offered for 30 coins.
        JobTestSupport.findAll(decor, StoreTopView.class).get(0).findViewById(R.id.view_pager).findViewById(R.id.top_image).performClick();
        // The banner click only queues an intent; the series screen is built from it by hand.
        ActivityController<SeriesScreenActivity> screen = Robolectric.buildActivity(SeriesScreenActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        SeriesScreenActivity series = screen.get();
        JobTestSupport.await(() -> series.findViewById(R.id.episode_list_view) != null && ((ListView) series.findViewById(R.id.episode_list_view)).getCount() == 3);
        // Share lists its targets; Twitter hands the store link on.
        series.findViewById(R.id.series_share).performClick();
        assertEquals(app.getString(R.string.share_app_store_url), JobTestSupport.share(series, "Twitter").getData().getQueryParameter("text"));
        tapContinue(series);
        // The offer dialog is recognised by any of its text views showing "Episode 2: Fog".
        JobTestSupport.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && JobTestSupport.findAll(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class).stream().anyMatch(t -> "Episode 2: Fog".contentEquals(t.getText())));
        // Rented there and read in part, Episode 2 is offered again before Continue goes on (the unread-rental warning).
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
        viewer = readWhenDownloaded(series);
        assertEquals("HL-E0000002", viewer.getStringExtra("CONTENT_ID"));
        readAndGoBack(screen, viewer);
        // Episode 2 was only partly read, so a second Continue warns about it instead of moving
        // on.
        tapContinue(series);
        assertEquals("You have not read \"Episode 2: Fog\" yet. Read it now?", ScreenTestSupport.waitForAlert());
        // "Read it" opens Episode 2, downloaded by now, on a page.
        ScreenTestSupport.press(DialogInterface.BUTTON_POSITIVE);
        viewer = readWhenDownloaded(series);
        assertEquals("HL-E0000002", viewer.getStringExtra("CONTENT_ID"));
        // This viewer stays open: the menu and story steps below run on it.
        MGViewerActivity reader = Robolectric.buildActivity(MGViewerActivity.class, viewer).setup().get();
        JobTestSupport.await(() -> ((ImageView) reader.findViewById(R.id.mg_page_image)).getDrawable() != null, 30000);

        // The page shows whole; the bar's menu button (shown by a tap on the page) opens the side menu with its
        // chapter list, and a tap beside it closes it.
        View page = reader.getWindow().getDecorView();
        View menu = reader.findViewById(R.id.mg_stub_menu);
        // The side menu starts hidden; a tap on the page shows the bar that holds the menu button.
        assertFalse(menu.isShown());
        DrawerLayout drawer = (DrawerLayout) menu.getParent();
        MGViewerActivityTest.tap(reader, 160, 200);
        MGViewerActivityTest.control(page, "≡", -1).performClick();
        drawn(reader, () -> drawer.isDrawerOpen(menu));
        // Fully open, the drawer's right edge meets the page's right edge.
        assertEquals(page.getWidth(), menu.getRight());
        // One child per episode: three for this work.
        assertEquals(3, ((RecyclerView) reader.findViewById(R.id.list_view_inside_nav)).getChildCount());
        // A tap at x = 40 lands beside the drawer and closes it.
        MGViewerActivityTest.tap(reader, 40, 300);
        drawn(reader, () -> !menu.isShown());
        // On Episode 2, Next offers Episode 3 with its coin dialog, and Previous opens Episode 1.
        MGViewerActivityTest.control(page, "≡", -1).performClick();
        drawn(reader, () -> drawer.isDrawerOpen(menu));
        MGViewerActivityTest.control(page, "Next story", -1).performClick();
        assertEquals("Read \"Episode 3: Storm\" next?", ScreenTestSupport.waitForAlert());
        ScreenTestSupport.press(DialogInterface.BUTTON_POSITIVE);
        JobTestSupport.await(() -> ContentsDetailJobTest.coinDialog() != null);
        Dialog coins = ContentsDetailJobTest.coinDialog();
        assertEquals("Episode 3: Storm", ((TextView) coins.findViewById(R.id.dialog_title)).getText().toString());
        // Episode 3 costs 30 coins; the negative button dismisses without buying.
        assertEquals("30", ((TextView) coins.findViewById(R.id.dialog_price_coin)).getText().toString());
        coins.findViewById(R.id.dialog_negative_button).performClick();
        MGViewerActivityTest.control(page, "Previous story", -1).performClick();
        assertEquals("Read \"Episode 1: The Lamp\" next?", ScreenTestSupport.waitForAlert());
        ScreenTestSupport.press(DialogInterface.BUTTON_POSITIVE);
        JobTestSupport.await(() -> shadowOf(reader).peekNextStartedActivity() != null);
        assertEquals("HL-E0000001", shadowOf(reader).getNextStartedActivity().getStringExtra("CONTENT_ID"));

        // Back to the store tab: Episode 2's row on its chapter tab opens it; Back from it, the tab's return reloads the
        // contents list, and the row's button tapped at once (the list's page stored, not yet in place) finds it in the
        // list (not fetched again) and opens it again on a page, with no second charge.
        StubServer.User user = server.user(app.getDeviceId_2());
        // Coins and rights are snapshotted as one string so any change from the reopenings shows
        // at the end.
        String coinsAndRights = user.coins + " " + user.ppvRights;
        reader.onBackPressed();
        series.onBackPressed();
        // Pausing and resuming the main activity triggers the tab's return reload of the contents
        // list.
        main.pause().resume();
        ViewPager chapters = (ViewPager) decor.findViewById(R.id.view_page_chapter);
        // Pages the chapter pager forward each poll until Episode 2's row appears, and also waits
        // for the viewer flag to clear.
        JobTestSupport.await(() -> {
            boolean shown = episode2Buy(decor) != null;
            if (!shown) {
                chapters.setCurrentItem(chapters.getCurrentItem() + 1);
            }
            return shown && !StoreUtils.isViewerStarting();
        });
        // Round 0 opens Episode 2 normally; round 1 taps while the contents list is still
        // updating.
        for (int round = 0; round < 2; round++) {
            if (round == 1) {
                // Waits for the reload to be running, then half a second so its page is stored,
                // and clears the log so only round 1's requests are checked.
                JobTestSupport.await(() -> episode2Buy(decor) != null && app.getContentsManager().isUpdatingContents());
                Thread.sleep(500);
                server.requests.clear();
            }
            episode2Buy(decor).performClick();
            viewer = readWhenDownloaded(main.get());
            assertEquals("HL-E0000002", viewer.getStringExtra("CONTENT_ID"));
            main.pause();
            ActivityController<MGViewerActivity> again = Robolectric.buildActivity(MGViewerActivity.class, viewer).setup();
            // The page image must draw and the viewer-starting flag clear before Back, so the next
            // round's tap is not ignored.
            JobTestSupport.await(() -> ((ImageView) again.get().findViewById(R.id.mg_page_image)).getDrawable() != null && !StoreUtils.isViewerStarting(), 30000);
            again.get().onBackPressed();
            again.pause().stop().destroy();
            main.resume();
        }
        // No request names Episode 2 in round 1, so it was found in the list, not fetched again.
        assertFalse(server.requests.toString(), JobTestSupport.asked(server, "CID=HL-E0000002"));
        // Same coins and rights as before the rounds: no second charge.
        assertEquals(coinsAndRights, user.coins + " " + user.ppvRights);
    }

    /** The buy button of Episode 2's row on the store tab's chapter tab, once drawn. */
    private static View episode2Buy(View decor) {
        // Matches only when the title text, a space and the name text join to exactly "Episode
        // 2:"; otherwise null, so the caller pages on.
        RecyclerView.ViewHolder row = chapterRows(decor).findViewHolderForAdapterPosition(1);
        return row != null && "Episode 2:".equals(((TextView) row.itemView.findViewById(R.id.tv_title)).getText() + " "
                + ((TextView) row.itemView.findViewById(R.id.tv_name)).getText()) ? row.itemView.findViewById(R.id.btn_buy) : null;
    }

    /** Draws the screen's frames (a drawer slides as they are drawn) until the condition holds. */
    private static void drawn(Activity activity, BooleanSupplier condition) {
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the window's size, so the window must already be laid out; a zero width
        // or height makes createBitmap throw.
        Canvas frame = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        JobTestSupport.await(() -> {
            // Each poll draws one frame, which advances the drawer's slide before the condition is
            // checked.
            window.draw(frame);
            return condition.getAsBoolean();
        });
    }
}
