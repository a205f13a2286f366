/*
 * Opens DailyEpisodeSelectActivity on its series-selection fragment with a signed-in user and uses
 * it as a user would. The lists fill asynchronously, so before each click the test polls with
 * JobTestSupport.await until the adapter has rows. After the complete button it checks four
 * effects: the POST to the server, the local preference flag, the start volume the server stored,
 * and a close broadcast. The second test recreates the activity to check that restoring its state
 * leaves a single series fragment.
 */
package com.talbeza.android.sh_naruto.episode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.talbeza.android.sh_naruto.preference.ScreenTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * Daily episode: the series offered for the daily episode come from the server; picking one and a start
 * episode (here the third) saves the setting on the server and closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class DailyEpisodeSelectActivityTest {

    @Test
    public void aSeriesAndItsStartEpisodeArePickedAndSaved() throws Exception {
        StubServer server = StubServer.shared();
        PBApplication app = JobTestSupport.app();
        ScreenTestSupport.signInAsOnStart();
        // Drops the sign-in's requests from the log.
        server.requests.clear();
        Intent intent = new Intent(app, DailyEpisodeSelectActivity.class)
                .putExtra("KEY_ADD_FRAGMENT", DailyEpisodeSelectActivity.FragmentKind.SERIES_SELECT);
        DailyEpisodeSelectActivity activity = Robolectric.buildActivity(DailyEpisodeSelectActivity.class, intent).setup().get();
        // The series list is loaded from the server, so the view or its adapter may still be
        // missing or empty at first.
        JobTestSupport.await(() -> {
            ListView series = activity.findViewById(R.id.series_list_view);
            return series != null && series.getAdapter() != null && series.getAdapter().getCount() > 0;
        });
        ListView series = activity.findViewById(R.id.series_list_view);
        // Clicking row 0 opens the episode list of the first series.
        series.performItemClick(series.getAdapter().getView(0, null, series), 0, 0);
        JobTestSupport.await(() -> {
            ListView episodes = activity.findViewById(R.id.episode_list_view);
            return episodes != null && episodes.getAdapter() != null && episodes.getAdapter().getCount() > 0;
        });
        ListView episodes = activity.findViewById(R.id.episode_list_view);
        // The row of episode 3 (not the first episode).
        int row = 0;
        // Scans the rows for content ID HL-E0000003, since its position in the list is not fixed.
        while (!"HL-E0000003".equals(((EpisodeListItem) episodes.getAdapter().getItem(row)).content.getContentsId())) {
            row++;
        }
        // Choosing episode 3 is what makes the server later store start volume 3.
        episodes.performItemClick(episodes.getAdapter().getView(row, null, episodes), row, row);
        // Cleared again, so only the requests caused by the complete button are checked.
        server.requests.clear();
        activity.findViewById(R.id.complete).performClick();
        // The activity finishes once the setting has been saved.
        JobTestSupport.await(activity::isFinishing);
        assertTrue(server.requests.toString(), JobTestSupport.asked(server, "POST /api4app/v1/users/my/individual_sequential_delivery"));
        assertEquals("true", app.getDatabaseManager().getStringPreference("ALREADY_SET_DAILY_EPISODE"));
        // The server keeps the user's state by device ID, and the chosen start episode appears
        // there as volume 3.
        assertEquals(3, server.user(app.getDeviceId_2()).dailyStartVolume);
        boolean closed = false;
        // The test passes if any broadcast the app sent has this action.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            closed |= "ACTION_CLOSE_MY_PAGE_WITH_DAILY_EPISODE_CHANGE".equals(sent.getAction());
        }
        assertTrue(closed);
    }

    @Test
    public void aTurnedScreenShowsOneSeriesList() throws Exception {
        StubServer.shared();
        PBApplication app = JobTestSupport.app();
        ScreenTestSupport.signInAsOnStart();
        Intent intent = new Intent(app, DailyEpisodeSelectActivity.class)
                .putExtra("KEY_ADD_FRAGMENT", DailyEpisodeSelectActivity.FragmentKind.SERIES_SELECT);
        // Turning the device recreates the screen from its saved state.
        DailyEpisodeSelectActivity turned = Robolectric.buildActivity(DailyEpisodeSelectActivity.class, intent).setup().recreate().get();
        // A count of one means recreating the activity did not add a second series fragment beside
        // the restored one.
        assertEquals(1, ((ViewGroup) turned.findViewById(R.id.fragment_container)).getChildCount());
    }
}
