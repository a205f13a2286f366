package com.talbeza.android.sh_naruto.bookshelf;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.preference.ScreenTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** The bookshelf after the app signed in: the main shelf shows as a grid, and the toolbar switches it to a list and back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class ShelfActivityTest {

    @Test
    public void theMainShelfSwitchesBetweenGridAndList() throws Exception {
        StubServer.shared();
        ScreenTestSupport.prepareStorage();
        ScreenTestSupport.signInAsOnStart();

        ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(BookshelfDB.getMainShelf().title,
                ((TextView) shelf.findViewById(R.id.shelfname_text)).getText().toString());
        View grid = shelf.findViewById(R.id.shelf_grid_view);
        View list = shelf.findViewById(R.id.shelf_list_view);
        assertEquals(View.VISIBLE, grid.getVisibility());

        shelf.findViewById(R.id.shelf_toolbar_btn_listview).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, grid.getVisibility());

        shelf.findViewById(R.id.shelf_toolbar_btn_gridview).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }
}
