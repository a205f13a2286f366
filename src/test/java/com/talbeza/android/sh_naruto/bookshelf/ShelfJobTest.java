package com.talbeza.android.sh_naruto.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.CoinDownloadJobTest;
import com.talbeza.android.sh_naruto.common.ContentsListStatus;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.preference.AccountAuthActivity;
import com.talbeza.android.sh_naruto.preference.SettingActivity;
import com.talbeza.android.sh_naruto.preference.SettingActivityTest;
import com.talbeza.android.sh_naruto.viewer.magazine.MGViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileInputStream;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The shelf: a volume bought with coins is on the main shelf, the shelf search finds it and a tap opens it;
 * then the shelf's edit path adds it to a new shelf and deletes it from there; after a download from its cover,
 * Settings → "Sign in" shows the sign-in form.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class ShelfJobTest {
    @Test
    @Config(qualifiers = "h1000dp") // tall enough for two rows of the list view
    public void aBoughtBookIsOnTheMainShelfFoundAndOpened() throws Exception {
        StubServer.shared();
        PBApplication app = JobTestSupport.app();
        CoinDownloadJobTest.buyAndDownload(app, "HL-V0000001");
        CoinDownloadJobTest.buyAndDownload(app, "HL-V0000002");
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem("HL-V0000001");

        ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        JobTestSupport.await(() -> shelf.currentShelf.getBookIds().contains("HL-V0000001"));
        shelf.gridSearchEdit.setText("Harbor");
        JobTestSupport.await(() -> shelf.currentShelf.bookInfos.secondaryIds != null
                && shelf.currentShelf.bookInfos.secondaryIds.contains("HL-V0000001"));
        shelf.onItemClick("HL-V0000001");
        final Intent[] started = {null};
        JobTestSupport.await(() -> (started[0] = shadowOf(shelf).getNextStartedActivity()) != null);
        assertEquals(MGViewerActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("HL-V0000001", started[0].getStringExtra("CONTENT_ID"));

        // A new shelf through the shelf editor, then back to the main shelf.
        shelf.gridSearchEdit.setText("");
        JobTestSupport.await(() -> shelf.currentShelf.bookInfos.secondaryIds == null);
        shelf.onOptionsItemSelected(new RoboMenuItem(R.id.shelf_edit));
        ((ListView) shelf.findViewById(R.id.shelf_listview)).performItemClick(null, BookshelfArray.specialIndex, BookshelfArray.specialIndex);
        ((EditText) shelf.findViewById(R.id.shelf_edit_name)).setText("Mine");
        shelf.findViewById(R.id.shelf_edit_create).performClick();
        shelf.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        // "Add to shelves" from the function menu, select the book (what a cover tap does in a selection mode),
        // press "add to shelf" and pick the new shelf.
        shelf.onOptionsItemSelected(new RoboMenuItem(R.id.shelf_function));
        ((ListView) shelf.findViewById(R.id.shelf_menu_list)).performItemClick(null, 1, 1);
        assertEquals(View.VISIBLE, shelf.findViewById(R.id.top_btn_shelf_add).getVisibility());
        // The books to choose from show their covers, as the shelf does, not the loading placeholder.
        JobTestSupport.await(() -> coversDrawn(shelf));
        shelf.currentShelf.removeBook("HL-V0000001");
        shelf.findViewById(R.id.top_btn_shelf_add).performClick();
        ListView shelves = shelf.findViewById(R.id.shelf_listview);
        shelves.performItemClick(null, ShelfMenuTest.rowOf(shelves, "Mine"), 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Mine", shelf.currentShelf.title);
        assertTrue(shelf.currentShelf.loadBookIds().contains("HL-V0000001"));
        // There: "Delete books" from the function menu, select the book, press delete.
        shelf.onOptionsItemSelected(new RoboMenuItem(R.id.shelf_function));
        ((ListView) shelf.findViewById(R.id.shelf_menu_list)).performItemClick(null, 0, 0);
        JobTestSupport.await(() -> coversDrawn(shelf));
        shelf.currentShelf.removeBook("HL-V0000001");
        shelf.findViewById(R.id.top_btn_shelf_delete).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(shelf.currentShelf.loadBookIds().contains("HL-V0000001"));
        assertTrue(BookshelfDB.getShelfAt(BookshelfDB.getMainShelfIndex()).loadBookIds().contains("HL-V0000001"));

        // The "Series" shelf from the shelf list: a tap on the book opens its series' shelf, named by the series.
        shelf.onOptionsItemSelected(new RoboMenuItem(R.id.shelf_change));
        shelves = shelf.findViewById(R.id.shelf_listview);
        shelves.performItemClick(null, ShelfMenuTest.rowOf(shelves, "Series"), 0);
        shelf.onItemClick("HL-V0000001");
        assertEquals(Bookshelf.ShelfType.EACH_SERIES_SHELF, shelf.currentShelf.shelfType);
        assertEquals("Harbor Lights", shelf.currentShelf.title);
        // The same from list view ("Grid / list" in the function menu): a tap on the book's row.
        shelf.onOptionsItemSelected(new RoboMenuItem(R.id.shelf_change));
        shelves = shelf.findViewById(R.id.shelf_listview);
        shelves.performItemClick(null, ShelfMenuTest.rowOf(shelves, "Series"), 0);
        shelf.onOptionsItemSelected(new RoboMenuItem(R.id.shelf_function));
        ((ListView) shelf.findViewById(R.id.shelf_menu_list)).performItemClick(null, 3, 3);
        ListView rows = shelf.findViewById(R.id.shelf_list_view);
        BooleanSupplier shown = () -> shelf.currentShelf.bookInfos.getBookCount() > 0;
        // The top row shows its book's cover, as its grid cell does, not the loading placeholder.
        BooleanSupplier topCover = () -> rows.getChildCount() > rows.getHeaderViewsCount() && shadowOf(((ImageView) rows.getChildAt(
                rows.getHeaderViewsCount()).findViewById(R.id.cover)).getDrawable()).getCreatedFromResId() != R.drawable.loading;
        JobTestSupport.await(shown);
        JobTestSupport.await(topCover);
        rows.performItemClick(null, rows.getHeaderViewsCount(), 0);
        assertEquals("Harbor Lights", shelf.currentShelf.title);

        // On the main shelf, deleting the book removes its download: it stays there, bought, not downloaded.
        shelf.onOptionsItemSelected(new RoboMenuItem(R.id.shelf_change));
        shelves = shelf.findViewById(R.id.shelf_listview);
        shelves.performItemClick(null, ShelfMenuTest.rowOf(shelves, "All books"), 0);
        JobTestSupport.await(shown);
        JobTestSupport.await(topCover);
        shelf.onOptionsItemSelected(new RoboMenuItem(R.id.shelf_function));
        ((ListView) shelf.findViewById(R.id.shelf_menu_list)).performItemClick(null, 0, 0);
        shelf.currentShelf.removeBook("HL-V0000001");
        shelf.findViewById(R.id.top_btn_shelf_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobTestSupport.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED, item.getStatus());
        assertTrue(shelf.currentShelf.loadBookIds().contains("HL-V0000001"));

        // "Download all" from the function menu, confirmed: the main shelf's book is downloaded again.
        shelf.onOptionsItemSelected(new RoboMenuItem(R.id.shelf_function));
        ((ListView) shelf.findViewById(R.id.shelf_menu_list)).performItemClick(null, 2, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobTestSupport.await(item::isPurchasedAndDownloaded, 30000);
        // Then "Delete books" and a tap on the book's row select it: deleting asks for confirmation.
        shelf.onOptionsItemSelected(new RoboMenuItem(R.id.shelf_function));
        ((ListView) shelf.findViewById(R.id.shelf_menu_list)).performItemClick(null, 0, 0);
        rows.performItemClick(rows.getChildAt(rows.getHeaderViewsCount()), rows.getHeaderViewsCount(), 0);
        shelf.findViewById(R.id.top_btn_shelf_delete).performClick();
        assertEquals(shelf.getString(R.string.shelf_msg_main_shelf_book_delete_alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Deleted, a tap on the cover downloads it again; then Settings → "Sign in" shows its form.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JobTestSupport.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ContentsListStatus.ContentsStatus.PURCHASED_AND_NODOWNLOADED, item.getStatus());
        shelf.onItemClick("HL-V0000001");
        JobTestSupport.await(item::isPurchasedAndDownloaded, 30000);
        AccountAuthActivity signIn = Robolectric.buildActivity(AccountAuthActivity.class, SettingActivityTest.tapItem(
                Robolectric.buildActivity(SettingActivity.class).setup().get(), R.string.setting_item_signin)).setup().get();
        JobTestSupport.await(() -> signIn.findViewById(R.id.signin_mail_address) != null && signIn.findViewById(R.id.signin_password) != null, 5000);
    }

    /** Covers fetched once are read from disk: the shelf opened again asks the server for none of them. */
    @Test
    public void aSecondShelfOpeningFetchesNoCoverOnDisk() throws Exception {
        StubServer server = StubServer.shared();
        PBApplication app = JobTestSupport.app();
        // A new app's shelves (the shelf list is kept in a static field).
        BookshelfDB.getInstance();
        BookshelfDB.clearAllData();
        JobTestSupport.downloadBought(app, server, "HL-V0000001");
        ActivityController<ShelfActivity> first = Robolectric.buildActivity(ShelfActivity.class).setup();
        JobTestSupport.await(() -> coversDrawn(first.get()));
        first.pause().stop().destroy();
        server.requests.clear();
        ShelfActivity again = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        // Drawn, and 3 s more for the shelf's check of stale covers, which runs as it opens.
        long settled = System.currentTimeMillis() + 3000;
        JobTestSupport.await(() -> coversDrawn(again) && System.currentTimeMillis() > settled);
        assertFalse(server.requests.toString(), JobTestSupport.asked(server, "/covers/"));
    }

    /** The shelf shows its books' covers, read from their files, none the loading placeholder (read from the app). */
    static boolean coversDrawn(ShelfActivity shelf) {
        int drawn = 0;
        for (ImageView cover : JobTestSupport.findAll(shelf.getWindow().getDecorView(), ImageView.class)) {
            Bitmap image = cover.getId() == R.id.cover && cover.isShown() && cover.getDrawable() instanceof BitmapDrawable
                    ? ((BitmapDrawable) cover.getDrawable()).getBitmap() : null;
            while (image != null && shadowOf(image).getCreatedFromBitmap() != null) image = shadowOf(image).getCreatedFromBitmap();
            if (image != null && !(shadowOf(image).getCreatedFromStream() instanceof FileInputStream)) return false;
            if (image != null) drawn++;
        }
        return drawn > 0;
    }
}
