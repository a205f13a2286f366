/*
 * Follows the app's real start path: a main intent to ToMainActivityAndOtherTranslatorActivity,
 * which starts MainActivity. The test then passes the EULA and tutorial and waits for the menu
 * button. It opens the drawer and checks which rows are enabled and the version row text. It then
 * clicks every START_ACTIVITY row in turn, checking that the started intent targets the row's
 * targetClass and that the screen built from it does not finish at once. Exactly six such rows are
 * expected.
 */
package com.talbeza.android.sh_naruto.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.StartAppTest;
import com.talbeza.android.sh_naruto.common.JobTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * On the main screen (reached through the launcher, against the stand-in server), the menu
 * button opens the drawer, whose headings and version row (showing the app version) cannot be
 * tapped, and each screen entry of the drawer opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerMenuJobTest {

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        StubServer.shared();
        // Clears the dialog statuses left by earlier tests before the start-up dialogs run.
        MainDialogManager.resetDialogStatuses();
        StartAppTest.mountSharedStorage();

        Intent launch = ExtensionSchemeUtils.createMainIntent(RuntimeEnvironment.getApplication(), null);
        Robolectric.buildActivity(ToMainActivityAndOtherTranslatorActivity.class, launch).setup();
        // The launcher only forwards; the intent it starts is used to build MainActivity.
        Intent toMain = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        // Settles the EULA and tutorial so that start-up can go on to the main screen.
        JobTestSupport.passEulaAndTutorial();
        // The splash and the sign-in pass on background threads.
        JobTestSupport.await(() -> main.findViewById(R.id.main_menu_button) != null && main.findViewById(R.id.main_menu_button).isShown(), 30000);

        main.findViewById(R.id.main_menu_button).performClick();
        DrawerLayout drawer = main.findViewById(R.id.main_drawer_layout);
        ListView menu = main.findViewById(R.id.main_drawer_menu);
        // The drawer slides in as frames are drawn.
        View window = main.getWindow().getDecorView();
        // Drawing needs a Canvas, and a bitmap the size of the decor view provides one.
        Canvas frame = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // Runs at most 20 rounds of 50 ms, one second of looper time in all, and stops as soon as
        // the drawer reports that it is open.
        for (int i = 0; i < 20 && !drawer.isDrawerOpen(menu); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            window.draw(frame);
        }
        assertTrue(drawer.isDrawerOpen(menu));
        // Row 0 is a heading and row 9 is the version row, so both are disabled; rows 1 and 8 are
        // tappable entries.
        assertFalse(menu.getAdapter().isEnabled(0));
        assertTrue(menu.getAdapter().isEnabled(1));
        assertTrue(menu.getAdapter().isEnabled(8));
        assertFalse(menu.getAdapter().isEnabled(9));
        TextView version = menu.getAdapter().getView(9, null, menu).findViewById(R.id.item_title);
        assertTrue(version.getText().toString(), version.getText().toString().startsWith("Version "));

        int opened = 0;
        for (int position = 0; position < menu.getAdapter().getCount(); position++) {
            MainDrawerAdapter.ItemInfo item = (MainDrawerAdapter.ItemInfo) menu.getAdapter().getItem(position);
            if (item.type != MainDrawerAdapter.ItemType.START_ACTIVITY) {
                continue;
            }
            // Clicks by position, passing a new View rather than the row's own view.
            menu.performItemClick(new View(main), position, position);
            // getNextStartedActivity removes the intent from the queue, so each pass sees only the
            // start caused by its own row.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(item.title, item.targetClass.getName(), started.getComponent().getClassName());
            // asSubclass throws ClassCastException if a targetClass is not an Activity.
            Activity screen = Robolectric.buildActivity(item.targetClass.asSubclass(Activity.class), started).setup().get();
            assertFalse(item.title, screen.isFinishing());
            opened++;
        }
        // The number of START_ACTIVITY rows that were opened.
        assertEquals(6, opened);
    }
}
