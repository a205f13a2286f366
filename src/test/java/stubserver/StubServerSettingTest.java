package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import com.google.gson.Gson;
import com.talbeza.android.sh_naruto.common.SLIM;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;
import com.talbeza.android.sh_naruto.common.WorksInfo;
import com.talbeza.android.sh_naruto.common.WorksInfoConnectTools;
import com.talbeza.android.sh_naruto.preference.connect.gson.CategoryDataForGson;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host setting: URLs the app builds with SLIM reach the stand-in server, and the app's parsers read its answers.
 */
@RunWith(RobolectricTestRunner.class)
public class StubServerSettingTest {
    private StubServer server;

    @Before
    public void pointAppAtServer() throws IOException {
        server = StubServer.shared();
        // SLIM_CONFIG reads the setting once; a test that loaded it before the server started sees the placeholders.
        assumeTrue("SLIM_CONFIG was loaded before StubServer.shared()", SLIM_CONFIG.cdnHost.equals(server.hostPort()));
    }

    private static byte[] get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return StubServer.readAll(in);
        }
    }

    @Test
    public void episodeListOfAWorkComesFromTheServer() throws IOException {
        byte[] body = get(SLIM.buildMirrorHttpsUrl("api4app/v2/works/w0001/episodes?aid=SHXM04A&order=serial_volume&per_page=200"));

        List<WorksInfo.EpisodeData> episodes = WorksInfoConnectTools.parseWorksEpisodeListJson2(body);

        assertEquals(3, episodes.size());
        assertEquals("HL-E001", episodes.get(0).contentId);
        assertEquals(30, episodes.get(1).priceInCoin);
    }

    @Test
    public void inquiryFormReadsTheCategories() throws IOException {
        byte[] body = get(SLIM.buildMirrorHttpsUrl("api4app/v2/inquiry_categories?aid=SHXM04A"));

        CategoryDataForGson data = new Gson().fromJson(new String(body, StandardCharsets.UTF_8), CategoryDataForGson.class);

        assertEquals(3, data.inquiry_categories.size());
        assertEquals("ic-purchase", data.inquiry_categories.get(0).inquiry_category_id_token);
        assertEquals("Purchases and coins", data.inquiry_categories.get(0).display_name);
    }
}
