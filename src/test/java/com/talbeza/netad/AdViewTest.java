package com.talbeza.netad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

    /**
     * Runs the main looper until the container shows an ad of another kind than the given one (a new request first
     * shows the cached ad again).
     */
    private static View nextAd(AdView adView, View shown) throws InterruptedException {
        for (int i = 0; i < 200 && (adView.container.currentChild == null
                || shown != null && adView.container.currentChild.getClass() == shown.getClass()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return adView.container.currentChild;
    }

    @Test
    public void requestsOnceVisibleShowsTheServersAdsFlipsAndATapOpensItsUrl() throws Exception {
        StubServer server = StubServer.shared();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdView adView = new AdView(activity, null);
        LinearLayout screen = new LinearLayout(activity);
        screen.addView(adView, new LinearLayout.LayoutParams(480, 48));
        activity.setContentView(screen);
        shadowOf(Looper.getMainLooper()).idle();

        // the server takes turns between a standard (icon and two lines) and a banner ad
        View first = nextAd(adView, null);
        assertTrue(first instanceof NetAdStandardAdView || first instanceof NetAdBannerAdView);
        assertTrue(server.requests.toString(), server.requests.toString().contains("/netad/ad.json"));

        // after the refresh interval the next ad flips in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        View second = nextAd(adView, first);
        assertTrue(second instanceof NetAdStandardAdView || second instanceof NetAdBannerAdView);
        assertNotEquals(first.getClass(), second.getClass());
        assertEquals(1, adView.container.getChildCount());

        second.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, 10, 10, 0));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getDataString(), open.getDataString().startsWith(server.base() + "/api4app/v2/works/"));
    }
}
