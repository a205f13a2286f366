/*
 * Checks that an executor reused after a delivery-specific configure drops the old delivery ID. It
 * is first configured and loaded for delivery "D1", then reconfigured with a null ID. The second
 * load must ask for page 1 of the general contents list and nothing under
 * individual_sequential_deliveries/D1.
 */
package com.talbeza.android.sh_naruto.common.connect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.common.JobTestSupport;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.LinkedHashMap;

import stubserver.StubServer;

/** A delivery's episode list, and the general list when no delivery ID is given. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class GetLightContentsListOfDeliveryIdExecutorTest {

    @Test
    public void reconfiguredWithoutIdAsksForTheGeneralList() throws Exception {
        StubServer server = StubServer.shared();
        PBApplication app = JobTestSupport.app();
        MGPurchaseContentsManager cm = app.getContentsManager();
        GetLightContentsListOfDeliveryIdExecutor executor = new GetLightContentsListOfDeliveryIdExecutor();
        // The executor is given the contents manager and its account manager before any load.
        executor.setManagers(cm, cm.accountManager);
        executor.configure(new LinkedHashMap<String, String>(), "D1", "serial_volume asc", 1);
        // The first load, for "D1", sets up the executor state that the null-ID configure must
        // replace.
        cm.serverConnector.loadLightContentsList(executor);

        executor.configure(new LinkedHashMap<String, String>(), null, "serial_volume asc", 1);
        // Cleared after reconfiguring, so only the second load's requests are inspected.
        server.requests.clear();
        cm.serverConnector.loadLightContentsList(executor);
        assertTrue(server.requests.toString(), JobTestSupport.asked(server, "/api4app/v2/contents?page=1"));
        assertFalse(server.requests.toString(), JobTestSupport.asked(server, "individual_sequential_deliveries/D1"));
    }
}
