package com.talbeza.android.sh_naruto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Job 7: the web pages open what they are given: DefaultWebActivity the URL of its data, and
 * EnqueteActivity (started with an enquete id and no data) the enquete page of the store host.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @Before
    public void storageIsCheckedAsAtTheStart() {
        // MainActivity checks the storage before any web page is opened.
        // A device has its shared storage mounted (Robolectric starts with it removed), and the
        // app is told so.
        java.io.File root = Environment.getExternalStorageDirectory();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(root)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((PBApplication) RuntimeEnvironment.getApplication()).getFileManager().updateStorage(false);
    }

    private static String loadedUrl(DefaultWebActivity activity) {
        WebView webView = activity.findViewById(R.id.webview_with_footer_webview);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void defaultWebActivityLoadsItsData() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DefaultWebActivity.class);
        intent.setData(Uri.parse("https://store.bookshop.example/help/index.html"));
        DefaultWebActivity activity = Robolectric.buildActivity(DefaultWebActivity.class, intent).setup().get();
        assertEquals("https://store.bookshop.example/help/index.html", loadedUrl(activity));
    }

    @Test
    public void enqueteOpensTheEnquetePageOfItsId() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnqueteActivity.class);
        intent.putExtra("isDelayLoadUri", true);
        intent.putExtra("enqueteId", "E7");
        EnqueteActivity activity = Robolectric.buildActivity(EnqueteActivity.class, intent).setup().get();
        String url = loadedUrl(activity);
        assertTrue(url, url.contains("/api4app/v2/enquetes/E7.html?aid=SHXM04A&did="));
    }
}
