package com.talbeza.android.sh_naruto.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.talbeza.android.sh_naruto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 3, search: the search top lists the title and author indexes, and a typed text opens the
 * text search results; an empty text opens nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreSearchViewTest {

    @Test
    public void searchTopShowsIndexesAndOpensTextResults() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(activity, null, null, null, null, null, null, null, null, null, null);
        StoreSearchView view = (StoreSearchView) StoreViewBuilder.getInstance().createView(StoreConfig.StoreScreenType.STORE_SERVER_SEARCH_VIEW, info);
        activity.setContentView(view);
        ShadowLooper.idleMainLooper();

        ListView categories = (ListView) view.findViewById(R.id.search_list);
        assertEquals(activity.getString(R.string.search_category_title), categories.getAdapter().getItem(0).toString());
        assertEquals(activity.getString(R.string.search_category_author), categories.getAdapter().getItem(1).toString());

        view.findViewById(R.id.store_search_button).performClick();
        assertFalse(view.canPop());

        ((EditText) view.findViewById(R.id.store_search_text)).setText("naruto");
        view.findViewById(R.id.store_search_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(view.canPop());
    }
}
