/*
 * Turns a JSON string of cached page-count records back into PageCountCache objects, in the format
 * CacheEncoder writes with these same key and value constants. decode never reads the version
 * field, so callers can use hasApplicableCacheVersion to check it first. decode parses the
 * top-level object and walks the "pagecache" array, handing each object to optPageCountCache. That
 * method fills in defaults for missing fields and rejects any record with a bad size, an unknown
 * enum string, a non-positive font size or no page-number array. A string that fails to parse
 * gives null, while bad records are skipped one by one.
 */
package com.talbeza.bookreader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import jp.welvimex.android.mars.core.PageCountCache;
import jp.welvimex.android.mars.core.ScreenOrientation;
import jp.welvimex.android.mars.core.SynthesisType;
import jp.welvimex.android.mars.core.setting.FontFamily;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CacheDecoder {

  private CacheDecoder() {}

  /**
   * The version CacheEncoder stamps on its output and the only value hasApplicableCacheVersion
   * accepts.
   */
  static final int CACHE_VERSION = 101;
  static final String KEY_NAME_PAGE_CACHE = "pagecache";
  static final String KEY_NAME_CACHE_VERSION = "version";
  static final String KEY_NAME_CACHE_WIDTH = "width";
  static final String KEY_NAME_CACHE_HEIGHT = "height";
  static final String KEY_NAME_CACHE_INTERPAGE_SPACE = "is";
  static final String KEY_NAME_CACHE_DEVICE_ORIENTATION = "do";
  /**
   * These value strings are the stored forms of enum constants. Encoder and decoder both switch on
   * them, so renaming one makes existing cached records with that value unreadable.
   */
  static final String VALUE_SCREEN_ORIENTATION_PORTRAIT = "portrait";
  static final String VALUE_SCREEN_ORIENTATION_LANDSCAPE = "landscape";
  static final String KEY_NAME_CACHE_TWO_PAGE_SPREAD = "tps";
  static final String KEY_NAME_CACHE_SYNTHESIS_TYPE = "st";
  static final String VALUE_SYNTHEST_TYPE_FILL_HALF = "fill_each_half";
  static final String VALUE_SYNTHEST_TYPE_EQUAL_SCALE = "equal_scale";
  static final String VALUE_SYNTHEST_TYPE_JOIN_CENTER = "join_center";
  static final String KEY_NAME_CACHE_FONT_SIZE = "fs";
  static final String KEY_NAME_CACHE_FONT_FAMILY = "ff";
  static final String VALUE_NAME_AUTHOR = "author";
  static final String VALUE_NAME_SANS_SERIF = "sans";
  static final String VALUE_NAME_SERIF = "serif";
  static final String KEY_NAME_CACHE_LINE_HEIGHT = "lh";
  static final String KEY_NAME_CACHE_USING_RUBY = "ruby";
  static final String KEY_NAME_CACHE_MARGIN_TOP = "mt";
  static final String KEY_NAME_CACHE_MARGIN_BOTTOM = "mb";
  static final String KEY_NAME_CACHE_MARGIN_LEFT = "ml";
  static final String KEY_NAME_CACHE_MARGIN_RIGHT = "mr";
  static final String KEY_NAME_CACHE_USER_STYLE = "uss";
  static final String KEY_NAME_CACHE_PAGE_NUMBER = "pn";

  // Default values used when decoding.
  private static final int DEFAULT_CACHE_WIDTH = 0;
  /**
   * Width and height default to 0, so a record missing either field fails the size check and is
   * dropped.
   */
  private static final int DEFAULT_CACHE_HEIGHT = 0;
  private static final String DEFAULT_CACHE_DEVICE_ORIENTATION =
      VALUE_SCREEN_ORIENTATION_PORTRAIT;
  private static final boolean DEFAULT_CACHE_TWO_PAGE_SPREAD = false;
  private static final int DEFAULT_CACHE_SPACE = 10;
  private static final int DEFAULT_CACHE_MARGIN_TOP_BOTTOM = 24;
  private static final int DEFAULT_CACHE_MARGIN_LEFT_RIGHT = 10;
  private static final int DEFAULT_FONT_SIZE_PX = 16;
  /**
   * Used only when "lh" is absent and passed on to the cache unchanged.
   */
  private static final float DEFAULT_CACHE_LINE_HEIGHT = -1.0F;
  private static final String DEFAULT_CACHE_FONT_FAMILY = VALUE_NAME_AUTHOR;
  private static final boolean DEFAULT_CACHE_USING_RUBY = false;
  private static final String DEFAULT_CACHE_USER_STYLE = "";

  @Nullable
  public static PageCountCache[] decode(@NonNull String cacheData) {
    // Null means the string is not a JSON object; a valid object without "pagecache" also yields
    // null through the inner decode.
    PageCountCache[] retVal = null;
    try {
      retVal = decode(new JSONObject(cacheData));
    } catch (JSONException ignored) {

    }
    return retVal;
  }

  //　Enable decoding only for version CACHE_VERSION cache
  public static boolean hasApplicableCacheVersion(@NonNull String cacheData) {
    int version;
    try {
      // A missing version key, a non-integer value or unparseable text all give false.
      version = (new JSONObject(cacheData)).getInt(KEY_NAME_CACHE_VERSION);
    } catch (JSONException ignored) {
      return false;
    }
    return version == CACHE_VERSION;
  }

  @Nullable
  private static PageCountCache[] decode(@NonNull JSONObject jsonObject) {
    // A missing or non-array "pagecache" gives null, while an empty array gives an empty result
    // array.
    JSONArray array = jsonObject.optJSONArray(KEY_NAME_PAGE_CACHE);
    if (array == null) {
      return null;
    }
    ArrayList<PageCountCache> retVal = new ArrayList<>(array.length());
    JSONObject subObject;
    for (int i = 0, size = array.length(); i < size; ++i) {
      // Elements that are not objects are skipped; surviving records keep their array order.
      if ((subObject = array.optJSONObject(i)) != null) {
        PageCountCache cache = optPageCountCache(subObject);
        if (cache != null) {
          retVal.add(cache);
        }
      }
    }
    return retVal.toArray(new PageCountCache[0]);
  }

  @Nullable
  private static PageCountCache optPageCountCache(@NonNull JSONObject jsonObject) {
    // optInt falls back to the default when the key is absent or its value cannot be read as a
    // number.
    int width = jsonObject.optInt(KEY_NAME_CACHE_WIDTH, DEFAULT_CACHE_WIDTH);
    int height = jsonObject.optInt(KEY_NAME_CACHE_HEIGHT, DEFAULT_CACHE_HEIGHT);
    if (width <= 0 || height <= 0) {
      //サイズが異常なキャッシュは無視
      return null;
    }

    int cacheSpace = jsonObject.optInt(KEY_NAME_CACHE_INTERPAGE_SPACE, DEFAULT_CACHE_SPACE);
    String deviceOrientation =
        jsonObject.optString(KEY_NAME_CACHE_DEVICE_ORIENTATION, DEFAULT_CACHE_DEVICE_ORIENTATION);
    ScreenOrientation cacheDeviceOrientation;
    // An orientation string other than the two known values rejects the whole record instead of
    // falling back to portrait.
    switch (deviceOrientation) {
      case VALUE_SCREEN_ORIENTATION_PORTRAIT:
        cacheDeviceOrientation = ScreenOrientation.PORTRAIT;
        break;
      case VALUE_SCREEN_ORIENTATION_LANDSCAPE:
        cacheDeviceOrientation = ScreenOrientation.LANDSCAPE;
        break;
      default:
        return null;
    }
    boolean spreadView =
        jsonObject.optBoolean(KEY_NAME_CACHE_TWO_PAGE_SPREAD, DEFAULT_CACHE_TWO_PAGE_SPREAD);
    String synthesisType =
        jsonObject.optString(KEY_NAME_CACHE_SYNTHESIS_TYPE, VALUE_SYNTHEST_TYPE_EQUAL_SCALE);
    SynthesisType cacheSynthesisType;
    switch (synthesisType) {
      case VALUE_SYNTHEST_TYPE_FILL_HALF:
        cacheSynthesisType = SynthesisType.FILL_EACH_HALF;
        break;
      case VALUE_SYNTHEST_TYPE_EQUAL_SCALE:
        cacheSynthesisType = SynthesisType.EQUAL_SCALE;
        break;
      case VALUE_SYNTHEST_TYPE_JOIN_CENTER:
        cacheSynthesisType = SynthesisType.JOIN_CENTER;
        break;
      default:
        return null;
    }

    int cacheFontSize = jsonObject.optInt(KEY_NAME_CACHE_FONT_SIZE, DEFAULT_FONT_SIZE_PX);
    // Example: "fs":0 rejects the record, while an absent "fs" gives 16.
    if (cacheFontSize <= 0) {
      return null;
    }

    String userLocalCacheFontFamily = jsonObject
        .optString(KEY_NAME_CACHE_FONT_FAMILY, DEFAULT_CACHE_FONT_FAMILY);
    FontFamily cacheFontFamily;
    switch (userLocalCacheFontFamily) {
      case VALUE_NAME_AUTHOR:
        // The stored value "author" stands for FontFamily.DEFAULT.
        cacheFontFamily = FontFamily.DEFAULT;
        break;
      case VALUE_NAME_SANS_SERIF:
        cacheFontFamily = FontFamily.SANS_SERIF;
        break;
      case VALUE_NAME_SERIF:
        cacheFontFamily = FontFamily.SERIF;
        break;
      default:
        return null;
    }

    float cacheLineHeight =
        (float) jsonObject.optDouble(KEY_NAME_CACHE_LINE_HEIGHT, DEFAULT_CACHE_LINE_HEIGHT);

    boolean usingRuby = jsonObject.optBoolean(KEY_NAME_CACHE_USING_RUBY, DEFAULT_CACHE_USING_RUBY);

    int cacheMarginTop =
        jsonObject.optInt(KEY_NAME_CACHE_MARGIN_TOP, DEFAULT_CACHE_MARGIN_TOP_BOTTOM);
    int cacheMarginBottom =
        jsonObject.optInt(KEY_NAME_CACHE_MARGIN_BOTTOM, DEFAULT_CACHE_MARGIN_TOP_BOTTOM);
    int cacheMarginLeft =
        jsonObject.optInt(KEY_NAME_CACHE_MARGIN_LEFT, DEFAULT_CACHE_MARGIN_LEFT_RIGHT);
    int cacheMarginRight =
        jsonObject.optInt(KEY_NAME_CACHE_MARGIN_RIGHT, DEFAULT_CACHE_MARGIN_LEFT_RIGHT);

    String cacheUserStyle = jsonObject.optString(KEY_NAME_CACHE_USER_STYLE, DEFAULT_CACHE_USER_STYLE);

    JSONArray pageNumberArray = jsonObject.optJSONArray(KEY_NAME_CACHE_PAGE_NUMBER);
    // Every other field has a default, but the page-number array is required.
    if (pageNumberArray == null) {
      // ページ番号のないキャッシュは無視
      return null;
    }
    int[] cachedPageNumberArray = new int[pageNumberArray.length()];
    for (int i = 0; i < pageNumberArray.length(); i++) {
      // optInt(i) yields 0 for an element that is not numeric, so a bad entry becomes 0 rather
      // than rejecting the record; for example [3,"x",5] gives {3,0,5}.
      cachedPageNumberArray[i] = pageNumberArray.optInt(i);
    }

    PageCountCache cache = new PageCountCache();
    cache.pageWidth = width;
    cache.pageHeight = height;
    cache.spreadGap = cacheSpace;
    cache.screenOrientation = cacheDeviceOrientation;
    cache.twoPageSpread = spreadView;
    cache.synthesisType = cacheSynthesisType;
    cache.fontSize = cacheFontSize;
    cache.fontFamily = cacheFontFamily;
    cache.lineHeight = cacheLineHeight;
    cache.usingRuby = usingRuby;
    cache.marginTop = cacheMarginTop;
    cache.marginBottom = cacheMarginBottom;
    cache.marginLeft = cacheMarginLeft;
    cache.marginRight = cacheMarginRight;
    cache.userStyle = cacheUserStyle;
    // Pages go through setPages, while CacheEncoder reads them back from the pages field.
    cache.setPages(cachedPageNumberArray);
    return cache;
  }

}
