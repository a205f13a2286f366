/*
 * Drives one ShelfActivity through toolbar, menu and touch input and checks the outcome against
 * the views and against BookshelfDB's static shelf list. Four helpers back it: rowOf finds a shelf
 * row by its name, shownShelf reads the shelf behind the grid's adapter, fling builds a horizontal
 * swipe from raw touch events, and titles lists the stored shelf titles. The steps depend on each
 * other in order: the shelf created through the editor is the one that is swiped to, renamed and
 * deleted, and the sort chosen early is checked at the end on a second activity.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.talbeza.android.sh_naruto.preference.AccountAuthActivity;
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
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The shelf after the app signed in: the main shelf shows as a grid and the toolbar switches it to a list and back;
 * its menus: sort order, and the shelf editor (its own JVM: BookshelfDB is one per process).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class ShelfMenuTest {

    /**
     * Each row is built afresh with getView(i, null, list) rather than taken from the children on
     * screen, so rows that are scrolled out of view are searched too. A row that is null or has no
     * shelf_name view is skipped. Returns -1 when no name matches.
     */
    static int rowOf(ListView list, String shelfName) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row == null ? null : row.findViewById(R.id.shelf_name);
            // contentEquals compares only the characters, so a styled CharSequence title still
            // matches.
            if (name != null && shelfName.contentEquals(name.getText())) {
                return i;
            }
        }
        return -1;
    }

    /** Grid and list; the sort menu re-sorts the shelf; the shelf editor creates a shelf, renames it and deletes it; a swipe changes shelves. */
    @Test
    public void sortsAndCreatesAndRenamesAShelf() throws Exception {
        // Server, storage and sign-in state are all set up before the activity is built, so its
        // setup already sees them.
        StubServer.shared();
        ScreenTestSupport.prepareStorage();
        ScreenTestSupport.signInAsOnStart();
        ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        // Runs the tasks posted to the main thread so that the title and the view visibilities are
        // set before they are asserted.
        ShadowLooper.idleMainLooper();
        assertEquals(BookshelfDB.getMainShelf().title, ((TextView) shelf.findViewById(R.id.shelfname_text)).getText().toString());
        View grid = shelf.findViewById(R.id.shelf_grid_view);
        View list = shelf.findViewById(R.id.shelf_list_view);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // No account signed in: the shelf shows its cloud button, which opens the sign-in.
        assertEquals(View.VISIBLE, grid.findViewById(R.id.shelflist_cloud_shelf_btn_layout).getVisibility());
        grid.findViewById(R.id.shelflist_cloud_shelf_btn).performClick();
        assertEquals(AccountAuthActivity.class.getName(), shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
        // The two toolbar buttons toggle the views: after each click one of them is VISIBLE and
        // the other GONE.
        shelf.findViewById(R.id.shelf_toolbar_btn_listview).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, grid.getVisibility());
        shelf.findViewById(R.id.shelf_toolbar_btn_gridview).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        shelf.onOptionsItemSelected(new RoboMenuItem(R.id.shelf_sort));
        ListView sortMenu = shelf.findViewById(R.id.shelf_menu_list);
        // Row 1 of the sort menu is expected to pick PURCHASED_DATE, so reordering the menu's
        // items would change this expectation.
        sortMenu.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(Bookshelf.SortType.PURCHASED_DATE, shelf.currentShelf.sortType);

        shelf.onOptionsItemSelected(new RoboMenuItem(R.id.shelf_edit));
        ListView shelves = shelf.findViewById(R.id.shelf_listview);
        // The row at specialIndex leads to the name field and the create button that are used
        // next.
        shelves.performItemClick(null, BookshelfArray.specialIndex, BookshelfArray.specialIndex);
        ((EditText) shelf.findViewById(R.id.shelf_edit_name)).setText("Favourites");
        shelf.findViewById(R.id.shelf_edit_create).performClick();
        ShadowLooper.idleMainLooper();
        // titles reads BookshelfDB and not the list on screen, so this checks the shelves as they
        // are stored.
        assertTrue(titles().contains("Favourites"));

        // Swiping on the shelf: the main shelf's left neighbour is the created shelf (the last one), and back.
        shelf.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // currentShelf can change before the grid's adapter does, so the test waits until both
        // refer to the same object before it swipes.
        JobTestSupport.await(() -> shownShelf(shelf) == shelf.currentShelf);
        assertEquals(Bookshelf.ShelfType.ALL_SHELF, shelf.currentShelf.shelfType);
        fling(shelf, 1);
        assertEquals("Favourites", shelf.currentShelf.title);
        JobTestSupport.await(() -> shownShelf(shelf) == shelf.currentShelf);
        fling(shelf, -1);
        assertEquals(Bookshelf.ShelfType.ALL_SHELF, shelf.currentShelf.shelfType);
        JobTestSupport.await(() -> shownShelf(shelf) == shelf.currentShelf);
        shelf.onOptionsItemSelected(new RoboMenuItem(R.id.shelf_edit));

        shelves = shelf.findViewById(R.id.shelf_listview);
        // The row is looked up by name because its position depends on how many shelves exist;
        // that position is passed as both position and id.
        int row = rowOf(shelves, "Favourites");
        shelves.performItemClick(null, row, row);
        ((EditText) shelf.findViewById(R.id.shelf_edit_name)).setText("Best of");
        // The done button saves the rename, whereas the create button used earlier adds a new
        // shelf.
        shelf.findViewById(R.id.shelf_edit_done).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(titles().contains("Best of"));
        assertFalse(titles().contains("Favourites"));

        // Deleting: the row's check mark shows its delete button.
        shelves = shelf.findViewById(R.id.shelf_listview);
        row = rowOf(shelves, "Best of");
        // Each getView call builds a new row view from the adapter; neither click acts on a view
        // that is on screen.
        shelves.getAdapter().getView(row, null, shelves).findViewById(R.id.shelf_check_icon).performClick();
        shelves.getAdapter().getView(row, null, shelves).findViewById(R.id.shelf_delete).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(titles().contains("Best of"));

        // Reopened, the main shelf keeps the chosen sort.
        ShelfActivity reopened = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        assertEquals(Bookshelf.ShelfType.ALL_SHELF, reopened.currentShelf.shelfType);
        assertEquals(Bookshelf.SortType.PURCHASED_DATE, reopened.currentShelf.sortType);
    }

    /** The shelf whose books the grid shows. */
    private static Bookshelf shownShelf(ShelfActivity shelf) {
        // ListView wraps its adapter in a HeaderViewListAdapter once it has headers or footers, so
        // the wrapper is unwrapped here to reach the BookGridAdapter.
        ListAdapter adapter = ((ListView) shelf.findViewById(R.id.shelf_grid_view)).getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        // The cast fails with ClassCastException if the grid holds any other adapter.
        return ((BookGridAdapter) adapter).shelf;
    }

    /** A quick horizontal drag across the shelf view; direction 1 moves the finger right. */
    private static void fling(ShelfActivity shelf, int direction) {
        // Coordinates are in window space, since the events are dispatched through the activity
        // rather than to the holder view itself.
        View holder = shelf.findViewById(R.id.bookshelf_holder);
        int[] at = new int[2];
        holder.getLocationInWindow(at);
        float y = at[1] + holder.getHeight() / 2f;
        // The swipe starts at 10% of the width for a rightward swipe and at 90% for a leftward
        // one. For a width of 1000 and direction 1 the finger goes 100, 300, 500, 700, 900 and is
        // lifted at 900; for direction -1 it goes 900 down to 100.
        float from = at[0] + holder.getWidth() * (direction > 0 ? 0.1f : 0.9f);
        long t = SystemClock.uptimeMillis();
        shelf.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 4; i++) {
            float x = from + direction * holder.getWidth() * 0.2f * i;
            // Moves are 10 ms apart and the up event comes at 50 ms, so 80% of the width is
            // covered in 50 ms.
            shelf.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        shelf.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP,
                from + direction * holder.getWidth() * 0.8f, y, 0));
        // Advances the main looper's clock by 300 ms and runs whatever was posted for that span,
        // so the shelf change has taken effect before the caller asserts.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /**
     * Built anew from BookshelfDB.getShelves() on every call, so each assertion sees the current
     * stored shelves.
     */
    private static List<String> titles() {
        List<String> titles = new ArrayList<String>();
        for (Bookshelf b : BookshelfDB.getShelves()) {
            titles.add(b.title);
        }
        return titles;
    }
}
