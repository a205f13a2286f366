package com.talbeza.android.sh_naruto.common;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Waiting for the background work of the data-layer job tests. */
final class JobTestSupport {
    private JobTestSupport() {
    }

    /** Runs the main looper and waits until the condition holds, failing after timeoutMillis. */
    static void await(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Whether the server was asked for the path since its request list was cleared. */
    static boolean asked(StubServer server, String path) {
        for (String request : new ArrayList<String>(server.requests)) {
            if (request.contains(path)) {
                return true;
            }
        }
        return false;
    }
}
