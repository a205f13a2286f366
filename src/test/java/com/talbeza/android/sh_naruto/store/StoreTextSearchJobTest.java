/*
 * Builds the server search view inside a bare Activity and checks that its first two category rows
 * are the title and author indexes. It then checks that pressing search with empty text pushes no
 * screen. Next it types "Harbor", presses search and waits until a text result list holds a serial
 * whose name contains it. Finally it checks that a serials request carried the text. The request
 * log is cleared before the typed search, so only that search's requests are examined.
 */
package com.talbeza.android.sh_naruto.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.talbeza.android.sh_naruto.common.SerialsConnectTools;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import stubserver.StubServer;

/**
 * Search: the search top lists the title and author indexes; an empty text opens nothing, and
 * a typed text is searched on the stand-in server (serials by name) and the found series are listed
 * in the text results.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class StoreTextSearchJobTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // One shared server serves every test in the class.
        server = StubServer.shared();
    }

    /** The found series whose name holds the text: each row is an index item carrying the serial. */
    private static int serials(ListAdapter adapter, String text) {
        int count = 0;
        // A null adapter counts as zero rows.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Only index items whose extra is a serial with a matching name are counted, so header
            // or other rows are skipped.
            if (item instanceof SearchIndexContentsItem
                    && ((SearchIndexContentsItem) item).extra instanceof SerialsConnectTools.SerialsGetItemInfo
                    && ((SerialsConnectTools.SerialsGetItemInfo) ((SearchIndexContentsItem) item).extra).serialName.contains(text)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void textSearchListsTheFoundSeries() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every manager is null; the view is built from the activity alone.
        StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(activity, null, null, null, null, null, null, null, null, null, null);
        StoreSearchView view = (StoreSearchView) StoreViewBuilder.getInstance().createView(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_VIEW, info);
        activity.setContentView(view);
        // Runs the work posted to the main looper so the category adapter is filled before it is
        // read.
        ShadowLooper.idleMainLooper();
        ListView categories = (ListView) view.findViewById(R.id.search_list);
        assertEquals(activity.getString(R.string.search_category_title), categories.getAdapter().getItem(0).toString());
        assertEquals(activity.getString(R.string.search_category_author), categories.getAdapter().getItem(1).toString());
        view.findViewById(R.id.store_search_button).performClick();
        // With no text typed, nothing was pushed, so there is nothing to pop.
        assertFalse(view.canPop());
        server.requests.clear();

        ((EditText) view.findViewById(R.id.store_search_text)).setText("Harbor");
        view.findViewById(R.id.store_search_button).performClick();
        // Several result lists can be found, so any one of them holding a match is enough.
        JobTestSupport.await(() -> JobTestSupport.findAll(view, StoreTextSearchListView.class).stream().anyMatch(
                r -> serials(((ListView) r.findViewById(R.id.search_list)).getAdapter(), "Harbor") > 0));
        boolean asked = false;
        // Iterates over a copy of the request log.
        for (String r : new ArrayList<String>(server.requests)) {
            // Both the path and the text must appear in the same request.
            asked |= r.contains("/api4app/v2/serials") && r.contains("Harbor");
        }
        assertTrue(server.requests.toString(), asked);
    }
}
