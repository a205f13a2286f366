package com.jalreza.interstitial.mediationadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import com.jalreza.common.Sha1;
import com.jalreza.interstitial.AdstirInterstitialDistResponse;
import com.jalreza.interstitial.AdstirVideoAds;
import com.jalreza.nativead.mediationadapter.MoPub;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
    public void rewardCallbackIsSignedQueuedAndRetriedUntilAccepted() throws Exception {
        // a local https server that refuses the first callback and accepts the next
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
        final AtomicInteger status = new AtomicInteger(500);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(status.get(), -1);
            exchange.close();
        });
        server.start();
        try {
            System.setProperty("vr.mediation.example", "127.0.0.1:" + server.getAddress().getPort());
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            Nend nend = new Nend();
            nend.activity = activity;
            assertTrue(nend.setType("vrm"));
            nend.setAdId("ifa-1");
            nend.setDistResponse(new AdstirInterstitialDistResponse(12, 34, "coin", "10"));
            AdstirVideoAds.setMediaUserID("user 1");

            nend.getRewardCallbackThread().start();
            for (int i = 0; i < 100 && requests.isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals(1, requests.size());
            Uri sent = Uri.parse(requests.get(0));
            assertEquals("/video/reward/callback/nend_sdk", sent.getPath());
            assertEquals(Sha1.generate("1234" + sent.getQueryParameter("rwd_id") + "coin10user 1"),
                    sent.getQueryParameter("validation"));

            // The refused callback stays queued (its pass holds the queue's lock); the next pass
            // sends it again and, once accepted, empties the queue.
            status.set(200);
            AdapterBase.hitStoredTrackUrl(activity.getApplicationContext());
            assertEquals(2, requests.size());
            assertEquals(requests.get(0), requests.get(1));
            assertFalse(new File(activity.getFilesDir(), AdapterBase.ADSTIR_REWARD_STORE_URL_FILEMAME).exists());
        } finally {
            server.stop(0);
            System.clearProperty("vr.mediation.example");
        }
    }
}
