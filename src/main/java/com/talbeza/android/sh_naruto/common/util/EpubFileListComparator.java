/*
 * Orders downloaded content file items by their fileName, using a chain of partial comparators
 * built once in the constructor. compare walks the chain in order, and the first helper for which
 * either name qualifies decides the result. A qualifying name sorts before one that does not, and
 * two qualifying names are ordered by string or by an extracted number. If no helper applies, the
 * full names are compared as strings. Helpers keep the pair being compared in their own fields, so
 * each compare call runs update and resolveOrder back to back on the same helper.
 */
package com.talbeza.android.sh_naruto.common.util;

import com.talbeza.android.sh_naruto.common.MGContentsManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 本文ファイルリストのソート比較対象を備えた比較用Comparator
 */
public class EpubFileListComparator implements Comparator {

    /**
     * Matches a whole path free of digits, e.g. "OEBPS/toc.xhtml".
     */
    private static final Pattern nonDigitsPattern = Pattern.compile("^\\D+\\z");
    /**
     * Matches when the last segment starts with a number followed only by underscore-separated
     * parts without digits. For example, "item/0001_abc_def.xhtml" captures 0001, which is read as
     * 1.
     */
    private static final Pattern volumeNumberPattern = Pattern.compile("^.*/(\\d+)_(\\D+_)+\\D+\\z");
    /**
     * Matches a segment such as "01_abc_2_3_15.jpg" and captures the final number before an
     * optional C and the extension, here 15. "…_15C.jpg" also gives 15.
     */
    private static final Pattern pageNumberPattern = Pattern.compile("^.*/\\d+_\\D+_[_\\d]+_(\\d+)C?\\.\\D+\\z");
    /**
     * Matches a segment that starts with i, I, p or P, then - or _, then a number and an
     * extension. For example, "img/p-012.jpg" captures 012, which is read as 12.
     */
    private static final Pattern ipPageNumberPattern = Pattern.compile("^.*/[iIpP][-_](\\d+)\\.\\D+\\z");

    // Helper for Comparator implementation which only handles certain inputs
    // and dictates the ordering when only one input is on this list.
    abstract static class PartialComparator {
        /**
         * These fields hold the last pair given to update and whether each name matched. They are
         * overwritten on every compare call.
         */
        protected String firstInput;
        protected String secondInput;
        protected boolean firstMatches = false;
        protected boolean secondMatches = false;

        /**
         * Stores both inputs and runs matches on each. Must be called before hasMatch or
         * resolveOrder.
         */
        public void update(final String firstInput0, final String secondInput0) {
            this.firstInput = firstInput0;
            this.secondInput = secondInput0;
            this.firstMatches = matches(this.firstInput);
            this.secondMatches = matches(this.secondInput);
        }

        public final boolean hasMatch() {
            return firstMatches || secondMatches;
        }

        /**
         * Returns -1 when only the first name matches, so it sorts earlier, and 1 when only the
         * second matches. When both match, the result comes from compareValues. For example, the
         * cover filter with "a/cover.jpg" vs "a/001.jpg" returns -1.
         */
        public final int resolveOrder() {
            if (firstMatches && secondMatches) {
                return compareValues();
            }
            if (firstMatches) {
                return -1;
            }
            if (secondMatches) {
                return 1;
            }
            // Reached only when neither name matched; compare avoids this by checking hasMatch
            // first.
            throw new IllegalStateException();
        }

        protected abstract boolean matches(final String input);

        /**
         * Tie-break for the plain filters is lexicographic String.compareTo on the full names, so
         * "a/cover1" precedes "a/cover2".
         */
        protected int compareValues() {
            return this.firstInput.compareTo(this.secondInput);
        }
    }

    // Helper for PartialComparator whose matches() extracts an integer and
    // whose compareValues() orders inputs based on that integer. Please note
    // that matches() is final, and all matching happens in update().
    protected static class IntegerPatternPartialComparator
            extends PartialComparator {
        protected final Pattern pattern;
        protected int firstNumber;
        protected int secondNumber;

        IntegerPatternPartialComparator(final Pattern pattern0) {
            this.pattern = pattern0;
        }

        /**
         * Never used by this class, because update below does its own matching; any path that
         * still called it would throw.
         */
        protected final boolean matches(final String input) {
            throw new UnsupportedOperationException();
        }

        /**
         * Integer.valueOf on group 1, so leading zeros are dropped. A digit run too long for int,
         * such as eleven nines, throws NumberFormatException, and the callers treat that as no
         * match.
         */
        protected static int parseGroup(final Matcher matcher) {
            return Integer.valueOf(matcher.group(1));
        }

        @Override
        public void update(final String firstInput0, final String secondInput0) {
            // Flags and numbers from the previous pair are cleared first, because one instance is
            // reused for every comparison and a stale number would otherwise reach compareValues.
            this.firstMatches = false;
            this.secondMatches = false;
            this.firstNumber = 0;
            this.secondNumber = 0;

            this.firstInput = firstInput0;
            this.secondInput = secondInput0;
            final Matcher firstMatches0 = pattern.matcher(this.firstInput);
            final Matcher secondMatches0 = pattern.matcher(this.secondInput);

            // matches() requires the whole path to fit the pattern, and only then is the captured
            // number parsed and the flag set. A name that does not fit keeps number 0 and flag
            // false.
            if (firstMatches0.matches()) {
                try {
                    this.firstNumber = parseGroup(firstMatches0);
                    this.firstMatches = true;
                } catch (final NumberFormatException ex) {
                    this.firstMatches = false;
                }
            }
            if (secondMatches0.matches()) {
                try {
                    this.secondNumber = parseGroup(secondMatches0);
                    this.secondMatches = true;
                } catch (final NumberFormatException ex) {
                    this.secondMatches = false;
                }
            }
        }

        @Override
        protected final int compareValues() {
            // Orders by extracted number rather than by text. For 2 and 10 the result is 2 - 10 =
            // -8, which puts 2 first, although "10" sorts before "2" as a string.
            return this.firstNumber - this.secondNumber;
        }
    }

    // Helper for IntegerPatternPartialComparator whose update() matches two
    // patterns one after the other. This is typically used for files we know
    // have integers in their path, but which use more than one pattern.
    protected static class DoubleIntegerPatternPartialComparator
            extends IntegerPatternPartialComparator {
        protected final Pattern secondPattern;

        DoubleIntegerPatternPartialComparator(final Pattern pattern0,
                                              final Pattern secondPattern0) {
            super(pattern0);
            this.secondPattern = secondPattern0;
        }

        @Override
        public final void update(final String firstInput0,
                                 final String secondInput0) {
            super.update(firstInput0, secondInput0);

            // The second pattern is tried only when exactly one name fit the first pattern, and it
            // is applied to the other name, so a pair that mixes the two naming schemes still
            // compares by number. If neither name fit the first pattern, both flags stay false and
            // compare moves on to the next helper.
            if (this.firstMatches ^ this.secondMatches) {
                if (this.firstMatches) {
                    final Matcher secondMatches0 =
                            secondPattern.matcher(secondInput0);
                    if (secondMatches0.matches()) {
                        try {
                            this.secondNumber = parseGroup(secondMatches0);
                            this.secondMatches = true;
                        } catch (final NumberFormatException ex) {
                            this.secondMatches = false;
                        }
                    }
                    // If neither match, resolution happens elsewhere.
                } else {  // this.secondMatches
                    final Matcher firstMatches0 =
                            secondPattern.matcher(firstInput0);
                    if (firstMatches0.matches()) {
                        try {
                            this.firstNumber = parseGroup(firstMatches0);
                            this.firstMatches = true;
                        } catch (final NumberFormatException ex) {
                            this.firstMatches = false;
                        }
                    }
                    // If neither match, resolution happens elsewhere.
                }
            }
        }
    }

    /**
     * Ordered helper chain that compare consults. The constructor fills it, and it is
     * package-visible so the JPEG subclass can clear and refill it.
     */
    ArrayList<PartialComparator> comparators = new ArrayList<PartialComparator>();

    /**
     * 比較するためのメソッド
     */
    @Override
    public int compare(final Object first, final Object second) {
        // Both arguments must be MGContentsManager.MGDLFileItem, or this cast throws
        // ClassCastException. Only their fileName strings take part in the ordering.
        final MGContentsManager.MGDLFileItem firstItem = (MGContentsManager.MGDLFileItem) first;
        final MGContentsManager.MGDLFileItem secondItem = (MGContentsManager.MGDLFileItem) second;

        String firstName = firstItem.fileName;
        String secondName = secondItem.fileName;

        for (PartialComparator pc : comparators) {
            pc.update(firstName, secondName);
            if (pc.hasMatch()) return pc.resolveOrder();
        }
        // Fallback used when no helper matched either name: plain lexicographic order of the whole
        // paths.
        return firstName.compareTo(secondName);
    }

    /**
     * Builds the helper chain, with the first three filters delegating to MGContentsManager
     * predicates. When FIXED_LAYOUT_JPEG is true only the name-based filters are installed, so
     * numbered files fall through to plain string order.
     */
    public EpubFileListComparator(final boolean FIXED_LAYOUT_JPEG) {

        final PartialComparator loadingFilter = new PartialComparator() {

            @Override
            protected final boolean matches(final String input) {
                return MGContentsManager.isLoadingFile(input);
            }
        };

        final PartialComparator dummyMediumFilter = new PartialComparator() {

            @Override
            protected final boolean matches(final String input) {
                return MGContentsManager.isDummyMediumFile(input);
            }
        };
        final PartialComparator layerFilter = new PartialComparator() {

            @Override
            protected final boolean matches(final String input) {
                return MGContentsManager.isLayerFile(input);
            }
        };
        final PartialComparator coverFilter = new PartialComparator() {
            @Override
            protected final boolean matches(final String input) {
                // Substring test anywhere in the path, so a directory whose name contains "cover"
                // also qualifies.
                if (input.contains("cover")) return true;
                return false;
            }
        };
        final PartialComparator copyrightFilter = new PartialComparator() {
            @Override
            protected final boolean matches(final String input) {
                if (input.contains("copyright")) return true;
                return false;
            }
        };
        final PartialComparator containerFilter = new PartialComparator() {
            @Override
            protected final boolean matches(final String input) {
                // Looks for the container file path anywhere in the name, whereas the opf and ncx
                // filters below test only the suffix.
                if (input.contains("META-INF/container.xml.enc")) return true;
                return false;
            }
        };
        final PartialComparator opfFilter = new PartialComparator() {
            @Override
            protected final boolean matches(final String input) {
                if (input.endsWith(".opf.enc")) return true;
                return false;
            }
        };
        final PartialComparator ncxFilter = new PartialComparator() {
            @Override
            protected final boolean matches(final String input) {
                if (input.endsWith(".ncx.enc")) return true;
                return false;
            }
        };

        // Catches names with no digit at all. These sort ahead of any numbered file that reaches
        // this helper, and among themselves by string.
        final PartialComparator nonDigitsFilter = new PartialComparator() {

            @Override
            protected final boolean matches(final String input) {
                return nonDigitsPattern.matcher(input).matches();
            }
        };

        final PartialComparator infoFilter = new PartialComparator() {

            @Override
            protected final boolean matches(final String input) {
                return MGContentsManager.isInfoFile(input);
            }
        };

        final IntegerPatternPartialComparator volumeComparator =
                new IntegerPatternPartialComparator(volumeNumberPattern);
        // Page numbers come from pageNumberPattern, with ipPageNumberPattern as the fallback for
        // the other name. For example, "img/01_abc_2_3_15.jpg" gives 15 and "img/p-012.jpg" gives
        // 12, so the result is 3 and the p-file sorts first.
        final IntegerPatternPartialComparator pageComparator =
                new DoubleIntegerPatternPartialComparator(pageNumberPattern,
                        ipPageNumberPattern) {
                };
        final IntegerPatternPartialComparator ipPageComparator =
                new IntegerPatternPartialComparator(ipPageNumberPattern);

        comparators.add(loadingFilter);
        comparators.add(dummyMediumFilter);
        comparators.add(layerFilter);
        comparators.add(coverFilter);
        comparators.add(copyrightFilter);
        comparators.add(containerFilter);
        comparators.add(opfFilter);
        comparators.add(ncxFilter);
        comparators.add(nonDigitsFilter);
        comparators.add(infoFilter);
        // ipPageComparator handles the pairs where neither name fit pageNumberPattern and compares
        // both names by the i/p pattern.
        if (!FIXED_LAYOUT_JPEG) {
            comparators.add(volumeComparator);
            comparators.add(pageComparator);
            comparators.add(ipPageComparator);
        }
    }
}
