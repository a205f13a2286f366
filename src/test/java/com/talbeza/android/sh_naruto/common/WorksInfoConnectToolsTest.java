/*
 * Tests the works-API episode list parser, which returns a new list of EpisodeData, or null when
 * the bytes are null or are not JSON. Episodes without a coin price are dropped, a leading
 * bracketed part of the name becomes the subtitle, and the page total is copied onto each episode.
 */
package com.talbeza.android.sh_naruto.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Catalogue: the episode list of a work as the works API returns it, parsed into EpisodeData. */
@RunWith(RobolectricTestRunner.class)
public class WorksInfoConnectToolsTest {

    @Test
    public void episodeListKeepsPricedEpisodesAndSplitsTheSubtitle() {
        // E2 has no price_in_coin_for_ppv and is dropped, while E3's price of 0 still counts, so
        // two episodes remain.
        String json = "{\"total_entries\":3,\"total_pages\":1,\"contents\":["
                + "{\"content_id\":\"E1\",\"name\":\"[Chapter 1]Hidden Leaf\",\"cover_url\":\"http://cdn/e1.jpg\","
                + "\"price_in_coin_for_ppv\":30,\"serial_volume\":1,\"is_free\":true,\"tags\":{\"ca_url_link\":{\"http://ca\":1}}},"
                + "{\"content_id\":\"E2\",\"name\":\"No price\",\"serial_volume\":2},"
                + "{\"content_id\":\"E3\",\"name\":\"Plain title\",\"price_in_coin_for_ppv\":0,\"serial_volume\":3}]}";

        List<WorksInfo.EpisodeData> episodes = WorksInfoConnectTools.parseWorksEpisodeListJson(json.getBytes(StandardCharsets.UTF_8));

        assertEquals(2, episodes.size());
        WorksInfo.EpisodeData first = episodes.get(0);
        assertEquals("E1", first.contentId);
        // "[Chapter 1]Hidden Leaf" splits at the bracket into subTitle "Chapter 1" and workTitle
        // "Hidden Leaf".
        assertEquals("Chapter 1", first.subTitle);
        assertEquals("Hidden Leaf", first.workTitle);
        assertEquals(30, first.priceInCoin);
        assertEquals(3, first.totalEntries);
        // caUrl is taken from the key, not the value, of the ca_url_link object.
        assertEquals("http://ca", first.caUrl);
        WorksInfo.EpisodeData plain = episodes.get(1);
        // A name with no bracket leaves subTitle null and keeps the whole name as workTitle.
        assertNull(plain.subTitle);
        assertEquals("Plain title", plain.workTitle);
        assertEquals(3, plain.serialVolume);
    }

    @Test
    public void unreadableBodyGivesNull() {
        assertNull(WorksInfoConnectTools.parseWorksEpisodeListJson("not json".getBytes(StandardCharsets.UTF_8)));
        assertNull(WorksInfoConnectTools.parseWorksEpisodeListJson(null));
    }
}
