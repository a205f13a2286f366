/*
 * Round-trips a PageCountCache through CacheEncoder and CacheDecoder and checks each field, then
 * checks that the decoder accepts only data of the current cache version. The encoded string is
 * first passed to hasApplicableCacheVersion, and is decoded only if that check succeeds.
 */
package com.talbeza.bookreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import jp.welvimex.android.mars.core.PageCountCache;
import jp.welvimex.android.mars.core.ScreenOrientation;
import jp.welvimex.android.mars.core.SynthesisType;
import jp.welvimex.android.mars.core.setting.FontFamily;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The page-count cache kept between openings of a reflowable book: what is encoded comes back
 * decoded, field by field, and only caches of the current version are taken.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PageCountCacheCodingTest {

    @Test
    public void encodedCachesDecodeToTheSameLayouts() {
        // Every field gets a value that differs from its default and from the fields near it (the
        // margins are 30, 31, 12 and 13), so a swapped or dropped field fails one of the checks
        // below.
        PageCountCache cache = new PageCountCache();
        cache.pageWidth = 1080;
        cache.pageHeight = 1920;
        cache.spreadGap = 12;
        cache.screenOrientation = ScreenOrientation.LANDSCAPE;
        cache.twoPageSpread = true;
        cache.synthesisType = SynthesisType.JOIN_CENTER;
        cache.fontSize = 20;
        cache.fontFamily = FontFamily.SERIF;
        cache.lineHeight = 1.5f;
        cache.usingRuby = true;
        cache.marginTop = 30;
        cache.marginBottom = 31;
        cache.marginLeft = 12;
        cache.marginRight = 13;
        cache.userStyle = "p { color: red; }";
        // Pages are set through setPages and read back from the pages field after decoding.
        cache.setPages(new int[] {3, 5, 8});

        // The encoder takes an array of caches; with one cache in, exactly one cache must come
        // out.
        String data = CacheEncoder.encode(new PageCountCache[] {cache});
        assertTrue(CacheDecoder.hasApplicableCacheVersion(data));
        PageCountCache[] decoded = CacheDecoder.decode(data);
        assertEquals(1, decoded.length);
        PageCountCache back = decoded[0];
        assertEquals(1080, back.pageWidth);
        assertEquals(1920, back.pageHeight);
        assertEquals(12, back.spreadGap);
        assertEquals(ScreenOrientation.LANDSCAPE, back.screenOrientation);
        assertTrue(back.twoPageSpread);
        assertEquals(SynthesisType.JOIN_CENTER, back.synthesisType);
        assertEquals(20, back.fontSize);
        assertEquals(FontFamily.SERIF, back.fontFamily);
        // A delta of zero demands exact equality, which 1.5 allows because it is exactly
        // representable as a float.
        assertEquals(1.5f, back.lineHeight, 0f);
        assertTrue(back.usingRuby);
        assertEquals(30, back.marginTop);
        assertEquals(31, back.marginBottom);
        assertEquals(12, back.marginLeft);
        assertEquals(13, back.marginRight);
        assertEquals("p { color: red; }", back.userStyle);
        assertArrayEquals(new int[] {3, 5, 8}, back.pages);
    }

    @Test
    public void onlyTheCurrentVersionApplies() {
        // A version of 100 is refused, and text that is not JSON gives false rather than an
        // exception.
        assertFalse(CacheDecoder.hasApplicableCacheVersion("{\"version\":100,\"pagecache\":[]}"));
        assertFalse(CacheDecoder.hasApplicableCacheVersion("not json"));
        // decode returns null, not an empty array, for this document, which holds a version and no
        // pagecache array.
        assertEquals(null, CacheDecoder.decode("{\"version\":101}"));
    }
}
