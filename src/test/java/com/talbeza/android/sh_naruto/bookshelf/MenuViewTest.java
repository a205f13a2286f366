/*
 * Builds a bare Activity under the plain Application class, inflates the shelf menu layout and
 * feeds it items whose actions log to one shared list, then taps rows and checks that log. The
 * order of the log entries shows whether the listener ran and whether it ran after the item's
 * action.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ListView;

import com.talbeza.android.sh_naruto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * The shelf's sort and function menus: a tap runs the item's action, and the menu's listener
 * (which leaves the menu) is told only when that action returns true.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MenuViewTest {

    @Test
    public void tapRunsTheItemActionAndClosesOnlyWhenItReturnsTrue() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Inflated with no parent, so the MenuView has no window until setContentView below; the
        // cast needs the layout's root to be a MenuView.
        MenuView menu = (MenuView) activity.getLayoutInflater().inflate(R.layout.shelf_menu_view, null);
        final ArrayList<String> events = new ArrayList<String>();
        // The menu starts from an empty list, so rows follow the order of the add calls: 0 "read",
        // 1 "interval", 2 "plain".
        menu.setItems(new ArrayList<MenuData>(), new MenuView.OnItemClickListener() {
            @Override
            public void onItemClick(MenuData data) {
                events.add("close:" + data.title);
            }
        });
        menu.addKeyedItem("LAST_OPEN_DATE", new MenuData("read", "by last read", new MenuData.OnActionListener() {
            @Override
            public boolean onAction() {
                events.add("sort");
                return true;
            }
        }));
        menu.addItem(new MenuData("interval", "stays open", new MenuData.OnActionListener() {
            @Override
            public boolean onAction() {
                events.add("toggle");
                return false;
            }
        }));
        activity.setContentView(menu);

        ListView list = menu.findViewById(R.id.shelf_menu_list);
        // Row 1's action logs "toggle" and returns false, so no "close" entry follows it.
        list.performItemClick(null, 1, 1);
        assertEquals("[toggle]", events.toString());
        // Row 0's action logs "sort" and returns true, and only then is "close:read" logged.
        list.performItemClick(null, 0, 0);
        assertEquals("[toggle, sort, close:read]", events.toString());
        // An identity check: the keyed map and the adapter hold the very same MenuData object.
        assertTrue(menu.itemsByKey.get("LAST_OPEN_DATE") == menu.adapter.items.get(0));
        // An item without an action counts as done.
        menu.addItem(new MenuData("plain", "", null));
        list.performItemClick((View) null, 2, 2);
        // Only the last entry is checked, since the earlier ones stay in the log.
        assertEquals("close:plain", events.get(events.size() - 1));
    }
}
