package com.talbeza.android.sh_naruto.store.screen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.store.topscreen.SectionItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import stubserver.StubServer;

/**
 * Job 1, store top: with no stream given, the parser fetches 009/top.xml from the store host
 * (the stand-in server) and gives its sections.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PBApplication.class)
public class StoreTopFetchJobTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
    }

    @Test
    public void topXmlIsFetchedFromTheStoreHostAndParsed() {
        server.requests.clear();
        StoreTopContentXmlParser parser = new StoreTopContentXmlParser(RuntimeEnvironment.getApplication(), null);
        ArrayList<SectionItem> sections = parser.doInBackground();
        boolean asked = false;
        for (String r : new ArrayList<String>(server.requests)) {
            asked |= r.contains("/009/top.xml");
        }
        assertTrue(server.requests.toString(), asked);
        assertNotNull(sections);
        assertFalse(sections.isEmpty());
        assertFalse(sections.get(0).contents.isEmpty());
    }
}
