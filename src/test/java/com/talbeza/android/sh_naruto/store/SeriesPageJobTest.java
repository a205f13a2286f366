package com.talbeza.android.sh_naruto.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.talbeza.android.sh_naruto.store.model.EpisodeItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * Job 4, series page: SeriesActivity for a work fetches the work and its episodes from the
 * stand-in server and shows the work's title over the episode list (newest first).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class SeriesPageJobTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
    }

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
        JobTestSupport.await(() -> episodes(list.getAdapter()).size() >= 3);
        assertTrue(server.requests.toString(), JobTestSupport.asked(server, "/api4app/v2/works/w0001?"));
        assertTrue(server.requests.toString(), JobTestSupport.asked(server, "/api4app/v2/works/w0001/episodes"));
        assertEquals("Harbor Lights", ((TextView) activity.findViewById(android.R.id.title)).getText().toString());
        List<EpisodeItem> episodes = episodes(list.getAdapter());
        assertEquals(3, episodes.size());
        assertEquals("HL-E0000003", episodes.get(0).contentId);
    }
}
