package com.talbeza.android.sh_naruto.series;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.talbeza.android.sh_naruto.common.WorksInfo;
import com.talbeza.android.sh_naruto.viewer.magazine.MGViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The series screen: the work and its episodes arrive; a free episode opens in the viewer; a paid one asks
 * for coins in the coin dialog and, once bought (PPV rights posted), opens too; the volume tab lists the volumes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class SeriesScreenActivityTest {

    /** Taps the row of the episode with this content id. */
    private static void tapEpisode(ListView list, String contentId) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (contentId.equals(((WorksInfo.EpisodeData) adapter.getItem(i)).contentId)) {
                adapter.getView(i, null, list).performClick();
                return;
            }
        }
        throw new AssertionError(contentId + " is not listed");
    }

    /** Waits for the download and presses Read on the download dialog (the ad stand-in shows no ad); returns the started viewer. */
    private static Intent readWhenDownloaded(SeriesScreenActivity activity) {
        final Intent[] started = {null};
        JobTestSupport.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            View read = d == null || !d.isShowing() ? null : d.findViewById(R.id.dialog_positive_button);
            if (read != null && read.isEnabled() && read.getVisibility() == View.VISIBLE) {
                read.performClick();
            }
            return (started[0] = shadowOf(activity).getNextStartedActivity()) != null;
        }, 30000);
        return started[0];
    }

    /** The content ids of the rows that a new series screen of the work marks read, once its episodes are listed. */
    private static java.util.List<String> readRows(PBApplication app, String work, int episodes) {
        SeriesScreenActivity screen = Robolectric.buildActivity(SeriesScreenActivity.class,
                new Intent(app, SeriesScreenActivity.class).putExtra("KEY_WORK_ID_TOKEN", work)).setup().get();
        JobTestSupport.await(() -> {
            ListView list = screen.findViewById(R.id.episode_list_view);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == episodes;
        });
        ListView list = screen.findViewById(R.id.episode_list_view);
        java.util.List<String> read = new java.util.ArrayList<>();
        for (int i = 0; i < episodes; i++) {
            View row = list.getAdapter().getView(i, null, list);
            android.graphics.drawable.Drawable bg = row.findViewById(R.id.episode_list_item_bg).getBackground();
            if (bg != null && shadowOf(bg).getCreatedFromResId() == R.drawable.series_screen_already_read_episode_selector) {
                read.add(((WorksInfo.EpisodeData) list.getAdapter().getItem(i)).contentId);
            }
        }
        screen.finish();
        return read;
    }

    @Test
    public void episodesOpenFreeOrForCoinsAndVolumesAreListed() throws Exception {
        StubServer server = StubServer.shared();
        PBApplication app = JobTestSupport.app();
        JobTestSupport.signInWithDownloads(app);
        Intent intent = new Intent(app, SeriesScreenActivity.class)
                .putExtra("KEY_WORK_ID_TOKEN", "w0001");
        SeriesScreenActivity activity = Robolectric.buildActivity(SeriesScreenActivity.class, intent).setup().get();
        JobTestSupport.await(() -> {
            ListView list = activity.findViewById(R.id.episode_list_view);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 3;
        });
        assertEquals("Harbor Lights", ((TextView) activity.findViewById(R.id.episode_and_volume_top_title)).getText().toString());
        ListView list = activity.findViewById(R.id.episode_list_view);

        server.requests.clear();
        tapEpisode(list, "HL-E0000001");
        Intent viewer = readWhenDownloaded(activity);
        assertEquals(MGViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("HL-E0000001", viewer.getStringExtra("CONTENT_ID"));
        // The viewer-starting guard clears itself after a second.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // Chapter 1 read: its work's series screen, opened again, marks it read and no other; another work's marks none.
        assertEquals(java.util.Arrays.asList("HL-E0000001"), readRows(app, "w0001", 3));
        assertEquals(java.util.Collections.emptyList(), readRows(app, "w0002", 2));
        server.requests.clear();

        tapEpisode(list, "HL-E0000002");
        JobTestSupport.await(() -> activity.coinConsumptionDialog != null && activity.coinConsumptionDialog.getDialog() != null
                && activity.coinConsumptionDialog.getDialog().findViewById(R.id.dialog_positive_button).isEnabled());
        Dialog coins = activity.coinConsumptionDialog.getDialog();
        coins.findViewById(R.id.dialog_positive_button).performClick();
        viewer = readWhenDownloaded(activity);
        assertEquals("HL-E0000002", viewer.getStringExtra("CONTENT_ID"));
        assertTrue(JobTestSupport.asked(server, "POST /api4app/v2/ppv_rights"));
        // The right is checked and its licence fetched before the viewer opens.
        assertTrue(server.requests.toString(), JobTestSupport.asked(server, "/license?"));
        assertEquals(270, server.user(app.getDeviceId_2()).coins);

        activity.findViewById(R.id.volume_list).performClick();
        JobTestSupport.await(() -> {
            android.widget.GridView grid = activity.findViewById(R.id.volume_grid_view);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() == 2;
        });
    }
}
