package com.talbeza.android.sh_naruto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.talbeza.android.sh_naruto.common.JobTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * The web pages: DefaultWebActivity opens the URL of its data, and a link off the domains it is kept
 * to in the browser; EnqueteActivity (started as the enquete link starts it: an id, no data) opens
 * the enquete page of the store host and can be left; CaRewardActivity warns before the reward
 * wall until the user ticks "don't show again".
 * One test: the app's start-up syncs of one test would run on into the next one's application.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    private static String loadedUrl(DefaultWebActivity activity) {
        WebView webView = activity.findViewById(R.id.webview_with_footer_webview);
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static ActivityController<? extends DefaultWebActivity> open(Class<? extends DefaultWebActivity> type, Intent intent) {
        ShadowDialog.reset();
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup();
    }

    @Test
    public void webPagesOpenWhatTheyAreGiven() throws Exception {
        StubServer.shared();
        PBApplication app = JobTestSupport.app();

        String help = "https://store.bookshop.example/help/index.html";
        DefaultWebActivity web = open(DefaultWebActivity.class, new Intent(null, Uri.parse(help))).get();
        assertEquals(help, loadedUrl(web));

        // A page kept to its domains: a link to another domain opens in the browser and not in the page too.
        Bundle domains = new Bundle();
        domains.putStringArray("invalidLaunchBrowserDomains", new String[] {"store.bookshop.example"});
        DefaultWebActivity kept = open(DefaultWebActivity.class, new Intent(null, Uri.parse(help)).putExtra("extra", domains)).get();
        WebView page = kept.findViewById(R.id.webview_with_footer_webview);
        String outside = "https://elsewhere.example/news.html";
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, outside));
        Intent browser = shadowOf(kept).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(outside, browser.getDataString());
        // A link without a host, such as a phone number, is not on the kept domains either.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:0312345678"));
        assertEquals("tel:0312345678", shadowOf(kept).getNextStartedActivity().getDataString());

        ActivityController<? extends DefaultWebActivity> enquete = open(EnqueteActivity.class,
                new Intent().putExtra("isDelayLoadUri", true).putExtra("enqueteId", "E7"));
        String url = loadedUrl(enquete.get());
        assertTrue(url, url.endsWith("/api4app/v2/enquetes/E7.html?aid=SHXM04A&did=" + app.getDeviceId_2()));
        // Leaving the enquete (no data) refreshes the coins.
        enquete.get().finish();
        enquete.pause().stop().destroy();

        Intent wall = new Intent(null, Uri.parse("https://store.bookshop.example/reward/wall"));
        open(CaRewardActivity.class, wall);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        ((CheckBox) warning.findViewById(R.id.cb_show_dialog_mode)).setChecked(true);
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        open(CaRewardActivity.class, wall);
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }
}
