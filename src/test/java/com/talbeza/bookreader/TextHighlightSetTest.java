/*
 * Checks that a TextHighlight added to a TextHighlightSet with a text comes back equal from
 * toTextHighlights, for a red colour at every alpha value.
 */
package com.talbeza.bookreader;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A highlight added to the set is read back with the colour it was added with. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TextHighlightSetTest {
    @Test
    public void highlightIsReadBackWithItsColour() {
        // Each alpha from 0 to 255 is tried; from 128 upward the packed ARGB int is negative, so
        // sign handling in the colour's encoding is covered too.
        for (int alpha = 0; alpha <= 255; alpha++) {
            TextHighlightSet set = new TextHighlightSet();
            TextHighlight added = new TextHighlight("h", "epubcfi(/6/4!/4/2,/1:0,/1:5)", TextHighlight.TYPE_NORMAL,
                    Color.argb(alpha, 255, 0, 0));
            set.addHighlight(added, "words");
            // The set's toString is the failure message, so a failing alpha shows what the set
            // held.
            assertEquals(set.toString(), added, set.toTextHighlights().get(0));
        }
    }
}
