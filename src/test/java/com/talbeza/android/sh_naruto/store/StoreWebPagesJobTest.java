package com.talbeza.android.sh_naruto.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.JobTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * Web store pages: a store web page made of a ZIP of HTML is fetched, unpacked and shown from its cache; a
 * second page of the same ZIP asks again with the Last-Modified it kept and gets no new download. A
 * com-access-webview link inside a page loads the URL it carries.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class StoreWebPagesJobTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
    }

    private static StoreWebView open(Activity activity, StoreConfig.StoreScreenType type, String url) {
        PBApplication app = (PBApplication) activity.getApplication();
        StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(activity, app.getDownloadManager(),
                app.getFileManager(), app.getDatabaseManager(), app.getContentsManager(), app.getDownloadServiceManager(),
                app.getTaskManager(), app.getNetworkConnection(), app.getAccountManager(), app.getSyncManager(),
                app.getCoinManager());
        info.url = url;
        StoreWebView view = (StoreWebView) StoreViewBuilder.getInstance().createView(type, info);
        activity.setContentView(view);
        return view;
    }

    private static String shown(StoreWebView view) {
        return shadowOf((WebView) view.findViewById(R.id.webview_with_footer_webview)).getLastLoadedUrl();
    }

    private static void deleteTree(java.io.File file) {
        java.io.File[] children = file.listFiles();
        if (children != null) {
            for (java.io.File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    @Test
    public void zippedPagesAreCachedByLastModifiedAndWebviewLinksLoad() {
        JobTestSupport.app();
        // StoreWebView caches under the device's fixed data path, which on the host outlives a run: start empty.
        for (String dir : new String[] {"cached_contents", "cached_contents_tmp"}) {
            deleteTree(new java.io.File("/data/data/com.talbeza.android.sh_naruto", dir));
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String zip = server.base() + "/webstore/store.zip";
        final int downloads = server.webStoreDownloads.get();

        final StoreWebView first = open(activity, StoreConfig.StoreScreenType.STORE_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS, zip);
        JobTestSupport.await(() -> String.valueOf(shown(first)).matches("file://.*/index\\.html"));
        assertEquals(downloads + 1, server.webStoreDownloads.get());
        assertEquals("Tue, 15 Dec 2026 00:00:00 GMT", first.lastModified);

        // The same pages again: the cache shows first; when it has loaded (the engine's callback) the ZIP is asked
        // for with If-Modified-Since, answered 304, and the cache stays.
        server.requests.clear();
        final StoreWebView second = open(activity, StoreConfig.StoreScreenType.STORE_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS, zip);
        WebView secondWebView = (WebView) second.findViewById(R.id.webview_with_footer_webview);
        assertTrue(String.valueOf(shown(second)).matches("file://.*/index\\.html"));
        shadowOf(secondWebView).getWebViewClient().onPageFinished(secondWebView, shown(second));
        JobTestSupport.await(() -> JobTestSupport.asked(server, "/webstore/store.zip") && second.zipTask == null);
        assertEquals(downloads + 1, server.webStoreDownloads.get());
        assertTrue(String.valueOf(shown(second)).matches("file://.*/index\\.html"));

        // A com-access-webview link in a page opens its url in the page.
        final StoreWebView page = open(activity, StoreConfig.StoreScreenType.STORE_WEBVIEW, server.base() + "/articles/1.html");
        WebView webView = (WebView) page.findViewById(R.id.webview_with_footer_webview);
        String link = "com-access-webview://?url=" + server.base() + "/articles/2.html";
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        assertEquals(server.base() + "/articles/2.html", shown(page));
    }
}
