package com.talbeza.android.sh_naruto.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_naruto.preference.ScreenTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

/**
 * Buying and downloading: a volume bought with coins (confirm dialog, coin checkout) gets
 * its licence and its files through MGDownloadService into the chosen storage, with progress; a
 * download that fails reports its error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class CoinDownloadJobTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
    }

    private static Dialog shown(int viewId) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(viewId) != null ? d : null;
    }

    /** The purchase as the store's buy button makes it: confirm with coins, then OK. */
    public static void buyWithCoins(PBApplication app, Activity activity, MGOnlineContentsListItem item) {
        app.getContentsManager().purchaseContent(activity, item, null, false, false, false, null, MGPurchaseContentsManager.PurchaseProcess.NORMAL);
        JobTestSupport.await(() -> shown(R.id.dialog_positive_button) != null
                && shown(R.id.dialog_positive_button).findViewById(R.id.dialog_positive_button).isEnabled());
        shown(R.id.dialog_positive_button).findViewById(R.id.dialog_positive_button).performClick();
        JobTestSupport.await(() -> shown(android.R.id.message) instanceof AlertDialog);
        ((AlertDialog) shown(android.R.id.message)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Signs in, buys the title with coins from a screen in front and waits for its download; returns that screen. */
    public static Activity buyAndDownload(PBApplication app, String contentId) {
        JobTestSupport.signInWithDownloads(app);
        Activity store = Robolectric.buildActivity(Activity.class).setup().get();
        ActivitySettingUtils.addActivity(store);
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
        buyWithCoins(app, store, item);
        JobTestSupport.await(item::isPurchasedAndDownloaded, 30000);
        return store;
    }

    @Test
    public void volumeBoughtWithCoinsIsDownloaded() {
        PBApplication app = JobTestSupport.app();
        final MGPurchaseContentsManager manager = app.getContentsManager();
        JobTestSupport.signInWithDownloads(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivitySettingUtils.addActivity(activity);
        final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
        app.getDownloadManager().downloadServiceManager.addObserver((o, data) -> {
            ObserverNotificationInfo info = (ObserverNotificationInfo) data;
            if (info.observerType == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER
                    && info.downloadingInfo.notifyType == ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADING) {
                progress.add(info.downloadingInfo.pageIndex);
            }
        });
        server.requests.clear();

        final MGOnlineContentsListItem item = MGContentsManager.getOnlineItem("HL-V0000001");
        buyWithCoins(app, activity, item);

        JobTestSupport.await(item::isPurchasedAndDownloaded, 30000);
        assertTrue(JobTestSupport.asked(server, "/api4app/v2/coin_checkouts"));
        assertTrue(JobTestSupport.asked(server, "/user_contents/check"));
        assertTrue(JobTestSupport.asked(server, "/books/"));
        assertTrue(progress.toString(), progress.contains(100));
        // The archive is unpacked in the download target, where the viewer looks the pages up.
        File dir = new File(MGFileManager.getFilePathWithLookup("HL-V0000001", false));
        assertTrue(dir.getAbsolutePath(), dir.getAbsolutePath().startsWith(StorageManager.getDefaultPath()));
        assertTrue(new File(dir, "p_001_large.png").isFile());
        assertEquals(250, server.user(app.getDeviceId_2()).coins);
    }

    /** The download that the viewer starters request for a title the user has not bought. */
    @Test
    public void downloadOfATitleNotBoughtReportsTheError() {
        PBApplication app = JobTestSupport.app();
        final MGPurchaseContentsManager manager = app.getContentsManager();
        ScreenTestSupport.signInAsOnStart();
        JobTestSupport.await(manager::isContentsListReceived, 30000);
        server.requests.clear();
        final List<Integer> results = Collections.synchronizedList(new ArrayList<Integer>());

        app.getDownloadManager().requestDownload("QG-V0000001", false, (state, code, cid, item, subContents) -> {
            results.add(code);
            return false;
        }, new DownloadPlan(false, false, false, false), false);
        JobTestSupport.await(() -> !results.isEmpty());
        // The server refuses the licence of a title the user does not own (result code "403").
        assertEquals(Integer.valueOf(MGConnectionManager.mapErrorStringToCode("403")), results.get(0));
        assertTrue(JobTestSupport.asked(server, "/user_contents/check"));
        assertTrue(!JobTestSupport.asked(server, "/books/"));
        assertTrue(!MGContentsManager.getOnlineItem("QG-V0000001").isPurchasedAndDownloaded());
    }
}
