/*
 * Checks how a takeover line is written and read back: toString joins a leading version 1 with
 * owner, model, code and date by commas, and parseTakeoverInfo returns null for any line it cannot
 * take. The isSameAs checks show that a different code and a null date still match, while a
 * different owner does not.
 */
package com.talbeza.android.sh_naruto.takeover.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

/** A line of the takeover file kept in Google Drive and in the DB_KEY_TAKEOVER preference. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TakeoverInfoDataTest {

    @Test
    public void lineRoundTripsAndMatchesByOwnerAndModel() {
        // The time is a whole number of seconds (it ends in 000), so the exact check below holds
        // even if the date text keeps no milliseconds.
        TakeoverInfoData mine = new TakeoverInfoData("owner1", "Pixel", "ABCD-1234", new Date(1588334400000L));
        String line = mine.toString();
        assertTrue(line, line.startsWith("1,owner1,Pixel,ABCD-1234,"));

        // An extra trailing field shows that fields after the fifth do not stop the line from
        // parsing.
        TakeoverInfoData read = TakeoverInfoData.parseTakeoverInfo(line + ",extra");
        assertEquals("ABCD-1234", read.takeoverCode);
        assertEquals("Pixel", read.modelName);
        assertEquals(1588334400000L, read.getEventDate().getTime());
        assertTrue(read.isSameAs(mine));
        assertTrue(new TakeoverInfoData("owner1", "Pixel", "ZZZZ", null).isSameAs(mine));
        assertFalse(new TakeoverInfoData("owner2", "Pixel", "ABCD-1234", null).isSameAs(mine));
    }

    @Test
    public void unknownVersionShortLineAndBadDateAreDropped() {
        // Each line breaks one rule: version 2 instead of 1, only four fields, a date that is not
        // a timestamp, and a version that is not a number.
        assertNull(TakeoverInfoData.parseTakeoverInfo("2,owner1,Pixel,ABCD,2020-05-01T12:00:00+0000"));
        assertNull(TakeoverInfoData.parseTakeoverInfo("1,owner1,Pixel,ABCD"));
        assertNull(TakeoverInfoData.parseTakeoverInfo("1,owner1,Pixel,ABCD,yesterday"));
        assertNull(TakeoverInfoData.parseTakeoverInfo("x,owner1,Pixel,ABCD,2020-05-01T12:00:00+0000"));
    }
}
