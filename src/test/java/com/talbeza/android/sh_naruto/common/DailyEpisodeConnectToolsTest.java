/*
 * Tests the streaming parsers for daily-delivery answers: each test feeds UTF-8 JSON bytes to a
 * parse method that appends its results to a list the caller owns, then checks which entries
 * survive and what their fields hold. Series parsing drops entries that lack a work token or a
 * volume, yet keeps reading past them. Setting parsing fills in a default start volume and keeps
 * the downloadable list as JSON text, which a second parser turns back into episodes.
 */
package com.talbeza.android.sh_naruto.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Catalogue: the daily-delivery answers of the store, read with gson's streaming reader. */
@RunWith(RobolectricTestRunner.class)
public class DailyEpisodeConnectToolsTest {

    @Test
    public void seriesWithoutWorkTokenAreDropped() {
        // The first entry carries fields the parser must step over (the image width and the
        // "extra" array) so that reading stays in step; the second entry has a work but no
        // work_id_token, so it is dropped.
        String json = "[{\"individual_sequential_delivery_id\":\"7\",\"latest_serial_volume\":12,"
                + "\"work\":{\"work_id_token\":\"W1\",\"title\":\"Naruto\",\"image\":{\"url\":\"http://cdn/w1.jpg\",\"w\":1}},\"extra\":[1,2]},"
                + "{\"individual_sequential_delivery_id\":\"8\",\"work\":{\"title\":\"No token\"}}]";
        // The parser fills this list rather than returning one, so it starts empty and the size
        // check counts only parsed entries.
        List<DailyEpisodeSeriesInfo> series = new ArrayList<DailyEpisodeSeriesInfo>();

        DailyEpisodeConnectTools.parseDailyEpisodeSeriesJson(json.getBytes(StandardCharsets.UTF_8), series);

        assertEquals(1, series.size());
        DailyEpisodeSeriesInfo info = series.get(0);
        assertEquals("7", info.seriesId);
        assertEquals("W1", info.workIdToken);
        assertEquals("Naruto", info.title);
        // latest_serial_volume 12 becomes totalEpisodes, and the image URL comes from the nested
        // work.image object.
        assertEquals(12, info.totalEpisodes);
        assertEquals("http://cdn/w1.jpg", info.imageUrl);
    }

    @Test
    public void seriesWithNullVolumeIsDroppedAndTheNextOneStillRead() {
        // A null latest_serial_volume drops its entry, but the reader must still step over the
        // null so that the second entry, W2, is read.
        String json = "[{\"latest_serial_volume\":null,\"work\":{\"work_id_token\":\"W0\"}},"
                + "{\"latest_serial_volume\":2,\"work\":{\"work_id_token\":\"W2\"}}]";
        List<DailyEpisodeSeriesInfo> series = new ArrayList<DailyEpisodeSeriesInfo>();

        DailyEpisodeConnectTools.parseDailyEpisodeSeriesJson(json.getBytes(StandardCharsets.UTF_8), series);

        assertEquals(1, series.size());
        assertEquals("W2", series.get(0).workIdToken);
    }

    @Test
    public void settingKeepsStartVolumeDefaultAndDownloadableList() {
        // No start volume is given, so the startVolume of 1 asserted below is the parser's
        // default.
        String json = "{\"work_id_token\":\"W1\",\"start_date\":\"2026-01-01\",\"state\":\"active\","
                + "\"current_downloadable_contents\":[{\"content_id_token\":\"C1\",\"serial_volume\":3}]}";
        List<DailyEpisodeSettingInfo> settings = new ArrayList<DailyEpisodeSettingInfo>();

        DailyEpisodeConnectTools.parseEpisodeSettingJson(json.getBytes(StandardCharsets.UTF_8), settings);

        assertEquals(1, settings.size());
        DailyEpisodeSettingInfo setting = settings.get(0);
        assertEquals("W1", setting.workIdToken);
        assertEquals(1, setting.startVolume);
        assertEquals("active", setting.state);
        // currentDownloadableContents is held as text, so checking that it contains the content
        // token is enough here.
        assertTrue(setting.currentDownloadableContents.contains("C1"));
    }

    @Test
    public void settingKeepsEveryDownloadableEpisodeOfALongList() {
        // Builds 25 downloadable entries, each with extra fields, to check that a long list is
        // stored whole.
        StringBuilder json = new StringBuilder("{\"work_id_token\":\"W1\",\"current_downloadable_contents\":[");
        for (int i = 1; i <= 25; i++) {
            // A comma goes before every entry except the first, which keeps the JSON array valid.
            json.append(i > 1 ? "," : "").append("{\"work_id_token\":\"W1\",\"content_id_token\":\"C").append(i)
                    .append("\",\"serial_volume\":").append(i).append(",\"individual_sequential_delivery_id\":\"7\"}");
        }
        List<DailyEpisodeSettingInfo> settings = new ArrayList<DailyEpisodeSettingInfo>();
        // The closing "]}" is appended just before encoding, so the parser sees a complete object.
        DailyEpisodeConnectTools.parseEpisodeSettingJson(json.append("]}").toString().getBytes(StandardCharsets.UTF_8), settings);

        // The stored list, read back as the episode screen reads it: all 25 episodes, the first one included.
        List<DailyEpisodeSettingInfo.CurrentDownloadableContentsInfo> episodes = new ArrayList<DailyEpisodeSettingInfo.CurrentDownloadableContentsInfo>();
        DailyEpisodeConnectTools.parseCurrentDownloadableEpisode(settings.get(0).currentDownloadableContents.getBytes(StandardCharsets.UTF_8), episodes);
        assertEquals(25, episodes.size());
        assertEquals("C1", episodes.get(0).episode);
    }
}
