package com.talbeza.bookreader.container.cfi;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * Parser for a part of EPUB canonical fragment identifiers (CFI for short).
 * <p>
 * A fragment identifier has the form {@code epubcfi(...)}. A path consists of steps:
 * <pre>
 * step      -&gt; '/' index [assertion]
 * assertion -&gt; '[' text ']'
 * </pre>
 * Inside an assertion, a '^' caret escapes the following character.
 * <p>
 * Escape() function escapes  '[', ']', ',', ';', '^', '(', ')' as:
 * <pre>
 * path_string.replaceAll( "([\\[\\],;^\\(\\)])", "^$1" )
 * </pre>
 */
public final class CfiParser {

    // \[(\^.|[^^])*?\]!
    // \[      [
    // (\^.    mark-up character pair (e.g. "^x")
    // |       or
    // [^^]    single character but not caret
    // )*?     zero or more
    // \]      ]
    // !
    private static final Pattern XML_ID_ASSERTION_PATTERN = Pattern.compile("\\[(\\^.|[^^])*?\\]!");

    // (\^.|\[(?:\^.|[^\^])*?\])|,
    // group1: escaped character "^x" or bracketed assertion "[...]". (x is any character)
    // ,       part separator
    private static final Pattern EPUB_CFI_DELIMITER_PATTERN = Pattern.compile("(\\^.|\\[(?:\\^.|[^\\^])*?\\])|,");
    /**
     * EPUB CFI prefix.
     */
    public static final String FRAGMENT_PREFIX = "epubcfi(";

    /**
     * EPUB CFI suffix.
     */
    public static final String FRAGMENT_SUFFIX = ")";

    private final String mSource;

    // Index in source where parsing is at.
    private int mIndex;

    private CfiParser(String source) {
        if(source == null) {
            throw new NullPointerException();
        }
        mSource = source;
        mIndex = 0;
    }

    private StepsAndRemainder parseBeginningStepsOfPath() throws CfiSyntaxException {
        List<Step> spinePathSteps = parseStepsUntilExclamation();
        // mIndex rests on the '!' here, so this skips it. The remainder may be empty: "/6!" gives
        // "".
        mIndex++;
        String remainder = mSource.substring(mIndex);
        return new StepsAndRemainder(spinePathSteps, remainder);
    }

    private List<Step> parseStepsUntilExclamation() throws CfiSyntaxException {
        ArrayList<Step> steps = new ArrayList<>();
        // parseStep either throws or consumes at least the '/', so this loop always ends.
        while(mIndex < mSource.length() && mSource.charAt(mIndex) != '!') {
            steps.add(parseStep());
        }
        // Reaching the end means no '!' was found. A '!' with no step before it, as in "!/4", is
        // rejected too.
        if(mIndex >= mSource.length()) {
            // "!" is not found
            throw new CfiSyntaxException();
        } else if(steps.isEmpty()) {
            throw new CfiSyntaxException();
        }
        return steps;
    }

    private Step parseStep() throws CfiSyntaxException {
        // Any other character where a step should begin throws, such as the ':' in "/6:3!".
        if(mIndex >= mSource.length() || mSource.charAt(mIndex) != '/') {
            throw new CfiSyntaxException();
        }
        mIndex++;

        int index = parseInteger();

        String assertion = null;
        if(mIndex < mSource.length() && mSource.charAt(mIndex) == '[') {
            mIndex++;
            assertion = parseAssertion();
            // parseAssertion stops at the first unescaped ']' or at the end. Stopping at the end
            // means the bracket was never closed.
            if(mIndex >= mSource.length() || mSource.charAt(mIndex) != ']') {
                throw new CfiSyntaxException();
            }
            mIndex++;
        }
        return new Step(index, assertion);
    }

    private int parseInteger() throws CfiSyntaxException {
        int start = mIndex;
        // A leading '+' or '-' is not consumed, so "/-1" fails with an empty number.
        while(mIndex < mSource.length() && isDigit(mSource.charAt(mIndex))) {
            mIndex++;
        }
        // Only digits were consumed, but the string may be empty or overflow.
        try {
            return Integer.parseInt(mSource.substring(start, mIndex));
        } catch(NumberFormatException e) {
            throw new CfiSyntaxException(e);
        }
    }

    private String parseAssertion() throws CfiSyntaxException {
        StringBuilder buf = new StringBuilder();
        // An escaped ']' is consumed before this check sees it. Example: "a^]b]" yields "a]b" and
        // leaves mIndex on the final ']'.
        while(mIndex < mSource.length() && mSource.charAt(mIndex) != ']') {
            if(mSource.charAt(mIndex) == '^') {
                // Consume the caret. (Do not add) and unescape the next char that might be another
                // caret or a mark-up character.
                mIndex++;
                if(mIndex >= mSource.length()) {
                    throw new CfiSyntaxException();
                }
            }
            buf.append(mSource.charAt(mIndex));
            mIndex++;
        }
        return buf.toString();
    }

    private boolean isDigit(char c) {
        // Only ASCII digits count, unlike Character.isDigit, which also accepts digits of other
        // scripts.
        return '0' <= c && c <= '9';
    }

    // ----------------------------------------------------------------------
    // Static
    // ----------

    /**
     * <p>
     * Parse the steps before the first {@code !} in the path.
     * For example, for the path {@code /6/4[chap01ref]!/4/2/1:3}, this method returns the steps
     * {@code /6, /4[chap01ref]} and the remainder {@code /4/2/1:3}.
     * <p>
     * The path must have at least one step followed by {@code !}. This method does not do
     * semantic check.
     *
     * @param  path  fragment identifier without prefix and suffix
     * @return steps and remainder
     * @throws CfiSyntaxException  thrown if fragment identifier's syntax does not follow spec.
     */
    public static StepsAndRemainder parseBeginningStepsOfPath(String path) throws CfiSyntaxException {
        CfiParser reader = new CfiParser(path);
        return reader.parseBeginningStepsOfPath();
    }

    public static StepsAndRemainder parseBeginningStepsOfFragment(String fragment) throws CfiSyntaxException {
        if(! isEpubCfi(fragment)) {
            throw new CfiSyntaxException();
        }
        // isEpubCfi guarantees both prefix and suffix, so these bounds never cross. "epubcfi()"
        // gives an empty path, which then fails for lack of '!'.
        String path = fragment.substring(FRAGMENT_PREFIX.length(), fragment.length() - FRAGMENT_SUFFIX.length());
        return parseBeginningStepsOfPath(path);
    }

    /**
     * Escape unchunked resource file path.
     * Escapes '[', ']', ',', ';', '^', '(', and ')' characters by adding caret.
     *
     * @param  path  text for the fragment identifier.
     * @return escaped string which can be used for fragment identifier.
     */
    public static String escape(String path) {
        // "$1" puts the matched character back after the caret: "a[1].xhtml" becomes
        // "a^[1^].xhtml". parseAssertion reverses this.
        return path.replaceAll( "([\\[\\],;^\\(\\)])", "^$1" );
    }

    /**
     * Check if the given cfi has a range, i.e. consists of a shared path, a start and an end part.
     *
     * @param  cfi  EPUB CFI fragment string with prefix and suffix. e.g. "epubcfi(/6/4!/4,/2/1:0,/4/1:5)"
     * @return true if cfi is in range format. Otherwise false.
     */
    public static boolean hasRange(@NonNull String cfi) {
        // Exactly three parts are needed: the shared path, the start and the end.
        return splitCfiRange(cfi).size() == 3;
    }

    /**
     * Remove XML ID assertion.
     * Replaces the text from the first '[' up to the nearest following "]!" with "!".
     *
     * @param cfi epub cfi
     * @return If the CFI is valid, return the cfi with the assertion removed. otherwise return the argument.
     */
    @NonNull
    public static String removeAssertion(@NonNull String cfi) {
        if(!isEpubCfi(cfi)) {
            return cfi;
        }
        Matcher matcher = XML_ID_ASSERTION_PATTERN.matcher(cfi);
        // The replacement "!" holds no '$' or backslash, so it is inserted literally. Example:
        // "epubcfi(/6/4[chap01ref]!/4/2/1:3)" becomes "epubcfi(/6/4!/4/2/1:3)".
        return matcher.replaceFirst("!");
    }

    /**
     * Rearrange a range cfi.
     * The shared path is joined with the start and the end part, and the range is split again
     * at the last '/' within their common prefix.
     *
     * @param cfiRange range cfi. (e.g. "epubcfi(/6/4!/4,/2/1:0,/4/1:5)" )
     * @return Returns the rearranged cfi if cfiRange has a range. otherwise cfiRange.
     */
    @NonNull
    public static String rearrangeCfiRange(@NonNull String cfiRange) {
        final ArrayList<String> subCfis = splitCfiRange(cfiRange);
        if(subCfis.size() != 3) {
            return cfiRange;
        }
        // Both full paths begin with the same shared part, so the prefix cut from a also fits b.
        final String a = subCfis.get(0) + subCfis.get(1);
        final String b = subCfis.get(0) + subCfis.get(2);
        int pos = 0;
        // Splitting only at a '/' keeps step numbers whole: "/4/10" and "/4/12" share "/4/1" but
        // split after "/4". pos stays 0 when no later '/' is shared, which gives an empty shared
        // path.
        for(int i = 0, length = Math.min(a.length(), b.length()); i < length; i++) {
            if(a.charAt(i) != b.charAt(i)) {
                break;
            }
            if(a.charAt(i) == '/') {
                pos = i;
            }
        }
        // Example: "epubcfi(/6/4!,/4/2/1:0,/4/4/1:5)" becomes "epubcfi(/6/4!/4,/2/1:0,/4/1:5)".
        String result = FRAGMENT_PREFIX;
        result += a.substring(0, pos);
        result += ",";
        result += a.substring(pos);
        result += ",";
        result += b.substring(pos);
        result += FRAGMENT_SUFFIX;
        return result;
    }

    /**
     * Check cfi string may be EPUB CFI.
     *
     * @param cfi string. (e.g. "epubcfi(/2/4)")
     * @return If cfi is EPUB CFI, return true. Otherwise return false.
     */
    private static boolean isEpubCfi(@NonNull String cfi) {
        return cfi.startsWith("epubcfi(") && cfi.endsWith(")");
    }

    /**
     * Split the inside of a cfi at its part separators (',').
     * Separators that are escaped or inside an assertion do not split. The separators are not
     * included in the parts.
     * @param cfi  EPUB CFI fragment string with prefix and suffix.
     *             eg.: 'epubcfi(/6/2[cover]/96/1[p_2fviwz]/1/48,,:10,:30)'
     * @return an ArrayList of the parts, empty if cfi is not EPUB CFI
     */
    @NonNull
    private static ArrayList<String> splitCfiRange(@NonNull String cfi) {
        ArrayList<String> result = new ArrayList<String>();
        if(!isEpubCfi(cfi)) {
            return result;
        }

        final String src = cfi.substring(FRAGMENT_PREFIX.length(), cfi.length() - FRAGMENT_SUFFIX.length());

        final Matcher matcher = EPUB_CFI_DELIMITER_PATTERN.matcher(src);

        int head = 0;
        StringBuilder builder = new StringBuilder();
        while(matcher.find()) {
            // Escaped characters and bracketed assertions are copied whole, so a ',' inside them
            // never splits.
            if(matcher.group(1) != null) {
                builder.append(src.substring(head, matcher.end()));
            } else {
                // An unescaped ',' closes the current part. An empty part between two commas is
                // kept.
                builder.append(src.substring(head, matcher.start()));
                result.add(builder.toString());
                builder.setLength(0);
            }
            head = matcher.end();
        }

        // Add the rest after the last separator
        if(head < src.length()) {
            builder.append(src.substring(head));
        }
        // A trailing empty part after a final ',' is dropped, so "epubcfi(/6,/2,)" gives two
        // parts, not three.
        if(builder.length() > 0) {
            result.add(builder.toString());
        }

        return result;
    }
}
