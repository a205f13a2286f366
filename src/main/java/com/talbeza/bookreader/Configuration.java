package com.talbeza.bookreader;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.container.PageLayout;

/**
 * This class is a container of various configuration items that can be applied to a BookReader (such
 * as font size, line height, margins and colors).
 */
public final class Configuration {
    /**
     * Instance fields may use the static defaults declared further down, because class
     * initialization finishes before any instance is built. The default foreground and background
     * colors both have alpha 0.
     */
    private int mForegroundColor = DEFAULT_FOREGROUND_COLOR;
    private int mBackgroundColor = DEFAULT_BACKGROUND_COLOR;
    /**
     * The default selection background has alpha 0x80 (128 of 255, about half opacity), so
     * selected text stays visible under it. A custom value is stored without checking its alpha.
     */
    private int mSelectionBackgroundColor = DEFAULT_SELECTION_BACKGROUND_COLOR;
    /**
     * The default is 0xFF000000 | DEFAULT_FOREGROUND_COLOR. The OR forces alpha to 0xFF and keeps
     * the RGB of the foreground default, so with the current default it is 0xFF000000, opaque
     * black. Changing DEFAULT_FOREGROUND_COLOR changes this default too.
     */
    private int mSelectionForegroundColor = DEFAULT_SELECTION_FOREGROUND_COLOR;
    /**
     * Percentage of the book's own font size: 100 keeps it and 150 makes text one and a half times
     * larger. setFontSize rejects 0 and negatives but sets no upper bound.
     */
    private int mFontSize = DEFAULT_FONT_SIZE_PERCENTAGE;
    /**
     * Defaults to -1.0f. setLineHeight stores any float, zero and negatives included, without a
     * check.
     */
    private float mLineHeight = DEFAULT_LINE_HEIGHT;
    private String mStandardFontFamily = "";
    private String mSerifFontFamily = "";
    private String mSansSerifFontFamily = "";
    /**
     * Reflowable books show a two-page spread in landscape unless this is changed.
     */
    private LandscapeSyntheticSpread mLandscapeSyntheticSpread = LandscapeSyntheticSpread.DOUBLE;
    private GutterDisplayMode mGutterDisplayMode = GutterDisplayMode.DEPEND_ON_CONTENT;
    private Axis mPageAlignmentDirection = DEFAULT_PAGE_ALIGNMENT_DIRECTION;
    /**
     * setMargin replaces null with a fresh MarginSet, so this field is never null. getMargin
     * returns this same instance rather than a copy, and setMargin stores the caller's instance as
     * given.
     */
    private MarginSet mMargins = new MarginSet();
    /**
     * Gap between pages in pixels, 10 by default.
     */
    private int mInterPageSpace = DEFAULT_INTERPAGE_SPACE;

    private boolean mLockScrollDirection = false;
    private FontFace mFontFace = FontFace.AUTHOR;
    /**
     * The default 0xFFFFFFFF is opaque white. applyOmfDisplaySettings replaces it with 0xFF3B3B3B.
     */
    private int mBlankSpaceColor = DEFAULT_BLANK_SPACE_COLOR;
    private int mLinkForegroundColor = DEFAULT_LINK_FOREGROUND_COLOR;
    private boolean mShowsHeader = true;
    private boolean mShowsPageNumber = true;
    /**
     * -1 marks the header text size as invalid. setHeaderTextSize stores any int without a check.
     */
    private int mHeaderTextSize = -1;
    private String mHeaderFontFamily = "";
    private MediaPlayerType mAudioPlayingType = MediaPlayerType.INTERNAL_ALWAYS;
    private MediaPlayerType mVideoPlayingType = MediaPlayerType.INTERNAL_ALWAYS;
    /**
     * Backs the contents preview page count. It is 0 until set, and the setter accepts any int,
     * negatives included.
     */
    private int mPageCount = 0;
    /**
     * Search hit defaults: the focused background is 0xFF000000|0x00FF00 = 0xFF00FF00 (opaque
     * green). The unfocused background is 0xFF000000|0xFFFF00 = 0xFFFFFF00 (opaque yellow). Both
     * foregrounds are 0xFF000000.
     */
    private int mSearchHitFocusedBackgroundColor = DEFAULT_SEARCH_HIT_FOCUSED_BACKGROUND_COLOR;
    private int mSearchHitFocusedForegroundColor = DEFAULT_SEARCH_HIT_FOCUSED_FOREGROUND_COLOR;
    private int mSearchHitUnfocusedBackgroundColor = DEFAULT_SEARCH_HIT_UNFOCUSED_BACKGROUND_COLOR;
    private int mSearchHitUnfocusedForegroundColor = DEFAULT_SEARCH_HIT_UNFOCUSED_FOREGROUND_COLOR;
    /**
     * Meant to hold CSS declarations, but the setter stores the text without validating it. The
     * default is the empty string.
     */
    private String mUserStyleSheet = "";
    /**
     * The two scroll indicators and the loading image get no default and stay null until their
     * setters are called. The setters keep the caller's object itself, so later changes to that
     * object show through.
     */
    private Drawable mHorizontalScrollIndicator;
    private Drawable mVerticalScrollIndicator;
    private Bitmap mLoadingImage;

    /**
     * PageLayout.DEFAULT until changed. applyOmfDisplaySettings sets PageLayout.CENTER.
     */
    private PageLayout mPageLayout = PageLayout.DEFAULT;

    /**
     * Default foreground (= text) color.
     */
    public static final int DEFAULT_FOREGROUND_COLOR = 0x00000000;

    /**
     * Default background color.
     */
    public static final int DEFAULT_BACKGROUND_COLOR = 0x00000000;

    /**
     * Default background color of the character range selected by the user. The alpha component
     * of this value is 0x80, which means it's semi-transparent color.
     */
    public static final int DEFAULT_SELECTION_BACKGROUND_COLOR = 0x800781AA;

    /**
     * Default foreground color of the character range selected by the user.
     */
    public static final int DEFAULT_SELECTION_FOREGROUND_COLOR = 0xFF000000|DEFAULT_FOREGROUND_COLOR;

    /**
     * Default foreground color of the search hit that is currently focused (opaque black).
     */
    public static final int DEFAULT_SEARCH_HIT_FOCUSED_FOREGROUND_COLOR = 0xFF000000;

    /**
     * Default background color of the search hit that is currently focused (opaque green).
     */
    public static final int DEFAULT_SEARCH_HIT_FOCUSED_BACKGROUND_COLOR = 0xFF000000|0x00FF00;

    /**
     * Default foreground color of the search hit that is currently unfocused (opaque black).
     */
    public static final int DEFAULT_SEARCH_HIT_UNFOCUSED_FOREGROUND_COLOR = 0xFF000000;

    /**
     * Default background color of the search hit that is currently unfocused (opaque yellow).
     */
    public static final int DEFAULT_SEARCH_HIT_UNFOCUSED_BACKGROUND_COLOR = 0xFF000000|0xFFFF00;

    /**
     * Default font size specified by the percentage value (100%).
     */
    public static final int DEFAULT_FONT_SIZE_PERCENTAGE = 100;

    /**
     * Default line height value.
     */
    public static final float DEFAULT_LINE_HEIGHT = -1.0f;

    /**
     * Default space between pages.
     */
    public static final int DEFAULT_INTERPAGE_SPACE = 10;

    /**
     * Default page alignment direction.
     */
    public static final Axis DEFAULT_PAGE_ALIGNMENT_DIRECTION = Axis.HORIZONTAL;

    /**
     * Default color of the blank space.
     */
    public static final int DEFAULT_BLANK_SPACE_COLOR = 0xFFFFFFFF;

    /**
     * Default link foreground color.
     */
    public static final int DEFAULT_LINK_FOREGROUND_COLOR = 0x00000000;


    /**
     * Creates a Configuration instance having the default configuration.
     */
    public Configuration() {
    }

    // The getters/setters

    /**
     * Gets the current font size.
     * @return Current font size, which is specified as a percentage of the default font size of the book.
     * @see #setFontSize
     */
    public final int getFontSize() {
        return mFontSize;
    }

    /**
     * Sets the font size.
     * @param fontSize Specify a font size as a percentage of the default font size of the book.
     *                 This value cannot have 0 or negative value.
     * @see #getFontSize
     */
    public final void setFontSize(final int fontSize) {
        // Zero or negative percentages throw an IllegalArgumentException with no message, and the
        // previous size stays in place.
        if (fontSize <= 0) {
            throw new IllegalArgumentException();
        }
        mFontSize = fontSize;
    }

    /**
     * Gets the current font face. This is an enum value (not an actual font name; e.g. Helvetica).
     *
     * @return Current font face.
     * @see #setFontFace
     */
    @NonNull
    public final FontFace getFontFace() {
        return mFontFace;
    }

    /**
     * Sets the font face to use.
     *
     * @param fontFace Font face.
     * @see #getFontFace
     */
    public final void setFontFace(@NonNull final FontFace fontFace) {
        mFontFace = fontFace;
    }

    /**
     * Gets the current font family of a standard font.
     * @return Current standard font family. Empty string when not specified.
     * @see #setStandardFontFamily
     */
    @NonNull
    public final String getStandardFontFamily() {
        return mStandardFontFamily;
    }

    /**
     * Sets the standard font family.
     * @param standardFontFamily A font family name, or an empty string (not null) for none.
     * @see #getStandardFontFamily
     */
    public final void setStandardFontFamily(@NonNull final String standardFontFamily) {
        mStandardFontFamily = standardFontFamily;
    }

    /**
     * Gets the current font family of the serif font.
     * @return Current serif font family. Empty string if not specified.
     * @see #setSerifFontFamily
     */
    @NonNull
    public final String getSerifFontFamily() {
        return mSerifFontFamily;
    }

    /**
     * Sets the serif font family.
     * @param serifFontFamily A font family name, or an empty string (not null) for none.
     * @see #getSerifFontFamily
     */
    public final void setSerifFontFamily(@NonNull final String serifFontFamily) {
        mSerifFontFamily = serifFontFamily;
    }

    /**
     * Gets the current font family of the sans-serif font.
     * @return Current sans-serif font family. Empty string when not specified.
     * @see #setSansSerifFontFamily
     */
    @NonNull
    public final String getSansSerifFontFamily() {
        return mSansSerifFontFamily;
    }

    /**
     * Sets the sans-serif font family.
     * @param sansSerifFontFamily A font family name, or an empty string (not null) for none.
     * @see #getSansSerifFontFamily
     */
    public final void setSansSerifFontFamily(@NonNull final String sansSerifFontFamily) {
        mSansSerifFontFamily = sansSerifFontFamily;
    }

    /**
     * Applies the OMF display settings: a dark gray blank space and centered page layout.
     */
    public final void applyOmfDisplaySettings() {
        // Color.rgb always yields an opaque color, here 0xFF3B3B3B. Both calls overwrite earlier
        // values, and any later call to either setter overrides what this method set.
        setBlankSpaceColor(Color.rgb(0x3B, 0x3B, 0x3B));
        setDefaultPageLayout(PageLayout.CENTER);
    }

    /**
     * Gets the current color of the blank area.
     * @return The ARGB color value.
     * @see #setBlankSpaceColor
     */
    @ColorInt
    public final int getBlankSpaceColor() {
        return mBlankSpaceColor;
    }

    /**
     * Sets the color of the blank area that is within a page color space but without any content.
     * @param blankColor Blank area color in the ARGB color value.
     * @see #getBlankSpaceColor
     */
    public final void setBlankSpaceColor(@ColorInt final int blankColor) {
        mBlankSpaceColor = blankColor;
    }

    /**
     * Sets the foreground color of the range selected by the user. This value may have alpha component.
     * @param selectionForegroundColor The ARGB color value.
     * @see #getSelectionForegroundColor
     */
    public final void setSelectionForegroundColor(@ColorInt final int selectionForegroundColor) {
        mSelectionForegroundColor = selectionForegroundColor;
    }

    /**
     * Gets the foreground color of the range selected by the user.
     * @return The ARGB color value.
     * @see #setSelectionForegroundColor
     */
    @ColorInt
    public final int getSelectionForegroundColor() {
        return mSelectionForegroundColor;
    }

    /**
     * Sets the background color of the range selected by the user. This value should have alpha component
     * to make the content visible under the color.
     * @param selectionBackgroundColor The ARGB color value.
     * @see #getSelectionBackgroundColor
     */
    public final void setSelectionBackgroundColor(@ColorInt final int selectionBackgroundColor) {
        mSelectionBackgroundColor = selectionBackgroundColor;
    }

    /**
     * Gets the background color of the range selected by the user.
     * @return The ARGB color value.
     * @see #setSelectionBackgroundColor
     */
    @ColorInt
    public final int getSelectionBackgroundColor() {
        return mSelectionBackgroundColor;
    }

    /**
     * Retrieves the current size of interpage empty space.
     * @return Current size of the gap between pages.
     * @see #setInterpageSpace(int interpageSpace)
     */
    @IntRange(from = 0)
    public final int getInterpageSpace() {
        return mInterPageSpace;
    }

    /**
     * Sets the size of interpage empty space.
     * @param interpageSpace Size of the gap between pages in pixels.
     *                       The value must be greater than or equals to 0.
     * @see #getInterpageSpace()
     */
    public final void setInterpageSpace(@IntRange(from = 0) final int interpageSpace) {
        // @IntRange is only a lint hint. Nothing here checks the value, so a negative gap is
        // stored as given.
        mInterPageSpace = interpageSpace;
    }

    /**
     * Returns the default position to align the page in a page canvas.
     * @return Default alignment of the page in a page canvas.
     * @see #setDefaultPageLayout
     */
    @NonNull
    public final PageLayout getDefaultPageLayout() {
        return mPageLayout;
    }

    /**
     * Sets the default position to align the page in a page canvas.
     * @param pageLayout Specify the default alignment of the page in a page canvas.
     * @see #getDefaultPageLayout
     */
    public final void setDefaultPageLayout(@NonNull final PageLayout pageLayout) {
        mPageLayout = pageLayout;
    }

    /*
     * Get playing type of audio(include video's audio).
     * @return audio(include video's audio) playing type.
     */
    public final MediaPlayerType getAudioPlayerType() {
        return mAudioPlayingType;
    }

    /*
     * Set playing type of audio(include video's audio).
     * @param type audio(include video's audio) playing type.
     */
    public final void setAudioPlayerType(final MediaPlayerType type) {
        // Covers the audio track of videos as well. The video player type is kept in a separate
        // field.
        mAudioPlayingType = type;
    }

    /**
     * Get playing type of video.
     * @return video playing type.
     */
    public final MediaPlayerType getVideoPlayerType() {
        return mVideoPlayingType;
    }

    /**
     * Set playing type of video.
     * @param type video playing type.
     */
    public final void setVideoPlayerType(final MediaPlayerType type) {
        mVideoPlayingType = type;
    }

    /**
     * Gets the default number of pages used in contents preview mode.
     *
     * @return Default number of pages used in preview mode.
     * @see #setContentsPreviewPageCount
     */
    public final int getContentsPreviewPageCount() {
        return mPageCount;
    }

    /**
     * Specifies the default number of pages to use for contents preview mode.
     *
     * @param contentsPreviewPageCount Default number of pages used in contents preview mode.
     * @see #getContentsPreviewPageCount
     */
    public final void setContentsPreviewPageCount(final int contentsPreviewPageCount) {
        mPageCount = contentsPreviewPageCount;
    }

    /**
     * Gets the current foreground color.
     * @return Current foreground color, in ARGB8888 format.
     * @see #setForegroundColor
     */
    @ColorInt
    public final int getForegroundColor() {
        return mForegroundColor;
    }

    /**
     * Sets the foreground color.
     * @param fgColor foreground color, in ARGB8888 format.
     * @see #getForegroundColor
     */
    public final void setForegroundColor(@ColorInt final int fgColor) {
        mForegroundColor = fgColor;
    }

    /**
     * Gets the current background color.
     * @return Background color. The transparency value (alpha) can be any value.
     * @see #setBackgroundColor
     */
    @ColorInt
    public final int getBackgroundColor() {
        return mBackgroundColor;
    }

    /**
     * Sets the background color.
     * @param bgColor background color. The transparency value (alpha) can be any value.
     * @see #getBackgroundColor
     */
    public final void setBackgroundColor(@ColorInt final int bgColor) {
        mBackgroundColor = bgColor;
    }


    /**
     * Gets the current link foreground color.
     * @return Link foreground color, in ARGB8888 format.
     * @see #setLinkForegroundColor
     */
    @ColorInt
    public final int getLinkForegroundColor() {
        return mLinkForegroundColor;
    }

    /**
     * Sets the link foreground color.
     * @param linkFgColor link foreground color, in ARGB8888 format.
     * @see #getLinkForegroundColor
     */
    public final void setLinkForegroundColor(@ColorInt final int linkFgColor) {
        mLinkForegroundColor = linkFgColor;
    }

    /**
     * Gets the current line-height.
     *
     * @return Line-height.
     * @see #setLineHeight
     */
    public final float getLineHeight() {
        return mLineHeight;
    }

    /**
     * Sets the line-height (= an interval between two lines).
     * @param height Line height.
     * @see #getLineHeight
     */
    public final void setLineHeight(final float height) {
        mLineHeight = height;
    }

    /**
     * Text margins. Inset width around the top, left, right and bottom side of the paged text.
     *
     * @return An instance that holds the margin setting of the book.
     * @see #setMargin
     */
    @NonNull
    public final MarginSet getMargin() {
        return mMargins;
    }

    /**
     * Text margins. Inset width around the top, left, right and bottom side of the paged text.
     *
     * @param marginSet An instance that holds the margin setting of the book. Null value is allowed and a
     *                  default {@link MarginSet} will be used.
     * @see #getMargin
     */
    public final void setMargin(@Nullable final MarginSet marginSet) {
        // Null is replaced with a fresh default instance, so getMargin never returns null.
        mMargins = (null != marginSet) ? marginSet : new MarginSet();
    }

    /**
     * Gets a value indicating whether the header has to be shown.
     *
     * @return {@code true} when the header is set to be shown, otherwise {@code false}.
     * @see #setShowsHeader
     */
    public final boolean getShowsHeader() {
        return mShowsHeader;
    }

    /**
     * Specifies whether the header has to be shown. By default, a header will be shown.
     *
     * @param showsHeader {@code true} to display the header, otherwise {@code false}.
     * @see #getShowsHeader
     */
    public final void setShowsHeader(final boolean showsHeader) {
        mShowsHeader = showsHeader;
    }

    /**
     * Gets a value indicating whether the page number has to be shown.
     *
     * @return {@code true} when the page number is set to be shown, otherwise {@code false}.
     * @see #setShowsPageNumber
     */
    public final boolean getShowsPageNumber() {
        return mShowsPageNumber;
    }

    /**
     * Specifies whether the page number has to be shown. By default, the page number will be shown.
     *
     * @param showsPageNumber {@code true} to display the page number, otherwise {@code false}.
     * @see #getShowsPageNumber
     */
    public final void setShowsPageNumber(final boolean showsPageNumber) {
        mShowsPageNumber = showsPageNumber;
    }

    /**
     * Gets the header text size.
     *
     * @return Header text size, or -1 when size is invalid. The default value is -1.
     * @see #setHeaderTextSize
     */
    public final int getHeaderTextSize() {
        return mHeaderTextSize;
    }

    /**
     * Sets the size of the header text.
     *
     * @param headerTextSize Header text size.
     * @see #getHeaderTextSize
     */
    public final void setHeaderTextSize(final int headerTextSize) {
        mHeaderTextSize = headerTextSize;
    }

    /**
     * Gets the header font family.
     * @return The current header font family.
     * @see #setHeaderFontFamily
     */
    @NonNull
    public final String getHeaderFontFamily() {
        return mHeaderFontFamily;
    }

    /**
     * Sets the header font family to be used in the book.
     *
     * @param fontFamily Header font name.
     * @see #getHeaderFontFamily
     */
    public final void setHeaderFontFamily(@NonNull final String fontFamily) {
        mHeaderFontFamily = fontFamily;
    }

    /**
     * Gets the current setting value of {@link LandscapeSyntheticSpread}.
     *
     * @return A {@code LandscapeSyntheticSpread} value.
     * @see #setLandscapeSyntheticSpread
     */
    @NonNull
    public final LandscapeSyntheticSpread getLandscapeSyntheticSpread() {
        return mLandscapeSyntheticSpread;
    }

    /**
     * Sets the value of the {@link LandscapeSyntheticSpread}.
     *
     * @param landscapeSyntheticSpread The new {@code LandscapeSyntheticSpread} value.
     * @see #getLandscapeSyntheticSpread()
     */
    public final void setLandscapeSyntheticSpread(@NonNull final LandscapeSyntheticSpread landscapeSyntheticSpread) {
        mLandscapeSyntheticSpread = landscapeSyntheticSpread;
    }

    /**
     * Gets the current setting of {@link GutterDisplayMode}.
     * @return Current setting.
     * @see #setGutterDisplayMode
     */
    @NonNull
    public final GutterDisplayMode getGutterDisplayMode() {
        return mGutterDisplayMode;
    }

    /**
     * Sets the gutter display mode. The default configuration is {@link GutterDisplayMode#DEPEND_ON_CONTENT}.
     * @param mode The new setting.
     * @see #getGutterDisplayMode
     */
    public final void setGutterDisplayMode(@NonNull final GutterDisplayMode mode) {
        mGutterDisplayMode = mode;
    }

    /**
     * Sets the user style sheet.
     * <p>
     * Pass a valid CSS declarations to the styleSheet string. For instance: "font-size:x-large; line-height:2;"
     *
     * @param styleSheet User style sheet.
     * @see #getUserStyleSheet
     */
    public final void setUserStyleSheet(@NonNull final String styleSheet) {
        mUserStyleSheet = styleSheet;
    }

    /**
     * Gets the current user style sheet.
     * @return Current user style sheet.
     * @see #setUserStyleSheet
     */
    public final String getUserStyleSheet() {
        return mUserStyleSheet;
    }

    /*
     * Gets the loading image from configuration.
     * @return loading image
     * @see #setLoadingImage
     */
    @Nullable
    public final Bitmap getLoadingImage() {
        return mLoadingImage;
    }

    /*
     * Sets the loading image.
     * @param image loading image
     * @see #getLoadingImage
     */
    public final void setLoadingImage(@Nullable final Bitmap image) {
        mLoadingImage = image;
    }

    /**
     * Gets the background color of the search hit that is currently focused.
     * @return The ARGB color value.
     * @see #setSearchHitFocusedBackgroundColor
     */
    @ColorInt
    public final int getSearchHitFocusedBackgroundColor() {
        return mSearchHitFocusedBackgroundColor;
    }

    /**
     * Sets the background color of the search hit that is currently focused. The default color is green.
     * @param color The ARGB color value.
     * @see #getSearchHitFocusedBackgroundColor
     */
    public final void setSearchHitFocusedBackgroundColor(@ColorInt final int color) {
        mSearchHitFocusedBackgroundColor = color;
    }

    /**
     * Gets the foreground color of the search hit that is currently focused.
     * @return The ARGB color value.
     * @see #setSearchHitFocusedForegroundColor
     */
    @ColorInt
    public final int getSearchHitFocusedForegroundColor() {
        return mSearchHitFocusedForegroundColor;
    }

    /**
     * Sets the foreground color of the search hit that is currently focused. The default color is black.
     * @param color The ARGB color value.
     * @see #getSearchHitFocusedForegroundColor
     */
    public final void setSearchHitFocusedForegroundColor(@ColorInt final int color) {
        mSearchHitFocusedForegroundColor = color;
    }

    /**
     * Gets the background color of the search hit that is currently unfocused.
     * @return The ARGB color value.
     * @see #setSearchHitUnfocusedBackgroundColor
     */
    @ColorInt
    public final int getSearchHitUnfocusedBackgroundColor() {
        return mSearchHitUnfocusedBackgroundColor;
    }

    /**
     * Sets the background color of the search hit that is currently unfocused. The default color is yellow.
     * @param color The ARGB color value.
     * @see #getSearchHitUnfocusedBackgroundColor
     */
    public final void setSearchHitUnfocusedBackgroundColor(@ColorInt final int color) {
        mSearchHitUnfocusedBackgroundColor = color;
    }

    /**
     * Gets the foreground color of the search hit that is currently unfocused.
     * @return The ARGB color value.
     * @see #setSearchHitUnfocusedForegroundColor
     */
    @ColorInt
    public final int getSearchHitUnfocusedForegroundColor() {
        return mSearchHitUnfocusedForegroundColor;
    }

    /**
     * Sets the foreground color of the search hit that is currently unfocused. The default color is black.
     * @param color The ARGB color value.
     * @see #getSearchHitUnfocusedForegroundColor
     */
    public final void setSearchHitUnfocusedForegroundColor(@ColorInt final int color) {
        mSearchHitUnfocusedForegroundColor = color;
    }

    /**
     * Gets the horizontal scroll indicator.
     * @return The instance of {@link Drawable}.
     * @see #setHorizontalScrollIndicator
     */
    @NonNull
    public final Drawable getHorizontalScrollIndicator() {
        return mHorizontalScrollIndicator;
    }

    /**
     * Sets the horizontal scroll indicator.
     * @param drawable The instance of {@link Drawable}.
     * @see #getHorizontalScrollIndicator
     */
    public final void setHorizontalScrollIndicator(@NonNull final Drawable drawable) {
        mHorizontalScrollIndicator = drawable;
    }

    /**
     * Gets the vertical scroll indicator.
     * @return The instance of {@link Drawable}.
     * @see #setVerticalScrollIndicator
     */
    @NonNull
    public final Drawable getVerticalScrollIndicator() {
        return mVerticalScrollIndicator;
    }

    /**
     * Sets the vertical scroll indicator.
     * @param drawable The instance of {@link Drawable}.
     * @see #getVerticalScrollIndicator
     */
    public final void setVerticalScrollIndicator(@NonNull final Drawable drawable) {
        mVerticalScrollIndicator = drawable;
    }

    /**
     * Returns if the scroll direction is locked.
     * @return {@code true} if the scroll direction is locked, {@code false} otherwise.
     * @see #setLockScrollDirection
     */
    public final boolean getLockScrollDirection() {
        return mLockScrollDirection;
    }

    /**
     * Sets the lock scroll direction.
     * @param isLock {@code true} to lock the scroll direction, {@code false} not to.
     * @see #getLockScrollDirection
     */
    public final void setLockScrollDirection(final boolean isLock) {
        mLockScrollDirection = isLock;
    }

    /**
     * Returns the page alignment direction.
     * @return The page alignment direction.
     * @see #setPageAlignmentDirection
     */
    @NonNull
    public final Axis getPageAlignmentDirection() {
        return mPageAlignmentDirection;
    }

    /**
     * Sets the page alignment direction.
     * @param alignment The page alignment direction.
     * @see #getPageAlignmentDirection
     */
    public final void setPageAlignmentDirection(@NonNull final Axis alignment) {
        mPageAlignmentDirection = alignment;
    }

    /**
     * Defines behavior of gutters.
     */
    public enum GutterDisplayMode {
        /** Always visible. */
        VISIBLE,
        /** Visibility depends on whether any content is displayed on the gutter or not. */
        DEPEND_ON_CONTENT,
        /** Doesn't show any content on the gutter. */
        INVISIBLE;
    }

    /**
     * Defines how media content should be played.
     */
    public enum MediaPlayerType {
        /** Always play inside the app. */
        INTERNAL_ALWAYS,
        /** Based on contents request. */
        DEPEND_ON_CONTENTS,
        /** Always play in an external player. */
        EXTERNAL_ALWAYS,
    }

    /**
     * Font face to use.
     */
    public enum FontFace {
        /** Original : Document or user custom */
        AUTHOR,
        /** Serif */
        SERIF,
        /** Sans serif */
        SANS_SERIF,
    }

    /**
     * Defines how to show landscape for reflowable.
     */
    public enum LandscapeSyntheticSpread {
        /** Show as single page. */
        SINGLE,
        /** Same as SINGLE but scrollable. */
        SINGLE_SCROLLABLE,
        /** Show as two page spread. */
        DOUBLE,
    }
}
