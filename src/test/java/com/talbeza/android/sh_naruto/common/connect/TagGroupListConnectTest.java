/*
 * Calls TagGroupListConnect.parseTagGroupJson directly on UTF-8 JSON bytes, with no server, and
 * checks both of its outputs: the returned page count and the tags appended to the caller's list.
 * The cases cover dropping entries, a list longer than twenty, and a non-numeric count that makes
 * the parse return zero pages and add nothing.
 */
package com.talbeza.android.sh_naruto.common.connect;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The tag list of a tag group, as api4app/v2/tag_groups/{g}/tags answers it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TagGroupListConnectTest {

    @Test
    public void parsesTagsAndPageCountAndDropsEmptyOnes() {
        // Of these four entries, two are kept: the one with an empty name and the one with
        // content_count 0 are dropped. Romance's unknown "extra" field does not stop it being
        // read. total_entries says 4, yet only two tags come out.
        String json = "{\"total_entries\":4,\"total_pages\":2,\"tags\":["
                + "{\"name\":\"Action\",\"content_count\":12},"
                + "{\"name\":\"\",\"content_count\":3},"
                + "{\"name\":\"Empty\",\"content_count\":0},"
                + "{\"name\":\"Romance\",\"content_count\":5,\"extra\":true}]}";
        List<TagGroupListConnect.TagGetItemInfo> tags = new ArrayList<TagGroupListConnect.TagGetItemInfo>();

        // The return value is total_pages (2 here), and the kept tags are added to the list passed
        // in.
        int pages = new TagGroupListConnect().parseTagGroupJson(json.getBytes(StandardCharsets.UTF_8), tags);

        assertEquals(2, pages);
        assertEquals(2, tags.size());
        assertEquals("Action", tags.get(0).name);
        assertEquals(12, tags.get(0).contentCount);
        assertEquals("Romance", tags.get(1).name);
        assertEquals(5, tags.get(1).contentCount);
    }

    @Test
    public void readsMoreThanOneBatchOfTwenty() {
        // Builds 25 tags, t0 to t24, each with count 1; here total_pages comes after the array.
        StringBuilder json = new StringBuilder("{\"tags\":[");
        for (int i = 0; i < 25; i++) {
            json.append(i == 0 ? "" : ",").append("{\"name\":\"t").append(i).append("\",\"content_count\":1}");
        }
        json.append("],\"total_pages\":1}");
        List<TagGroupListConnect.TagGetItemInfo> tags = new ArrayList<TagGroupListConnect.TagGetItemInfo>();

        int pages = new TagGroupListConnect().parseTagGroupJson(json.toString().getBytes(StandardCharsets.UTF_8), tags);

        assertEquals(1, pages);
        assertEquals(25, tags.size());
        // Index 24 holding t24 shows that all entries, in order, are read past the first twenty.
        assertEquals("t24", tags.get(24).name);
    }

    @Test
    public void nonNumericCountFailsTheParseWithZeroPages() {
        // content_count is a string here: the result is 0 pages even though total_pages is 3, and
        // no tag is added.
        String json = "{\"total_pages\":3,\"tags\":[{\"name\":\"A\",\"content_count\":\"many\"}]}";
        List<TagGroupListConnect.TagGetItemInfo> tags = new ArrayList<TagGroupListConnect.TagGetItemInfo>();

        assertEquals(0, new TagGroupListConnect().parseTagGroupJson(json.getBytes(StandardCharsets.UTF_8), tags));
        assertEquals(0, tags.size());
    }
}
