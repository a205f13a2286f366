/*
 * Drives a complete free-episode download through the application's download manager against the
 * shared StubServer, then checks the server's recorded requests for the endpoints that were used.
 * The test signs in with downloads, registers a live activity and clears the request log before it
 * asks for the download. It then waits up to 30 seconds for the item to report itself purchased
 * and downloaded.
 */
package com.talbeza.android.sh_naruto.common.connect;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.common.DownloadPlan;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.util.ActivitySettingUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * Free-download licences: a free episode is downloaded as the viewer requests it; its licence
 * comes from the free-download API (the CDN one for a free bundled episode), is parsed and opens the
 * episode's files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class FreeDownloadJobTest {
    /**
     * Set once, before any test in the class runs, and read by every test.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
    }

    @Test
    public void freeEpisodeLicenceIsFetchedAndItsFilesDownloaded() {
        PBApplication app = JobTestSupport.app();
        MGPurchaseContentsManager manager = app.getContentsManager();
        JobTestSupport.signInWithDownloads(app);
        ActivitySettingUtils.addActivity(Robolectric.buildActivity(Activity.class).setup().get());
        // Clearing after sign-in drops the sign-in's own requests, so the assertions below only
        // match requests made by the download.
        server.requests.clear();

        // The next line asserts that this ID is a free bundled episode, and the download plan
        // below relies on that.
        final MGOnlineContentsListItem item = MGContentsManager.getOnlineItem("HL-E0000001");
        assertTrue(item.isFreeBundled());
        // The plan's second argument is the item's free-bundled flag, true here, so the CDN
        // licence endpoint is the one expected below.
        app.getDownloadManager().requestDownload(item.contentId, false, null,
                new DownloadPlan(false, item.isFreeBundled(), false, false), true);
        JobTestSupport.await(item::isPurchasedAndDownloaded, 30000);
        // Passing the request log as the message prints every recorded request if the assertion
        // fails.
        assertTrue(server.requests.toString(), JobTestSupport.asked(server, "/api4app/v1/license_infos/free_download_for_cdn?AID="));
        assertTrue(server.requests.toString(), JobTestSupport.asked(server, "/books/"));
    }
}
