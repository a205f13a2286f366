package com.talbeza.android.sh_naruto.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.UriAction;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.main.MainActivity;
import com.talbeza.android.sh_naruto.store.model.SpecialCollection;
import com.talbeza.android.sh_naruto.store.screen.StoreProductListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import stubserver.StubServer;

/**
 * Search lists: from the store tab a search-top link opens the search top; its series and author rows open
 * the lists with kana tabs (a tab fetches its row from the stand-in server), a tag row the products of that tag;
 * a feature link opens the special collection with its contents.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class StoreSearchListsJobTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
    }

    private static <T extends View> T shown(View root, Class<T> type) {
        List<T> found = JobTestSupport.findAll(root, type);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** The texts of a list's rows, as its adapter shows them. */
    private static String rows(ListView list) {
        StringBuilder b = new StringBuilder();
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            for (TextView t : JobTestSupport.findAll(adapter.getView(i, null, list), TextView.class)) {
                b.append(t.getText()).append(' ');
            }
            b.append('|');
        }
        return b.toString();
    }

    private static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static int rowOf(ListView list, String text) {
        String[] rows = rows(list).split("\\|");
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** A free chapter row as the special collection lists it. */
    private static MGLightContentsListItem chapter(String contentId, String name) {
        ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        return new MGLightContentsListItem(contentId, name, null, null, null, 0, null, null, null, 0, null, null, 0, "0",
                null, null, false, true, 0, null, null, null, null, null, 0, false, null, null, lock.readLock(),
                lock.writeLock(), null, null, false);
    }

    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    @Test
    public void searchTopOpensKanaListsTagListsAndTheSpecialCollection() {
        JobTestSupport.app();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        JobTestSupport.passEulaAndTutorial();
        server.requests.clear();

        // The search-top link, as a store page names it.
        new UriAction(main).handle("com-access-search-top://");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchTopViewActivity.class.getName(), intent.getComponent().getClassName());
        SearchTopViewActivity search = Robolectric.buildActivity(SearchTopViewActivity.class, intent).setup().get();
        final View root = search.getWindow().getDecorView();
        final StoreCategoryListView categories = shown(root, StoreCategoryListView.class);
        final ListView categoryList = (ListView) categories.findViewById(R.id.search_list);
        // The search tags of the server follow the series and author rows.
        JobTestSupport.await(() -> rowOf(categoryList, "New") >= 0);
        assertTrue(JobTestSupport.asked(server, "/api4app/v2/tag_groups/search_list_items/tags"));

        // Series by kana row: the は tab lists Harbor Lights (はーばーらいつ).
        clickRow(categoryList, 0);
        final StoreSearchSeriesListViewWithTabs seriesTabs = shown(root, StoreSearchSeriesListViewWithTabs.class);
        assertNotNull(seriesTabs);
        seriesTabs.findViewById(R.id.layout_index_ha_gyou).performClick();
        final ListView haRow = seriesTabs.pagerAdapter.views[5].listView;
        JobTestSupport.await(() -> rows(haRow).contains("Harbor Lights"));
        assertTrue(JobTestSupport.asked(server, "first_character=ha_gyou"));
        search.onBackPressed();

        // Authors by kana row: the あ tab lists Aki Mori (あきもり), not Rin Ueda (りんうえだ).
        clickRow(categoryList, 1);
        final StoreSearchAuthorsListViewWithTabs authorTabs = shown(root, StoreSearchAuthorsListViewWithTabs.class);
        assertNotNull(authorTabs);
        final ListView aRow = authorTabs.pagerAdapter.views[0].listView;
        JobTestSupport.await(() -> rows(aRow).contains("Aki Mori"));
        assertFalse(rows(aRow).contains("Rin Ueda"));
        assertTrue(JobTestSupport.asked(server, "/api4app/v2/authors"));
        search.onBackPressed();

        // A tag row: the products tagged "New" (Harbor Lights' episodes and volume).
        clickRow(categoryList, rowOf(categoryList, "New"));
        final StoreProductListView products = shown(root, StoreProductListView.class);
        assertNotNull(products);
        JobTestSupport.await(() -> rows(shown(products, ListView.class)).contains("The Lamp"));
        assertTrue(server.requests.toString(), JobTestSupport.asked(server, "search_list_items"));

        // The special collection of a feature link: its header and the contents of its tag.
        new UriAction(main).handle("com-access-feature://?id=autumn");
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SpecialCollectionActivity.class.getName(), intent.getComponent().getClassName());
        SpecialCollectionActivity special = Robolectric.buildActivity(SpecialCollectionActivity.class, intent).setup().get();
        final RecyclerView contents = (RecyclerView) special.findViewById(R.id.rcv_special);
        JobTestSupport.await(() -> contents.getAdapter().getItemCount() > 1);
        assertTrue(JobTestSupport.asked(server, "/api4app/v2/features/autumn"));
        // Its Share lists the targets; Facebook hands the store link on.
        contents.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_share).performClick();
        assertEquals(special.getString(R.string.share_app_store_url), JobTestSupport.share(special, "Facebook").getData().getQueryParameter("u"));
    }

    /** A list on screen, showing a special collection's adapter. */
    private static RecyclerView shownList() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(new SpecialListAdapter(host));
        host.setContentView(list);
        return list;
    }

    /** A collection that arrives while its chapters already show adds its header above them, keeping every chapter. */
    @Test
    public void aCollectionOverShownChaptersPutsItsHeaderAboveThem() {
        RecyclerView list = shownList();
        SpecialListAdapter adapter = (SpecialListAdapter) list.getAdapter();
        adapter.addData(Arrays.asList(chapter("HL-E0000001", "Fog"), chapter("HL-E0000002", "Rain")));
        layOut(list);
        SpecialCollection autumn = new SpecialCollection();
        autumn.title = "Autumn";
        adapter.addSpecialCollection(autumn);
        layOut(list);
        assertEquals("Fog", text(list, 1, R.id.tv_title));
        assertEquals("Rain", text(list, 2, R.id.tv_title));
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** A failed page adds its error row below the chapters; a loaded one takes it away again, its rows keeping no old name. */
    @Test
    public void anErrorRowComesBelowTheChaptersAndGoesAgain() {
        RecyclerView list = shownList();
        SpecialListAdapter adapter = (SpecialListAdapter) list.getAdapter();
        adapter.addData(Arrays.asList(chapter("HL-E0000001", "Fog Night")));
        layOut(list);
        final int[] inserted = {-1};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted[0] = start;
            }
        });
        adapter.addErrorMessage("Offline");
        layOut(list);
        assertEquals(1, inserted[0]);
        assertEquals("Offline", text(list, 1, R.id.error_message_view));
        adapter.removeErrorMessage();
        layOut(list);
        assertNull(list.findViewHolderForAdapterPosition(1));
        // The chapter row shown again for a title without a space keeps no name of the one before.
        adapter.addData(Arrays.asList(chapter("HL-E0000002", "Rain")));
        layOut(list);
        assertEquals("", text(list, 0, R.id.tv_name));
    }
}
