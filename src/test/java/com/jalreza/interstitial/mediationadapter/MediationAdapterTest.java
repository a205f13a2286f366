package com.jalreza.interstitial.mediationadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import com.jalreza.interstitial.AdstirInterstitialDistResponse;
import com.jalreza.interstitial.AdstirVideoAds;
import com.jalreza.nativead.mediationadapter.MoPub;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MediationAdapterTest {

    @Test
    public void nativeAdapterReportsTheSdksNoAdToItsListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new CopyOnWriteArrayList<String>();
        MoPub moPub = new MoPub(Collections.singletonMap("adUnitId", "unit-1"));
        moPub.fetch(activity, new com.jalreza.nativead.mediationadapter.AdapterListener() {
            public void onReceived() { calls.add("received"); }
            public void onFailed() { calls.add("failed"); }
            public void onClicked() { calls.add("clicked"); }
        });
        assertEquals(List.of("failed"), calls);
    }

    @Test
    public void rewardCallbackIsSignedQueuedAndRetriedUntilTheServerAccepts() throws Exception {
        StubServer stub = StubServer.shared();
        String did = "reward-" + UUID.randomUUID();
        HttpURLConnection create = (HttpURLConnection) new URL(stub.base() + "/users/create?DID=" + did).openConnection();
        assertEquals(200, create.getResponseCode());
        StubServer.User user = stub.user(did);
        int coins = user.coins;

        // The callbacks are https only: a TLS front passes them on to the stand-in server, and refuses the first
        // (an outage).
        File store = File.createTempFile("reward", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(store), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        final List<String> requests = new CopyOnWriteArrayList<String>();
        HttpsServer front = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        front.setHttpsConfigurator(new HttpsConfigurator(ssl));
        front.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            int status = 503;
            if (requests.size() > 1) {
                status = ((HttpURLConnection) new URL(stub.base() + exchange.getRequestURI()).openConnection())
                        .getResponseCode();
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        front.start();
        try {
            // AdapterBase sends and retries only https callbacks, whatever scheme the stand-in server speaks.
            System.setProperty("sh_naruto.scheme", "https");
            System.setProperty("vr.mediation.example", "127.0.0.1:" + front.getAddress().getPort());
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            Nend nend = new Nend();
            nend.activity = activity;
            assertTrue(nend.setType("vrm"));
            nend.setAdId("ifa-1");
            nend.setDistResponse(new AdstirInterstitialDistResponse(12, 34, "coin", "10"));
            AdstirVideoAds.setMediaUserID(String.valueOf(user.id));

            nend.getRewardCallbackThread().start();
            for (int i = 0; i < 100 && requests.isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals(1, requests.size());
            assertEquals("/video/reward/callback/nend_sdk", Uri.parse(requests.get(0)).getPath());
            assertEquals(coins, user.coins);

            // The refused callback stays queued (its pass holds the queue's lock); the next pass sends it again,
            // the server checks its signature and credits the reward, and the queue is emptied.
            AdapterBase.hitStoredTrackUrl(activity.getApplicationContext());
            assertEquals(2, requests.size());
            assertEquals(requests.get(0), requests.get(1));
            assertEquals(coins + 10, user.coins);
            assertFalse(new File(activity.getFilesDir(), AdapterBase.ADSTIR_REWARD_STORE_URL_FILEMAME).exists());
        } finally {
            front.stop(0);
            System.setProperty("vr.mediation.example", stub.hostPort());
            System.setProperty("sh_naruto.scheme", "http");
        }
    }
}
