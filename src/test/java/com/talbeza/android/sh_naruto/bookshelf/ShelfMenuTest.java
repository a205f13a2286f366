package com.talbeza.android.sh_naruto.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.preference.ScreenTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The shelf's menus: sort order, and the shelf editor (its own JVM: BookshelfDB is one per process). */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class ShelfMenuTest {

    static int rowOf(ListView list, String shelfName) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row == null ? null : row.findViewById(R.id.shelf_name);
            if (name != null && shelfName.contentEquals(name.getText())) {
                return i;
            }
        }
        return -1;
    }

    /** Job 1: the sort menu re-sorts the shelf; the shelf editor creates a shelf, renames it and deletes it. */
    @Test
    public void sortsAndCreatesAndRenamesAShelf() throws Exception {
        StubServer.shared();
        ScreenTestSupport.prepareStorage();
        ScreenTestSupport.signInAsOnStart();
        ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        shelf.onOptionsItemSelected(new RoboMenuItem(R.id.shelf_sort));
        ListView sortMenu = shelf.findViewById(R.id.shelf_menu_list);
        sortMenu.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(Bookshelf.SortType.PURCHASED_DATE, shelf.currentShelf.sortType);

        shelf.onOptionsItemSelected(new RoboMenuItem(R.id.shelf_edit));
        ListView shelves = shelf.findViewById(R.id.shelf_listview);
        shelves.performItemClick(null, BookshelfArray.specialIndex, BookshelfArray.specialIndex);
        ((EditText) shelf.findViewById(R.id.shelf_edit_name)).setText("Favourites");
        shelf.findViewById(R.id.shelf_edit_create).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(titles().contains("Favourites"));

        shelves = shelf.findViewById(R.id.shelf_listview);
        int row = rowOf(shelves, "Favourites");
        shelves.performItemClick(null, row, row);
        ((EditText) shelf.findViewById(R.id.shelf_edit_name)).setText("Best of");
        shelf.findViewById(R.id.shelf_edit_done).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(titles().contains("Best of"));
        assertFalse(titles().contains("Favourites"));

        // Deleting: the row's check mark shows its delete button.
        shelves = shelf.findViewById(R.id.shelf_listview);
        row = rowOf(shelves, "Best of");
        shelves.getAdapter().getView(row, null, shelves).findViewById(R.id.shelf_check_icon).performClick();
        shelves.getAdapter().getView(row, null, shelves).findViewById(R.id.shelf_delete).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(titles().contains("Best of"));
    }

    private static List<String> titles() {
        List<String> titles = new ArrayList<String>();
        for (Bookshelf b : BookshelfDB.getShelves()) {
            titles.add(b.title);
        }
        return titles;
    }
}
