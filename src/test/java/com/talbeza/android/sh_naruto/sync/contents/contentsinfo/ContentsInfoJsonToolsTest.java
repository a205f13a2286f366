/*
 * Exercises the JSON body shared by bookmark push and pull through ContentsInfoJsonTools.
 * parseContentsInfo turns bytes into a ContentsInfoJsonData, and toJsonString turns such data back
 * into text. The first test parses a pulled body with two contents and checks which entries and
 * bookmarks survive. The second builds bodies by hand: one stamped with epochDate is written with
 * an empty timestamp and cannot be read back, while one with a real date round-trips.
 */
package com.talbeza.android.sh_naruto.sync.contents.contentsinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

/** The bookmark sync body (account_bookmark_info/push and pull). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ContentsInfoJsonToolsTest {

    /**
     * C001 has type epub and C002 has type hologram. The second bookmark of C001 has neither label
     * nor name. The test below expects the parse to drop both the hologram entry and that
     * bookmark.
     */
    private static final String PULLED = "{\"timestamp\":\"2020-05-01T12:00:00+0000\",\"contents\":{"
            + "\"C001\":{\"changed\":1,\"date\":\"2020-05-01T11:00:00+0000\",\"position\":\"12\",\"type\":\"epub\","
            + "\"finished\":1,\"bookmark_suffix_max\":2,\"bookmarks\":["
            + "{\"position\":\"3\",\"label\":\"b1\",\"date\":\"2020-05-01T10:00:00+0000\",\"name\":\"Chapter 1\"},"
            + "{\"position\":\"7\",\"date\":\"2020-05-01T10:30:00+0000\"}]},"
            + "\"C002\":{\"date\":\"2020-05-01T11:00:00+0000\",\"position\":\"1\",\"type\":\"hologram\","
            + "\"finished\":0,\"bookmark_suffix_max\":0,\"bookmarks\":[]}}}";

    @Test
    public void pullBodyKeepsKnownTypesAndCompleteBookmarks() {
        ContentsInfoJsonTools.ContentsInfoJsonData data =
                ContentsInfoJsonTools.parseContentsInfo(PULLED.getBytes(StandardCharsets.UTF_8));

        // The top-level timestamp, given with a +0000 offset, is parsed into this epoch
        // millisecond value.
        assertEquals(1588334400000L, data.timestamp.getTime());
        // Only C001 survives, because the hologram entry is left out as a whole.
        assertEquals(1, data.contents.size());
        ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo info = data.contents.get(0);
        assertEquals("C001", info.contentsId);
        assertFalse(info.changed);
        assertTrue(info.finished);
        assertEquals("12", info.position);
        assertEquals(ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.FormatType.fromName("epub"), info.type);
        // bookmark_suffix_max keeps the body's value of 2 even though one of the two bookmarks is
        // dropped.
        assertEquals(2, info.bookmarkSuffixMax);
        // The bookmark at position 7, which has no label or name, is dropped; the first bookmark
        // keeps both fields.
        assertEquals(1, info.bookmarks.size());
        assertEquals("b1", info.bookmarks.get(0).label);
        assertEquals("Chapter 1", info.bookmarks.get(0).name);
    }

    @Test
    public void pushBodyOfANeverSyncedShelfHasAnEmptyTimestampThatPullRejects() {
        ContentsInfoJsonTools.ContentsInfoJsonData never = new ContentsInfoJsonTools.ContentsInfoJsonData(
                ContentsInfoJsonTools.ContentsInfoJsonData.epochDate,
                new ArrayList<ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo>());
        String json = ContentsInfoJsonTools.toJsonString(never);
        assertTrue(json, json.contains("\"timestamp\":\"\""));
        // Parsing rejects the empty timestamp as a whole and returns null rather than data with a
        // default date.
        assertNull(ContentsInfoJsonTools.parseContentsInfo(json.getBytes(StandardCharsets.UTF_8)));

        // With the same empty contents list but a real date, the timestamp survives the write and
        // read unchanged to the millisecond.
        ContentsInfoJsonTools.ContentsInfoJsonData synced = new ContentsInfoJsonTools.ContentsInfoJsonData(
                new Date(1588334400000L), never.contents);
        ContentsInfoJsonTools.ContentsInfoJsonData back = ContentsInfoJsonTools.parseContentsInfo(
                ContentsInfoJsonTools.toJsonString(synced).getBytes(StandardCharsets.UTF_8));
        assertEquals(1588334400000L, back.timestamp.getTime());
    }
}
