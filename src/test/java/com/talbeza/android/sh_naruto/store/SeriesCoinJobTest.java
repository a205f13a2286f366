package com.talbeza.android.sh_naruto.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.talbeza.android.sh_naruto.store.ContentsDetailJobTest.coinDialog;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.bookshelf.ShelfActivity;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.preference.ScreenTestSupport;
import com.talbeza.android.sh_naruto.store.model.EpisodeItem;
import com.talbeza.android.sh_naruto.viewer.magazine.MGViewerActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * Series page with coins: a paid episode tapped on the series page opens the coin-consumption dialog; its
 * read button buys the episode's right on the stand-in server and opens it. The episode list opened from the viewer
 * returns the tapped episode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class SeriesCoinJobTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
    }

    /** The row of an episode in a series list (the list has a header row). */
    private static View row(ListView list, String contentId) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof EpisodeItem && ((EpisodeItem) item).contentId.equals(contentId)) {
                return adapter.getView(i, null, list);
            }
        }
        return null;
    }

    @Test
    public void paidEpisodeIsBoughtWithCoinsThroughTheDialog() {
        PBApplication app = JobTestSupport.app();
        JobTestSupport.signInWithDownloads(app);
        final StubServer.User user = server.user(app.getDeviceId_2());
        final int coinsBefore = user.coins;
        Intent intent = new Intent(app, SeriesActivity.class).putExtra("KEY_WORK_ID_TOKEN", "w0001");
        SeriesActivity activity = Robolectric.buildActivity(SeriesActivity.class, intent).setup().get();
        final ListView list = activity.seriesList;
        JobTestSupport.await(() -> row(list, "HL-E0000002") != null);

        // Episode 2 costs 30 coins: the dialog's read button comes on once the balance is known.
        row(list, "HL-E0000002").performClick();
        JobTestSupport.await(() -> coinDialog() != null && coinDialog().findViewById(R.id.dialog_positive_button).isEnabled());
        coinDialog().findViewById(R.id.dialog_positive_button).performClick();
        JobTestSupport.await(() -> user.ppvRights.size() == 1);
        assertEquals("HL-E0000002", user.ppvRights.get(0).get("content_id").getAsString());
        assertEquals(coinsBefore - 30, user.coins);
        // The bought episode downloads under its right (not bought again) behind the ad view, whose OK button then
        // opens it in the viewer.
        JobTestSupport.await(() -> coinDialog() != null && coinDialog().findViewById(R.id.ll_dowload) != null
                && coinDialog().findViewById(R.id.dialog_positive_button).isEnabled());
        assertTrue(JobTestSupport.asked(server, "/license"));
        coinDialog().findViewById(R.id.dialog_positive_button).performClick();
        JobTestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MGViewerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A second later the series lists take taps again.
        JobTestSupport.await(() -> !StoreUtils.isViewerStarting());
        // Rented, not bought: the shelf, searched for it, shows no cover of it (one showed within 0.1 s).
        assertFalse(MGContentsManager.getOnlineItem("HL-E0000002").isPurchased());
        ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        ((EditText) shelf.findViewById(R.id.shelflist_btn_search)).setText("Fog");
        final int[] looks = {0};
        JobTestSupport.await(() -> {
            assertTrue(JobTestSupport.findAll(shelf.getWindow().getDecorView(), ImageView.class).stream()
                    .noneMatch(v -> v.getId() == R.id.cover && v.isShown() && v.getDrawable() != null));
            return ++looks[0] == 40;
        });

        // Episode 2 left unread: Episode 3 warns of it, and "Rent anyway" drops its right and rents Episode 3.
        row(list, "HL-E0000003").performClick();
        assertEquals("You have not read \"Episode 2: Fog\" yet. Read it now?", ScreenTestSupport.waitForAlert());
        ScreenTestSupport.press(DialogInterface.BUTTON_NEGATIVE);
        JobTestSupport.await(() -> user.ppvRights.isEmpty() && coinDialog() != null
                && coinDialog().findViewById(R.id.dialog_positive_button).isEnabled());
        coinDialog().findViewById(R.id.dialog_positive_button).performClick();
        JobTestSupport.await(() -> user.ppvRights.size() == 1 && coinDialog() != null
                && coinDialog().findViewById(R.id.ll_dowload) != null && coinDialog().findViewById(R.id.dialog_positive_button).isEnabled());
        assertEquals("HL-E0000003", user.ppvRights.get(0).get("content_id").getAsString());
        assertEquals(coinsBefore - 60, user.coins);
        // OK once the whole episode is in (OK during its progressive download leaves it unopenable: a separate fault).
        JobTestSupport.await(() -> MGContentsManager.getOnlineItem("HL-E0000003").isPurchasedAndDownloaded());
        coinDialog().findViewById(R.id.dialog_positive_button).performClick();
        JobTestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("HL-E0000003", shadowOf(activity).getNextStartedActivity().getStringExtra("CONTENT_ID"));
        JobTestSupport.await(() -> !StoreUtils.isViewerStarting());
        // Episode 3, rented and unread, opens again (no warning about itself).
        row(list, "HL-E0000003").performClick();
        JobTestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("HL-E0000003", shadowOf(activity).getNextStartedActivity().getStringExtra("CONTENT_ID"));
        JobTestSupport.await(() -> !StoreUtils.isViewerStarting());
    }

    @Test
    public void episodeListFromTheViewerReturnsTheTappedEpisode() {
        JobTestSupport.app();
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SeriesListActivity.class)
                .putExtra("KEY_WORK_ID_TOKEN", "w0001").putExtra("title", "Harbor Lights").putExtra("from_viewer", true);
        SeriesListActivity activity = Robolectric.buildActivity(SeriesListActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.series_list);
        JobTestSupport.await(() -> row(list, "HL-E0000003") != null);

        row(list, "HL-E0000003").performClick();
        assertTrue(activity.isFinishing());
        assertEquals(4, shadowOf(activity).getResultCode());
        assertEquals("HL-E0000003", shadowOf(activity).getResultIntent().getStringExtra("selected_content_id"));
    }
}
