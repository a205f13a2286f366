package com.talbeza.android.sh_naruto.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.CoinDownloadJobTest;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.util.ContentsFileDeleteAllIntentService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The settings menu, built from res/xml/preference.xml: its download-target item opens the storage screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class SettingActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.shared();
    }

    /** Taps the settings item with this title and returns the screen it starts. */
    public static Intent tapItem(SettingActivity activity, int titleRes) {
        ListView list = JobTestSupport.findAll(activity.getWindow().getDecorView(), ListView.class).get(0);
        String wanted = activity.getString(titleRes);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A row holds only its title and widget, nothing focusable: a tap on a phone selects it.
            assertFalse(row.hasExplicitFocusable());
            TextView title = row.findViewById(R.id.pref_title);
            if (title != null && wanted.contentEquals(title.getText())) {
                list.performItemClick(row, i, i);
                ShadowLooper.idleMainLooper();
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        throw new AssertionError(wanted + " is not listed");
    }

    /** Opens the download storage screen from the settings, waits for its list of storages and picks the labelled one. */
    private static void pickStorage(SettingActivity settings, String label) {
        Intent intent = tapItem(settings, R.string.setting_item_download_target);
        assertEquals(SettingDownloadTargetActivity.class.getName(), intent.getComponent().getClassName());
        SettingDownloadTargetActivity screen = Robolectric.buildActivity(SettingDownloadTargetActivity.class, intent).setup().get();
        JobTestSupport.await(() -> screen.adapter.getCount() > 0);
        for (int i = 0; i < screen.adapter.getCount(); i++) {
            assertFalse(screen.adapter.getView(i, null, screen.listView).hasExplicitFocusable());
            if (label.equals(((SettingDownloadTargetActivity.DownloadTargetItem) screen.adapter.getItem(i)).label)) {
                screen.listView.performItemClick(screen.adapter.getView(i, null, screen.listView), i, i);
            }
        }
        assertTrue(screen.isFinishing());
    }

    /**
     * From the settings menu, the purchase history shows the coin history from the server, "delete all
     * contents" runs its service and closes when it reports back, the help page loads in the web view, the
     * internal storage picked as download storage (after the SD card target went) is where later downloads go,
     * "reset settings" resets them, and the debug screen opens.
     */
    @Test
    public void theSettingsItemsOpenTheirScreens() throws Exception {
        StubServer server = StubServer.shared();
        PBApplication app = JobTestSupport.app();
        ScreenTestSupport.signInAsOnStart();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        server.requests.clear();

        Intent history = tapItem(settings, R.string.setting_item_purchase_history);
        PurchaseHistoryActivity historyScreen = Robolectric.buildActivity(PurchaseHistoryActivity.class, history).setup().get();
        // The coin tab is shown first; its list asks the server for the coin history.
        JobTestSupport.await(() -> JobTestSupport.asked(server, "/api4app/v2/coin_histories?"));
        historyScreen.finish();

        String file = MGFileManager.getFilePathWithLookup("HL-V0000001/license", false);
        MGFileManager.ensureParentDirectory(file);
        MGFileManager.writeBytesToFile("x".getBytes("UTF-8"), file);
        Intent deleteAll = tapItem(settings, R.string.setting_item_delete_all);
        ContentsFileDeleteAllActivity deleting = Robolectric.buildActivity(ContentsFileDeleteAllActivity.class, deleteAll).setup().get();
        Intent service = shadowOf(app).getNextStartedService();
        while (!ContentsFileDeleteAllIntentService.class.getName().equals(service.getComponent() == null ? null : service.getComponent().getClassName())) {
            service = shadowOf(app).getNextStartedService();
        }
        // The platform runs the started service.
        Robolectric.buildIntentService(ContentsFileDeleteAllIntentService.class, service).create().startCommand(0, 1);
        JobTestSupport.await(deleting::isFinishing);
        assertFalse(new java.io.File(file).exists());

        Intent help = tapItem(settings, R.string.setting_item_help);
        SettingWebViewActivity page = Robolectric.buildActivity(SettingWebViewActivity.class, help).setup().get();
        android.webkit.WebView web = page.findViewById(R.id.settingwebview).findViewById(R.id.webview_with_footer_webview);
        assertEquals(page.getString(R.string.setting_url_help), shadowOf(web).getLastLoadedUrl());
        assertEquals(page.getString(R.string.setting_item_help), ((TextView) page.findViewById(android.R.id.title)).getText().toString());

        // The SD card that was the download target is gone: the storage check asks for a new target, and the
        // internal storage picked on the storage screen is where downloads go from then on.
        String internal = MGFileManager.getInternalStoragePath();
        PublisPreferenceManager.getInstance().setValue(R.string.setting_key_download_target, "/storage/sdcard1/Android/data/com.talbeza.android.sh_naruto");
        assertEquals(MGFileManager.StorageUpdateResult.SETTING_REQUEST, app.getFileManager().updateStorage(false));
        pickStorage(settings, settings.getString(R.string.setting_download_target_prefix_default));
        assertEquals(internal, MGFileManager.getExternalStoragePath());
        assertEquals(MGFileManager.StorageUpdateResult.OK, app.getFileManager().updateStorage(false));
        assertTrue(MGFileManager.getFilePathWithLookup("HL-V0000009", false).startsWith(internal));

        // "Reset settings", confirmed: a changed setting is back at its first value, and the user is told.
        PublisPreferenceManager.getInstance().setValue(R.string.setting_key_binding, 1);
        tapItem(settings, R.string.setting_item_initialize);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, PublisPreferenceManager.getInstance().getValue(R.string.setting_key_binding));
        assertEquals(settings.getString(R.string.setting_initsetting_completed), ShadowToast.getTextOfLatestToast());

        Intent debug = tapItem(settings, R.string.setting_item_debug);
        DebugActivity debugScreen = Robolectric.buildActivity(DebugActivity.class, debug).setup().get();
        assertFalse(debugScreen.isFinishing());
        assertNotNull(debugScreen.findViewById(R.id.cb_debug));
    }

    /** The title of the settings screen on top. */
    private static String shownTitle(SettingActivity settings) {
        return ((TextView) settings.findViewById(android.R.id.title)).getText().toString();
    }

    /** A screen's back button, and the purchase history's in the settings, go back one screen, not out of the settings. */
    @Test
    public void theBackButtonsGoBackOneScreen() {
        JobTestSupport.app();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        tapItem(settings, R.string.setting_item_purchase_history_here);
        tapItem(settings, R.string.setting_item_purchase_history);
        settings.findViewById(R.id.purchase_history_back_button).performClick();
        assertFalse(settings.isFinishing());
        assertEquals(settings.getString(R.string.setting_item_purchase_history_here), shownTitle(settings));
        settings.findViewById(R.id.setting_preference_screen_back_button).performClick();
        assertFalse(settings.isFinishing());
        assertEquals(settings.getString(R.string.setting_title), shownTitle(settings));
    }

    /** The row of the purchase history's list that shows this title. */
    private static View row(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.purchase_history_item_title)).getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(title + " is not listed");
    }

    private static TextView button(ListView list, String title) {
        return row(list, title).findViewById(R.id.purchase_history_item_btn_download);
    }

    /**
     * The purchase history's books tab lists the titles bought with coins; in its edit mode one is deleted from
     * the device, and its row's "Download" fetches it again, the row kept.
     */
    @Test
    public void boughtBooksAreListedAndDownloadedAgain() {
        PBApplication app = JobTestSupport.app();
        JobTestSupport.signInWithDownloads(app);
        // The list update of a sign-in, as on a later start: each item is replaced by a new one.
        app.getContentsManager().onAccountSignedIn();
        JobTestSupport.await(() -> !app.getContentsManager().isUpdatingContents(), 30000);
        CoinDownloadJobTest.buyAndDownload(app, "QG-V0000001");
        CoinDownloadJobTest.buyAndDownload(app, "HL-V0000001");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        PurchaseHistoryActivity screen = Robolectric.buildActivity(PurchaseHistoryActivity.class,
                tapItem(settings, R.string.setting_item_purchase_history)).setup().get();
        screen.findViewById(R.id.purchase_history_tab).performClick();
        ListView list = screen.findViewById(R.id.purchase_history_list);
        JobTestSupport.await(() -> list.getChildCount() == 2);
        assertNotNull(row(list, "Harbor Lights 1"));

        screen.findViewById(R.id.purchase_history_top_btn_edit).performClick();
        ShadowLooper.idleMainLooper();
        row(list, "The Quiet Garden").findViewById(R.id.purchase_history_item_check_icon).performClick();
        screen.findViewById(R.id.purchase_history_top_btn_delete).performClick();
        assertEquals(screen.getString(R.string.purchase_history_msg_delete_alert), ScreenTestSupport.waitForAlert());
        ScreenTestSupport.press(DialogInterface.BUTTON_POSITIVE);
        String download = screen.getString(R.string.purchase_history_item_btn_download);
        JobTestSupport.await(() -> download.contentEquals(button(list, "The Quiet Garden").getText()));
        button(list, "The Quiet Garden").performClick();
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem("QG-V0000001");
        JobTestSupport.await(item::isPurchasedAndDownloaded, 30000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(screen.getString(R.string.purchase_history_item_btn_complete_download), button(list, "The Quiet Garden").getText().toString());
        assertEquals(2, list.getAdapter().getCount());
    }
}
