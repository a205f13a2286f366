package com.talbeza.bookreader.container;

/**
 * Properties of the content attribute of a viewport meta element.
 *
 * <h2>Meta element</h2>
 * WEB page author can include a meta element in HTML.
 * <pre>
 * &lt;meta name="viewport" content="width=device-width, user-scalable=no" /&gt;
 * </pre>
 * or, for example:
 * <pre>
 * &lt;meta name="viewport" content="width=1024,initial-scale=1.0,minimum-scale=1.0,maximum-scale=1.0,user-scalable=true" /&gt;
 * </pre>
 * <p>
 * Here is brief summary.
 * <ul>
 * <li>{@link #mWidth}: width of HTML document in CSS pixel. The range is {@code 1...10000}.<br>
 * <li>{@link #mHeight}: height of HTML document in CSS pixel. The range is {@code 1...10000}.<br>
 * <li>{@link #mInitialScale}: initial scale factor for the page. The range is {@code 0.1...10.0}.<br>
 * <li>{@link #mMinimumScale}: minimum scale factor for the page. The range is {@code 0.1...10.0}.<br>
 * <li>{@link #mMaximumScale}: maximum scale factor for the page. The range is {@code 0.1...10.0}.<br>
 * <li>{@link #mUserScalable}: flag whether the page is scalable by user.
 * <li>{@link #mTargetDensityDpi}: target density in DPI. This value is not parsed.
 * </ul>
 */
public class ViewportProperties {

    /**
     * If <i>width</i> or <i>height</i> property is <i>device-width</i>, the corresponding value is
     * this value. see {@link #parseValueAsLength(String)}.
     */
    public static final double DEVICE_WIDTH = -1.0;

    /**
     * If <i>width</i> or <i>height</i> property is <i>device-height</i>, the corresponding value is
     * this value. see {@link #parseValueAsLength(String)}.
     */
    public static final double DEVICE_HEIGHT = -2.0;

    private static final String NAME_WIDTH            = "width";
    private static final String NAME_HEIGHT           = "height";
    private static final String NAME_INITIAL_SCALE    = "initial-scale";
    private static final String NAME_MINIMUM_SCALE    = "minimum-scale";
    private static final String NAME_MAXIMUM_SCALE    = "maximum-scale";
    private static final String NAME_USER_SCALABLE    = "user-scalable";
    private static final String NAME_TARGET_DENSITY_DPI = "target-densityDpi";

    private static final String VALUE_TYPE_DEVICE_WIDTH  = "device-width";
    private static final String VALUE_TYPE_DEVICE_HEIGHT = "device-height";
    private static final String VALUE_TYPE_YES           = "yes";
    private static final String VALUE_TYPE_NO            = "no";

    /**
     * Unset values are NaN, and null for mUserScalable. setProperty stores only non-NaN results,
     * so NaN always means the property was absent or rejected. The parse helpers clamp stored
     * numbers to at least 0.1, or to DEVICE_WIDTH or DEVICE_HEIGHT, so no field holds -0.0 and ==
     * in equals agrees with doubleToLongBits in hashCode.
     */
    private double mWidth        = Double.NaN;
    private double mHeight       = Double.NaN;
    private double mInitialScale = Double.NaN;
    private double mMinimumScale = Double.NaN;
    private double mMaximumScale = Double.NaN;
    private Boolean mUserScalable = null;
    private double mTargetDensityDpi = Double.NaN;

    /**
     * Fields compare through the NaN-aware helper, so two objects parsed from the same content are
     * equal, including their unset fields.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if( !(o instanceof ViewportProperties) ) {
            return false;
        }
        ViewportProperties other = (ViewportProperties)o;
        if(! equals(mWidth, other.mWidth)) {
            return false;
        }
        if(! equals(mHeight, other.mHeight)) {
            return false;
        }
        if(! equals(mInitialScale, other.mInitialScale)) {
            return false;
        }
        if(! equals(mMinimumScale, other.mMinimumScale)) {
            return false;
        }
        if(! equals(mMaximumScale, other.mMaximumScale)) {
            return false;
        }
        if(! equals(mTargetDensityDpi, other.mTargetDensityDpi)) {
            return false;
        }
        if(mUserScalable == null) {
            return other.mUserScalable == null;
        }
        return mUserScalable.equals(other.mUserScalable);
    }

    /**
     * doubleToLongBits maps every NaN to one bit pattern, so unset fields hash alike and stay
     * consistent with equals.
     */
    @Override
    public int hashCode() {
        // Multiply the running value by 31 and XOR in the bits of each field.
        long result = Double.doubleToLongBits(mWidth);
        result = result * 31L ^ Double.doubleToLongBits(mHeight);
        result = result * 31L ^ Double.doubleToLongBits(mInitialScale);
        result = result * 31L ^ Double.doubleToLongBits(mMinimumScale);
        result = result * 31L ^ Double.doubleToLongBits(mMaximumScale);
        result = result * 31L ^ Double.doubleToLongBits(mTargetDensityDpi);
        if(mUserScalable != null) {
            result = result * 31L ^ mUserScalable.hashCode();
        }
        return (int)(result ^ (result >>> 32));
    }

    public double getWidth() {
        return mWidth;
    }

    public double getHeight() {
        return mHeight;
    }

    public double getInitialScale() {
        return mInitialScale;
    }

    public double getMinimumScale() {
        return mMinimumScale;
    }

    public double getMaximumScale() {
        return mMaximumScale;
    }

    public Boolean getUserScalable() {
        return mUserScalable;
    }

    public double getTargetDensityDpi() {
        return mTargetDensityDpi;
    }

    private void parseContent(String string) {
        // Each pass skips delimiters and hands parseProperty a non-delimiter start. parseProperty
        // always returns an index past it, so the loop advances and ends. An empty string makes no
        // pass and leaves every field unset.
        for(int i = 0, n = string.length(); i < n;) {
            for(; i < n; i++) {
                if(! isDelimiter( string.charAt(i) )) {
                    break;
                }
            }
            if(i < n) {
                i = parseProperty(string, i);
            }
        }
    }

    /**
     * Reads one "name = value" item and returns the index where the next scan begins. A name with
     * no value before ',', ';' or the end is dropped. Example: "width = device-width,
     * user-scalable=no" from 0 gives name "width" and value "device-width", and returns 20, the
     * comma.
     */
    private int parseProperty(String string, int index) {
        int i = index;
        int n = string.length();

        for(; i < n; i++) {
            if(isDelimiter( string.charAt(i) )) {
                break;
            }
        }
        if(i >= n) {
            return i;
        } else if(isSeparator( string.charAt(i) )) {
            return i;
        }
        String name = string.substring(index, i);

        // Everything up to this item's '=' is skipped, not only whitespace, so "width foo=3" sets
        // width to 3.
        for(; i < n; i++) {
            if(isSeparatorOrEqual( string.charAt(i) )) {
                break;
            }
        }
        if(i >= n) {
            return i;
        } else if(isSeparator( string.charAt(i) )) {
            return i;
        }
        // Step past the '=' itself.
        i++;

        // Repeated '=' and whitespace are skipped, so "width==3" still yields "3".
        for(; i < n; i++) {
            if(! isWhitespaceOrEqual( string.charAt(i) )) {
                break;
            }
        }
        if(i >= n) {
            return i;
        } else if(isSeparator( string.charAt(i) )) {
            return i;
        }
        // The character at i is not a delimiter here, so the value is never empty.
        int j = i;

        for(; j < n; j++) {
            if(isDelimiter( string.charAt(j) )) {
                break;
            }
        }
        String value = string.substring(i, j);

        setProperty(name, value);

        return j;
    }

    /**
     * Names match case-insensitively, and unknown names are ignored. A NaN result keeps the
     * earlier value, so among duplicates the last acceptable one wins: "width=500,width=-1" keeps
     * 500.
     */
    private void setProperty(String name, String value) {
        if( NAME_WIDTH.equalsIgnoreCase(name) ) {
            double d = parseValueAsLength(value);
            if(! Double.isNaN(d)) {
                mWidth = d;
            }
        } else if( NAME_HEIGHT.equalsIgnoreCase(name) ) {
            double d = parseValueAsLength(value);
            if(! Double.isNaN(d)) {
                mHeight = d;
            }
        } else if( NAME_INITIAL_SCALE.equalsIgnoreCase(name) ) {
            double d = parseValueAsScale(value);
            if(! Double.isNaN(d)) {
                mInitialScale = d;
            }
        } else if( NAME_MINIMUM_SCALE.equalsIgnoreCase(name) ) {
            double d = parseValueAsScale(value);
            if(! Double.isNaN(d)) {
                mMinimumScale = d;
            }
        } else if( NAME_MAXIMUM_SCALE.equalsIgnoreCase(name) ) {
            double d = parseValueAsScale(value);
            if(! Double.isNaN(d) ) {
                mMaximumScale = d;
            }
        } else if( NAME_USER_SCALABLE.equalsIgnoreCase(name) ) {
            Boolean b = parseValueAsScalability(value);
            if(b != null) {
                mUserScalable = b;
            }
        } else if( NAME_TARGET_DENSITY_DPI.equalsIgnoreCase(name) ) {
            // do nothing
        }
    }

    /**
     * Parse viewport string.
     *
     * @param  viewport content value of the &lt;meta name="viewport" content="..."&gt;
     * @return ViewportProperties object that includes partial result even if viewport string is vague
     */
    public static ViewportProperties parse(String viewport) {
        ViewportProperties result = new ViewportProperties();
        // viewport must not be null, because parseContent calls length() on it.
        result.parseContent(viewport);
        return result;
    }

    /**
     * Unlike ==, NaN equals NaN here, so two unset fields compare equal.
     */
    private static boolean equals(double a, double b) {
        if( Double.isNaN(a) ) {
            return Double.isNaN(b);
        }
        return a == b;
    }

    private static boolean isSeparatorOrEqual(int c) {
        return isSeparator(c) || (c == (int)'=');
    }

    private static boolean isWhitespaceOrEqual(int c) {
        return isWhitespace(c) || (c == (int)'=');
    }

    /**
     * '=' counts as a delimiter, so a name ends at '=' even with no whitespace before it.
     */
    private static boolean isDelimiter(int c) {
        return isSeparator(c) || isWhitespaceOrEqual(c);
    }

    /**
     * <h3>length = device-width | device-height | number</h3>
     * <ul>
     * <li>If value is {@code device-width}, returns {@link #DEVICE_WIDTH}.
     * <li>If value is {@code device-height}, returns {@link #DEVICE_HEIGHT}.
     * <li>If value is unparsable, returns {@code 1.0}.
     * <li>If value is lesser than 0, returns NaN.
     * <li>If value is lesser than 1, returns {@code 1.0}.
     * <li>If value is greater than 10000, returns {@code 10000.0}.
     * <li>Otherwise, returns parsed value.
     * </ul>
     *
     * @param  value content of viewport content property
     * @return length, DEVICE_WIDTH, DEVICE_HEIGHT or NaN
     */
    private static double parseValueAsLength(String value) {
        if( VALUE_TYPE_DEVICE_WIDTH.equalsIgnoreCase(value) ) {
            return DEVICE_WIDTH;
        }
        if( VALUE_TYPE_DEVICE_HEIGHT.equalsIgnoreCase(value) ) {
            return DEVICE_HEIGHT;
        }
        // Double.parseDouble also accepts forms such as "NaN", "Infinity" or "3e2". "NaN" passes
        // both checks below and comes back NaN, so the property stays unset. "Infinity" clamps to
        // 10000.0.
        double result;
        try {
            result = Double.parseDouble(value);
        } catch(NumberFormatException e) {
            return 1.0;
        }
        if(result < 0.0) {
            return Double.NaN;
        }
        // Example: "0.5" gives 1.0, "320" gives 320.0 and "20000" gives 10000.0.
        return Math.min(Math.max(result, 1.0), 10000.0);
    }

    /**
     * <h3>scale = yes | device-width | device-height | number</h3>
     * <ul>
     * <li>If value is {@code yes}, returns 1.0.
     * <li>If value is {@code device-width} or {@code device-height}, returns 10.0.
     * <li>If value is unparsable, returns 0.1.
     * <li>If value is lesser than 0, returns NaN.
     * <li>If value is lesser than 0.1, returns 0.1.
     * <li>If value is greater than 10.0, returns 10.0.
     * <li>Otherwise, returns parsed value.
     * </ul>
     *
     * @param  value content of viewport content property
     * @return scale factor or NaN
     */
    private static double parseValueAsScale(String value) {
        if( VALUE_TYPE_YES.equalsIgnoreCase(value) ) {
            return 1.0;
        }
        if( VALUE_TYPE_DEVICE_WIDTH.equalsIgnoreCase(value) ) {
            return 10.0;
        }
        if( VALUE_TYPE_DEVICE_HEIGHT.equalsIgnoreCase(value) ) {
            return 10.0;
        }
        double result;
        try {
            result = Double.parseDouble(value);
        } catch(NumberFormatException e) {
            return 0.1;
        }
        if(result < 0.0) {
            return Double.NaN;
        }
        // Example: "0.05" gives 0.1, "2.5" gives 2.5 and "15" gives 10.0. "NaN" gives NaN, as for
        // lengths.
        return Math.min(Math.max(result, 0.1), 10.0);
    }

    /**
     * <h3>scalability = yes | no | device-width | device-height | real value</h3>
     *
     * <table border="1">
     * <tr><th>Condition</th><th>Result</th></tr>
     * <tr><td>{@code yes}             </td><td>{@code true}  </td></tr>
     * <tr><td>{@code no}              </td><td>{@code false} </td></tr>
     * <tr><td>{@code device-width}    </td><td>{@code true}  </td></tr>
     * <tr><td>{@code device-height}   </td><td>{@code true}  </td></tr>
     * <tr><td>{@code -1 < x < 1}      </td><td>{@code false} </td></tr>
     * <tr><td>{@code x <= -1, 1 <= x} </td><td>{@code true}  </td></tr>
     * <tr><td>unparsable              </td><td>{@code false} </td></tr>
     * </table>
     * @param  value content of viewport content property
     * @return scalability
     */
    private static boolean parseValueAsScalability(String value) {
        if( VALUE_TYPE_YES.equalsIgnoreCase(value) ) {
            return true;
        }
        if( VALUE_TYPE_DEVICE_WIDTH.equalsIgnoreCase(value) ) {
            return true;
        }
        if( VALUE_TYPE_DEVICE_HEIGHT.equalsIgnoreCase(value) ) {
            return true;
        }
        if( VALUE_TYPE_NO.equalsIgnoreCase(value) ) {
            return false;
        }
        double result;
        try {
            result = Double.parseDouble(value);
        } catch(NumberFormatException e) {
            return false;
        }
        // NaN fails both comparisons, so "NaN" gives false. Example: "0.5" gives false, while "1"
        // and "-2" give true.
        return (result <= -1.0) || (1.0 <= result);
    }

    private static boolean isSeparator(int c) {
        return (c == (int)',') || (c == (int)';');
    }

    private static boolean isWhitespace(int c) {
        // Only these four ASCII characters count as whitespace. Others, such as form feed, become
        // part of a name or value.
        return (c == '\t') || (c == '\n') || (c == '\r') || (c == ' ');
    }
}
