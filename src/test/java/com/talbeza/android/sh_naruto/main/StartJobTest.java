package com.talbeza.android.sh_naruto.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.StartAppTest;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.talbeza.android.sh_naruto.firebase.PublusFirebaseMessagingService;
import com.talbeza.android.sh_naruto.mypage.MyPageActivity;
import com.talbeza.android.sh_naruto.store.screen.StoreTopView;
import com.talbeza.android.sh_naruto.util.StringUtils;
import com.talbeza.android.sh_naruto.wallpaper.WallpaperActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The start: the launcher hands over to MainActivity, which passes its splash, signs the
 * device in with the stand-in server and shows the pager on the store tab with the server's
 * titles and the user's coins; the start-up dialogs then come and go in turn, and a link that came
 * with the launch (kept by PBApplication across the start) opens its screen last.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    /** The server runs before PBApplication starts its start-up syncs. */
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.shared();
    }

    @Test
    public void launcherOpensTheStoreTabSignedIn() throws Exception {
        PBApplication app = (PBApplication) RuntimeEnvironment.getApplication();
        // A new process starts with the dialog queue waiting; earlier tests of this JVM leave it elsewhere.
        MainDialogManager.resetDialogStatuses();
        StartAppTest.mountSharedStorage();

        // FCM dropped messages before this start: the app fetches its token again, to register it on the start.
        Robolectric.setupService(PublusFirebaseMessagingService.class).onDeletedMessages();

        Intent launch = ExtensionSchemeUtils.createMainIntent(app, "com-access-wallpapers://list");
        Robolectric.buildActivity(ToMainActivityAndOtherTranslatorActivity.class, launch).setup();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                started.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        // Memory is reclaimed while the splash shows, as on a device: what waits for the EULA must stay.
        System.gc();
        // A first start: the EULA, then the tutorial; agreeing to both leads on to the store tab.
        JobTestSupport.passEulaAndTutorial();

        StubServer server = StubServer.shared();
        String did = app.getDeviceId_2();
        // The splash, the sign-in (a user on the server) and the coin balance shown take a few seconds on background threads.
        JobTestSupport.await(() -> server.user(did) != null && main.findViewById(R.id.coin_balance_value) != null
                && String.valueOf(server.user(did).coins).equals(((TextView) main.findViewById(R.id.coin_balance_value)).getText().toString()), 30000);
        StubServer.User user = server.user(did);

        View page = main.findViewById(R.id.main_pager).findViewById(R.id.pager_view_id);
        assertTrue(page instanceof StoreTopView);
        assertTrue(page.isShown());
        TextView title = (TextView) page.findViewById(R.id.top_title);
        assertTrue(title.getText().length() > 0);

        // The start-up dialogs come one after another, each closed by the user, the last-book
        // prompt giving way to the link.
        List<String> opened = new ArrayList<>();
        int closed = 0;
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && (!opened.contains(WallpaperActivity.class.getName())
                || MainDialogConfig.findDialogItem(MainDialogConfig.MainDialogType.FCM_TOKEN).status
                        != MainDialogManager.DialogStatus.DONE_REQUEST)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                opened.add(next.getComponent() != null ? next.getComponent().getClassName() : next.toString());
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                Button ok = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE) : null;
                if (ok != null) {
                    ok.performClick();
                } else {
                    dialog.dismiss();
                }
                closed++;
            }
        }
        assertTrue("the server's coin bonus news comes up", closed > 0);
        for (MainDialogManager.DialogItem item : MainDialogConfig.getDialogItems()) {
            assertEquals(item.type.name(), MainDialogManager.DialogStatus.DONE_REQUEST, item.status);
        }
        assertEquals("[" + WallpaperActivity.class.getName() + "]", opened.toString());
        assertNull(app.getRequestUriToMainAndClear());
        // The start registered the push token with the server.
        JobTestSupport.await(() -> "stand-in-fcm-token".equals(server.user(did).pushToken));

        // My page from the header's coins, twice: each time it shows the server's balance, though one is cached.
        for (int balance : new int[] {user.coins, user.coins + 5}) {
            user.coins = balance;
            main.findViewById(R.id.top_page_coin_balance).performClick();
            MyPageActivity myPage = Robolectric.buildActivity(MyPageActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            TextView total = myPage.findViewById(R.id.mypage_total_coin_value);
            JobTestSupport.await(() -> StringUtils.formatInteger(balance).equals(total.getText().toString()));
        }
        // Once more with the server in maintenance: no balance comes, and the loading spinner goes all the same.
        server.maintenanceMessage = "Back at 10:00";
        try {
            main.findViewById(R.id.top_page_coin_balance).performClick();
            MyPageActivity myPage = Robolectric.buildActivity(MyPageActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            JobTestSupport.await(() -> !myPage.findViewById(R.id.coin_info_loading_progress).isShown());
        } finally {
            server.maintenanceMessage = null;
        }
    }

    /** A first start with the phone turned during the splash: agreeing on the new screen leads to the store tab and its news. */
    @Test
    public void phoneTurnedDuringTheSplashStillOpensTheStoreTab() {
        PBApplication app = JobTestSupport.app();
        MainDialogManager.resetDialogStatuses();
        Robolectric.buildActivity(ToMainActivityAndOtherTranslatorActivity.class, ExtensionSchemeUtils.createMainIntent(app, null)).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().recreate().get();
        JobTestSupport.passEulaAndTutorial();
        // The news fetched after the agreement: the header's badge counts the unread articles.
        JobTestSupport.await(() -> main.findViewById(R.id.main_news_box_badge_view) != null && main.findViewById(R.id.main_news_box_badge_view).isShown(), 30000);
        assertTrue(main.findViewById(R.id.main_pager).findViewById(R.id.pager_view_id) instanceof StoreTopView);
    }
}
