/*
 * Feeds three inputs through StoreTopContentXmlParser and checks the section list it returns: the
 * top.xml resource, a small inline chapter-bar document and a document cut off mid-tag. Each test
 * goes through parse, which calls doInBackground directly on the test thread with the Robolectric
 * application as context, so the result can be checked synchronously. The checks cover section
 * count, order and visibility, banner image height, the works and hens under a section, which
 * works and hens are filtered out, and null for malformed input.
 */
package com.talbeza.android.sh_naruto.store.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.talbeza.android.sh_naruto.store.topscreen.HenItem;
import com.talbeza.android.sh_naruto.store.topscreen.SectionItem;
import com.talbeza.android.sh_naruto.store.topscreen.WorkItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Store top: top.xml becomes the sections of the top screen, with the works, hens and
 * products of the chapter bar, and the rules that drop incomplete works and hens.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTopContentXmlParserTest {

    private static ArrayList<SectionItem> parse(InputStream in) {
        StoreTopContentXmlParser parser = new StoreTopContentXmlParser(RuntimeEnvironment.getApplication(), in);
        return parser.doInBackground();
    }

    @Test
    public void fixtureGivesTheTopSections() {
        ArrayList<SectionItem> sections = parse(getClass().getResourceAsStream("/store/top.xml"));
        assertNotNull(sections);
        // The fixture yields ten sections. Index 9 is present but not visible, so hidden sections
        // stay in the list rather than being skipped.
        assertEquals(10, sections.size());
        SectionItem banner = sections.get(0);
        assertEquals("banner", banner.sectionId);
        assertTrue(banner.visible);
        assertEquals(2, banner.contents.size());
        assertEquals(161, banner.contents.get(0).imageHeight);
        assertFalse(sections.get(9).visible);

        // The second hen of the first work in section index 3 carries the work title as its
        // subtitle and has one product in each of the mono and color lists.
        WorkItem work = sections.get(3).works.get(0);
        assertEquals("Harbor Lights", work.title);
        assertEquals(2, work.henItems.size());
        HenItem hen = work.henItems.get(1);
        assertEquals("Harbor Lights", hen.subtitle);
        assertEquals("HL-E0000002", hen.monoProducts.get(0).productId);
        assertEquals("Episode 2", hen.colorProducts.get(0).productName);
    }

    @Test
    public void worksWithoutLabelsAndHensWithoutTitlesAreDropped() {
        // Only the second work has alt_label, so the first is dropped even though its hen is
        // valid. Inside the kept work, the hen titled with a single space is dropped as blank,
        // which leaves B.
        String xml = "<navigation><section id=\"menu\" title=\"chapter_bar\">"
                + "<work title=\"No label\"><hen title=\"A\"/></work>"
                + "<work title=\"Kept\" alt_label=\"ALT\"><hen title=\" \"/><hen title=\"B\"/></work>"
                + "</section></navigation>";
        ArrayList<SectionItem> sections = parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, sections.get(0).works.size());
        WorkItem work = sections.get(0).works.get(0);
        assertEquals("Kept", work.title);
        assertEquals(1, work.henItems.size());
        assertEquals("B", work.henItems.get(0).title);
    }

    @Test
    public void brokenXmlGivesNull() {
        // Input that ends inside a start tag makes the parser return null instead of a partial
        // list.
        assertEquals(null, parse(new ByteArrayInputStream("<navigation><section".getBytes(StandardCharsets.UTF_8))));
    }
}
