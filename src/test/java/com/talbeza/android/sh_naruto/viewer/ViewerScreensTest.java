/*
 * Runs two viewer paths end to end against the shared stub server. Content items are fetched from
 * the server the way the store fetches them; a free wallpaper set is then downloaded and opened
 * through ViewerStarter, and a web item is opened through MGWebViewer.start. The public static
 * helpers build what other tests need: fetch returns a server item, encrypt gives the stored form
 * of keyed content, and write puts bytes at a path resolved by MGFileManager. Background work is
 * waited on with JobTestSupport.await polling rather than with fixed sleeps.
 */
package com.talbeza.android.sh_naruto.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.DownloadPlan;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.viewer.magazine.MGWebViewer;
import com.talbeza.android.sh_naruto.viewer.wallpaper.WallpaperViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stubserver.StubServer;

/**
 * A free wallpaper set, downloaded from the server, opens in the wallpaper viewer through
 * ViewerStarter and shows a chosen wallpaper; a web content item opens in the web viewer at its link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class ViewerScreensTest {

    /** The item of a content id as the store fetches it from the server. */
    public static MGOnlineContentsListItem fetch(final MGPurchaseContentsManager manager, final String cid) {
        // The one-element array lets the lambda on the other thread hand back its result, since a
        // lambda can only capture effectively final locals.
        final MGOnlineContentsListItem[] item = new MGOnlineContentsListItem[1];
        // The fetch runs on its own thread while the test thread polls until that thread ends.
        final Thread thread = new Thread(() -> item[0] = manager.getOnlineItemFromServer(cid));
        thread.start();
        // Seeing the thread no longer alive also makes its write to item[0] visible here, because
        // a thread's termination happens-before another thread detecting it through isAlive. If
        // the fetch returned null, null is returned.
        JobTestSupport.await(() -> !thread.isAlive());
        return item[0];
    }

    /** Keyed content as downloads store it: RC4(SHA-1(licence || device id), "MGV1" || data). */
    public static byte[] encrypt(byte[] licence, String deviceId, byte[] data) throws Exception {
        // The key is the 20-byte SHA-1 digest of the licence bytes followed by the UTF-8 device
        // id; swapping the two updates gives a different key.
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(licence);
        sha1.update(deviceId.getBytes(StandardCharsets.UTF_8));
        // ARCFOUR is the JCE name for the RC4 stream cipher, so the output is exactly as long as
        // its input.
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sha1.digest(), "ARCFOUR"));
        // The buffer is four bytes longer than the data: the ASCII marker fills bytes 0 to 3 and
        // the data starts at 4. For example, 10 bytes of data give a 14-byte plaintext and a
        // 14-byte result.
        byte[] marked = new byte[data.length + 4];
        System.arraycopy("MGV1".getBytes(StandardCharsets.US_ASCII), 0, marked, 0, 4);
        System.arraycopy(data, 0, marked, 4, data.length);
        return rc4.doFinal(marked);
    }

    public static void write(String path, byte[] data) throws Exception {
        // The path is resolved to a full file path first and its parent directory is created, so a
        // write into a folder that does not exist yet can succeed.
        String full = MGFileManager.getFilePathWithLookup(path, false);
        MGFileManager.ensureParentDirectory(full);
        MGFileManager.writeBytesToFile(data, full);
    }

    @Test
    public void wallpaperSetOpensInTheWallpaperViewer() throws Exception {
        // Called only to make the shared stub server available; its return value is not needed in
        // this test.
        StubServer.shared();
        PBApplication app = JobTestSupport.app();
        JobTestSupport.signInWithDownloads(app);
        MGOnlineContentsListItem item = fetch(app.getContentsManager(), "SW-V0000001");
        // The free set is downloaded as the app takes it: its licence, then its archive of encrypted wallpapers.
        app.getDownloadManager().requestDownload("SW-V0000001", false, null, new DownloadPlan(false, false, false, false), true);
        // The download finishes in the background, so the test polls the item until it reports
        // itself purchased and downloaded, for at most 30 seconds.
        JobTestSupport.await(item::isPurchasedAndDownloaded, 30000);

        // Any Activity can launch the viewer; the intent it starts is read from its shadow instead
        // of being run.
        Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
        ViewerStarter.start(shelf, item, app.getDatabaseManager(), app.getContentsManager(), null);
        Intent started = shadowOf(shelf).getNextStartedActivity();
        assertEquals(WallpaperViewerActivity.class.getName(), started.getComponent().getClassName());

        WallpaperViewerActivity viewer = Robolectric.buildActivity(WallpaperViewerActivity.class, started).setup().get();
        GridView grid = (GridView) viewer.findViewById(R.id.wallpaper_view_list);
        // The set holds two wallpapers, so the grid has two cells; clicking position 1 picks the
        // second one, after which the viewer must show a drawable.
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);
        ImageView shown = (ImageView) viewer.findViewById(R.id.wallpaper_view_wallpaper_view_image);
        assertNotNull(shown.getDrawable());
    }

    @Test
    public void webContentOpensAtItsLink() throws Exception {
        StubServer server = StubServer.shared();
        PBApplication app = JobTestSupport.app();
        MGOnlineContentsListItem item = fetch(app.getContentsManager(), "HL-E0000001");
        Activity store = Robolectric.buildActivity(Activity.class).setup().get();
        // The link points at the stub server, so the viewer's load can be checked against an exact
        // URL.
        String url = server.base() + "/articles/feed.rss";

        MGWebViewer.start(store, item, app.getDatabaseManager(), url);
        Intent started = shadowOf(store).getNextStartedActivity();
        MGWebViewer viewer = Robolectric.buildActivity(MGWebViewer.class, started).setup().get();
        // Robolectric's WebView shadow records the last URL loaded; the first WebView found under
        // the decor view is the one checked.
        assertEquals(url, shadowOf(JobTestSupport.findAll(viewer.getWindow().getDecorView(), WebView.class).get(0)).getLastLoadedUrl());
        // Opening the item also records it as read in the database, exactly once.
        assertEquals(1, app.getDatabaseManager().queryAlreadyReadContentIds("HL-E0000001").size());
    }
}
