/*
 * Checks two mediation paths. Adapters that get no ad must report the failure to their own
 * listener types. A signed reward callback made without a network must be written to a queue file,
 * then sent and credited once connectivity is back. The shared StubServer's user record is read
 * before and after, so its coin count shows whether the reward landed.
 */
package com.jalreza.interstitial.mediationadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalreza.common.AdstirErrorCode;
import com.jalreza.interstitial.AdstirInterstitialDistResponse;
import com.jalreza.interstitial.AdstirVideoAds;
import com.jalreza.nativead.mediationadapter.MoPub;
import com.jalreza.videoreward.AdstirVideoRewardResult;
import com.talbeza.android.sh_naruto.common.JobTestSupport;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MediationAdapterTest {

    @Test
    public void adaptersReportTheSdksNoAdToTheirListeners() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A CopyOnWriteArrayList lets listener callbacks add entries from another thread while the
        // test thread reads the list.
        final List<String> calls = new CopyOnWriteArrayList<String>();
        MoPub moPub = new MoPub(Collections.singletonMap("adUnitId", "unit-1"));
        moPub.fetch(activity, new com.jalreza.nativead.mediationadapter.AdapterListener() {
            public void onReceived() { calls.add("received"); }
            public void onFailed() { calls.add("failed"); }
            public void onClicked() { calls.add("clicked"); }
        });
        // Checked right after fetch returns, so this adapter must report its failure
        // synchronously.
        assertEquals(List.of("failed"), calls);

        // The Nend adapter finds the SDK's activities in the manifest and asks the SDK, which has no ad (204).
        calls.clear();
        Nend nend = new Nend();
        // The test goes on only if setType accepts this type string.
        assertTrue(nend.setType("vrm"));
        nend.setParameters(Map.of("apiKey", "key-1", "spotID", "12345"));
        nend.fetch(activity, new AdapterListener() {
            public void onLoad(int spotNo) { calls.add("loaded"); }
            public void onFailed(int spotNo, AdstirErrorCode errorCode) { calls.add(spotNo + " " + errorCode.getMessage()); }
            public void onStart() { }
            public void onStartFailed(int spotNo, AdstirErrorCode errorCode) { }
            public void onFinished(AdstirVideoRewardResult result) { }
            public void onReward() { }
            public void onRewardCanceled() { }
            public void onClicked() { }
            public void onClose() { }
        }, 7);
        JobTestSupport.await(() -> !calls.isEmpty());
        assertEquals(List.of("7 no ads found"), calls);
    }

    @Test
    public void rewardCallbackMadeOfflineStaysQueuedUntilTheNetworkReturns() throws Exception {
        StubServer stub = StubServer.shared();
        // A fresh random DID gives each run its own user on the shared server, so earlier runs
        // cannot shift the coin count.
        String did = "reward-" + UUID.randomUUID();
        HttpURLConnection create = (HttpURLConnection) new URL(stub.base() + "/users/create?DID=" + did).openConnection();
        assertEquals(200, create.getResponseCode());
        StubServer.User user = stub.user(did);
        int coins = user.coins;

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline phase.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Nend nend = new Nend();
        // The activity field is set directly, as no fetch runs in this test.
        nend.activity = activity;
        assertTrue(nend.setType("vrm"));
        nend.setAdId("ifa-1");
        // Its last argument, 10, is the amount checked later as coins + 10.
        nend.setDistResponse(new AdstirInterstitialDistResponse(12, 34, "coin", "10"));
        // The media user ID is the server's id for this user, which ties the credit to the coins
        // read below.
        AdstirVideoAds.setMediaUserID(String.valueOf(user.id));

        // Offline, the callback thread queues the signed callback and then sleeps until its next pass.
        Thread callback = nend.getRewardCallbackThread();
        callback.start();
        // Waits until the thread sits in a timed wait, the point by which the queue file must
        // already exist.
        JobTestSupport.await(() -> callback.getState() == Thread.State.TIMED_WAITING);
        File queue = new File(activity.getFilesDir(), AdapterBase.ADSTIR_REWARD_STORE_URL_FILEMAME);
        assertTrue(queue.exists());
        assertEquals(coins, user.coins);

        // Back online, the next pass sends it to the reward host (the stand-in server, over the scheme setting):
        // the server checks its signature and credits the reward, and the queue is emptied.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The flush is called directly on the test thread, so the credit and the removal of the
        // queue file are checked as soon as it returns.
        AdapterBase.hitStoredTrackUrl(activity.getApplicationContext());
        assertEquals(coins + 10, user.coins);
        assertFalse(queue.exists());
    }
}
