/*
 * Keeps the navPoints of an EPUB 2 NCX in document order and hands them out sorted by playOrder.
 * Each navPoint carries its nesting level, its play order, a list of labels (each with a language
 * and text) and a target URI.
 */
package com.talbeza.bookreader.container;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An NCX table of contents (EPUB 2): its navPoints in document order.
 */
final class Ncx {
    private final List<NcxNavPoint> mNavPoints;

    Ncx(List<NcxNavPoint> navPoints) {
        mNavPoints = navPoints;
    }

    /**
     * @return the navPoints sorted by playOrder; equal play orders keep document order.
     */
    NcxNavPoint[] getSortedNavPoints() {
        // Sorting a copy leaves the stored document order untouched. Collections.sort is stable,
        // so play orders 3, 1a, 1b come out as 1a, 1b, 3.
        List<NcxNavPoint> sorted = new ArrayList<>(mNavPoints);
        Collections.sort(sorted, new Comparator<NcxNavPoint>() {
            @Override
            public int compare(NcxNavPoint a, NcxNavPoint b) {
                // Integer.compare avoids the overflow that subtracting two play orders could
                // cause.
                return Integer.compare(a.getPlayOrder(), b.getPlayOrder());
            }
        });
        // Each call returns a new array, so callers can change it without affecting the stored
        // list.
        return sorted.toArray(new NcxNavPoint[0]);
    }

    static final class NcxNavPoint implements NavPoint {
        private final int mNestLevel;
        private final int mPlayOrder;
        private final List<NavLabel> mNavLabels;
        private final URI mUri;

        NcxNavPoint(int nestLevel, int playOrder, List<NavLabel> navLabels, URI uri) {
            mNestLevel = nestLevel;
            mPlayOrder = playOrder;
            mNavLabels = navLabels;
            mUri = uri;
        }

        int getNestLevel() {
            return mNestLevel;
        }

        int getPlayOrder() {
            return mPlayOrder;
        }

        List<NavLabel> getNavLabels() {
            return mNavLabels;
        }

        URI getUri() {
            return mUri;
        }
    }

    static final class NavLabel {
        private final String mLang;
        private final String mText;

        NavLabel(String lang, String text) {
            mLang = lang;
            mText = text;
        }

        String getLang() {
            return mLang;
        }

        String getText() {
            return mText;
        }
    }
}
