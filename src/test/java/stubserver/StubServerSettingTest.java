package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import com.google.gson.Gson;
import com.talbeza.android.sh_naruto.common.NativeMethods;
import com.talbeza.android.sh_naruto.common.SLIM;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;
import com.talbeza.android.sh_naruto.common.WorksInfo;
import com.talbeza.android.sh_naruto.common.WorksInfoConnectTools;
import com.talbeza.android.sh_naruto.preference.connect.gson.CategoryDataForGson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

    private static HttpURLConnection post(String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return c;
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

    /** accounts/create with sendmail=false: the token the app decrypts as CreateExector does activates the account once. */
    @Test
    public void createdAccountTokenDecryptsNativelyAndActivatesOnce() throws IOException {
        String did = "did-create-test";
        String email = "reader@mail.example";
        HttpURLConnection created = post(SLIM.buildHttpsUrl("accounts/create"),
                "DID=" + did + "&AID=SHXM04A&AVER=2.1.6&PASSWORD=pw&USER_ID=reader%40mail.example&sendmail=false");
        assertEquals("000", created.getHeaderField("x-mgv-response"));
        byte[] body;
        try (InputStream in = created.getInputStream()) {
            body = StubServer.readAll(in);
        }

        String token = new String(NativeMethods.rc4Decrypt(NativeMethods.base64Decode(body), (did + email).getBytes()));

        assertEquals("000", post(SLIM.buildHttpsUrl("activate/" + token), "").getHeaderField("x-mgv-response"));
        assertEquals("601", post(SLIM.buildHttpsUrl("activate/" + token), "").getHeaderField("x-mgv-response"));
    }
}
