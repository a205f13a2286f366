/*
 * Exercises AdView against the shared StubServer. In the first test the view fetches ads once laid
 * out on screen, flips to an ad of the other kind after the refresh interval, and opens the ad's
 * works URL on a tap. In the second, a standard ad built by the promotion parser still gets its
 * standard view. In the third, when a banner's image download fails, a new ad request follows
 * after the interval. The network work runs off the main thread, so the tests alternate real
 * sleeps, which let it finish, with idling the main looper, which delivers what it posted.
 */
package com.talbeza.netad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.talbeza.android.sh_naruto.promotion.PublisEnhancedCreateJsonAd;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

    /**
     * Runs the main looper until the container shows an ad of another kind than the given one (a new request first
     * shows the cached ad again).
     */
    private static View nextAd(AdView adView, View shown) throws InterruptedException {
        // Polls at most 200 times with 50 ms sleeps, about 10 s, while the container has no child
        // or its child has the same class as the ad passed in. On timeout it returns whatever is
        // shown, and the caller's assertions catch it.
        for (int i = 0; i < 200 && (adView.container.currentChild == null
                || shown != null && adView.container.currentChild.getClass() == shown.getClass()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return adView.container.currentChild;
    }

    @Test
    public void requestsOnceVisibleShowsTheServersAdsFlipsAndATapOpensItsUrl() throws Exception {
        // The server is shared, so its request log can hold entries from other tests; the checks
        // look for a path or compare counts, not totals.
        StubServer server = StubServer.shared();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdView adView = new AdView(activity, null);
        LinearLayout screen = new LinearLayout(activity);
        // A 480 by 48 slot gives the ad view a size on screen, which is when it starts requesting.
        screen.addView(adView, new LinearLayout.LayoutParams(480, 48));
        activity.setContentView(screen);
        shadowOf(Looper.getMainLooper()).idle();

        // the server takes turns between a standard (icon and two lines) and a banner ad
        View first = nextAd(adView, null);
        assertTrue(first instanceof NetAdStandardAdView || first instanceof NetAdBannerAdView);
        // The request log is both the failure message and the evidence that the ad endpoint was
        // asked.
        assertTrue(server.requests.toString(), server.requests.toString().contains("/netad/ad.json"));

        // after the refresh interval the next ad flips in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        View second = nextAd(adView, first);
        assertTrue(second instanceof NetAdStandardAdView || second instanceof NetAdBannerAdView);
        assertNotEquals(first.getClass(), second.getClass());
        // After the flip, the container holds only the new ad, not the old one as well.
        assertEquals(1, adView.container.getChildCount());

        // A single ACTION_DOWN at (10, 10) is enough to start the activity for the ad's link.
        second.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 10, 10, 0));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The opened URL must come from the served ad, under the server's base and the works path.
        assertTrue(open.getDataString(), open.getDataString().startsWith(server.base() + "/api4app/v2/works/"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aStandardPromotionAdWithoutTextLinesIsDrawn() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the promotion parser reads no text lines, so its standard ads have neither line
        Ad ad = new PublisEnhancedCreateJsonAd().createAd(activity, "key", "{\"type\":\"standard\","
                + "\"url\":\"http://127.0.0.1/api4app/v2/works/w1\",\"line1\":\"Title\",\"line2\":\"Text\","
                + "\"application\":\"sh_naruto\",\"publisher\":\"stand-in\","
                + "\"action\":[{\"open\":\"content\",\"content_id\":\"c1\"}]}");
        // The type field "standard" gives a STANDARD ad even though the parser drops both text
        // lines.
        assertEquals(Ad.AdType.STANDARD, ad.adType);
        View view = ad.createStandardView(activity, LinearLayout.LayoutParams.MATCH_PARENT, 48, 0xFF000000);
        // Building the view must succeed and give the standard kind, even though the ad has no
        // lines to draw.
        assertTrue(view instanceof NetAdStandardAdView);
    }

    /**
     * Counts logged requests for the ad endpoint, holding the list's lock while iterating because
     * the server may record requests meanwhile.
     */
    private static int adRequests(StubServer server) {
        int n = 0;
        synchronized (server.requests) {
            for (String request : server.requests) {
                n += request.contains("/netad/ad.json") ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void anAdWhoseImageFailsToDownloadIsRequestedAgainAfterTheInterval() throws Exception {
        final StubServer server = StubServer.shared();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdView adView = new AdView(activity, null);
        // a banner whose image is gone from the server
        adView.setEnhancedCreateJsonAd(new Ad.EnhancedCreateJsonAd() {
            public Ad createAd(Context context, String baseUrl, String data) {
                Ad ad = Ad.parseAd(context, baseUrl, data, null);
                ad.adType = Ad.AdType.BANNER;
                ad.imageUrl = server.base() + "/netad/gone.png";
                return ad;
            }
        });
        LinearLayout screen = new LinearLayout(activity);
        screen.addView(adView, new LinearLayout.LayoutParams(480, 48));
        activity.setContentView(screen);
        // Waits up to about 10 s until the server has seen the image request.
        for (int i = 0; i < 200 && !server.requests.toString().contains("/netad/gone.png"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the failure reaches the view, which schedules the next request
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The baseline is taken only after the failure has been handled, so only requests made
        // after the interval count as new.
        int before = adRequests(server);

        // Moving the clock past the interval fires the retry; the loop that follows gives its
        // request up to about 5 s to reach the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        for (int i = 0; i < 100 && adRequests(server) == before; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(adRequests(server) > before);
    }
}
