package com.talbeza.android.sh_naruto.common.util;

import com.talbeza.android.sh_naruto.common.MGContentsManager;

import java.util.regex.Pattern;

/**
 * 本文ファイルリストのソート比較対象を備えた比較用Comparator
 */
public class EpubJpegFileListComparator extends EpubFileListComparator {

    /**
     * Redeclared because the parent's patterns are private and cannot be seen from this class; the
     * values are the same.
     */
    private static final Pattern nonDigitsPattern = Pattern.compile("^\\D+\\z");
    private static final Pattern volumeNumberPattern = Pattern.compile("^.*/(\\d+)_(\\D+_)+\\D+\\z");
    private static final Pattern pageNumberPattern = Pattern.compile("^.*/\\d+_\\D+_[_\\d]+_(\\d+)C?\\.\\D+\\z");
    private static final Pattern ipPageNumberPattern = Pattern.compile("^.*/[iIpP][-_](\\d+)\\.\\D+\\z");
    /**
     * Matches a two-level path such as "x/abc_1_25_def.ghi/3.jpg.enc" and captures the second
     * number in the directory name, here 25, not the file's own number.
     */
    private static final Pattern jpegPageNumberPattern = Pattern.compile("^.*/\\D+_\\d+_(\\d+)_\\D+\\.\\D+/\\d+\\.\\D+\\.\\D+\\z");

    public EpubJpegFileListComparator(final boolean FIXED_LAYOUT_JPEG) {
        super(FIXED_LAYOUT_JPEG);
        // Either way the parent's chain is dropped, so only the helpers added below take effect.
        if(FIXED_LAYOUT_JPEG) {
            //固定JPEGだけ確認しているので、Jpeg判定コンストラクタ呼び出し前に
            //すでにあるもの／存在しなくても良いものを削除
            comparators.clear();
        } else {
            //既存のコンストラクタ内で不必要なものを削除
            comparators.clear();
        }
        //固定JPEG対応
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
        final PartialComparator configurationFilter = new PartialComparator() {
            @Override
            protected final boolean matches(final String input) {
                if (input.contains("configuration_pack.json.enc")) return true;
                return false;
            }
        };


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
        final IntegerPatternPartialComparator pageComparator =
                new DoubleIntegerPatternPartialComparator(pageNumberPattern,
                        ipPageNumberPattern) {
                };
        final IntegerPatternPartialComparator ipPageComparator =
                new IntegerPatternPartialComparator(ipPageNumberPattern);
        final IntegerPatternPartialComparator jpegPageComparator =
                new IntegerPatternPartialComparator(jpegPageNumberPattern);

        comparators.add(loadingFilter);
        comparators.add(dummyMediumFilter);
        comparators.add(layerFilter);
        comparators.add(coverFilter);
        comparators.add(copyrightFilter);
        comparators.add(configurationFilter);
        comparators.add(nonDigitsFilter);
        comparators.add(infoFilter);
        // With FIXED_LAYOUT_JPEG true, none of the four numeric helpers are installed and numbered
        // pages fall to the string fallback. jpegPageComparator runs last and only decides pairs
        // that no earlier numeric pattern handled.
        if (!FIXED_LAYOUT_JPEG) {
            comparators.add(volumeComparator);
            comparators.add(pageComparator);
            comparators.add(ipPageComparator);
            comparators.add(jpegPageComparator);
        }
    }
}
