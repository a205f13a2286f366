/*
 * Serialises PageCountCache records into the JSON string CacheDecoder reads, using CacheDecoder's
 * key and value constants so both sides share one format. encode stamps CACHE_VERSION, then
 * appends one object per cache built by toJsonObject. A record that toJsonObject cannot encode is
 * left out, and encode returns null only when a JSONException reaches it.
 */
package com.talbeza.bookreader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.welvimex.android.mars.core.PageCountCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CacheEncoder {
  private CacheEncoder() {}

  @Nullable
  public static String encode(@NonNull PageCountCache[] pageCountCaches) {
    try {
      JSONObject jsonObject = new JSONObject();
      JSONArray subArray = new JSONArray();
      // Writing the version lets hasApplicableCacheVersion accept this output.
      jsonObject.put(CacheDecoder.KEY_NAME_CACHE_VERSION, CacheDecoder.CACHE_VERSION);
      for (PageCountCache cache : pageCountCaches) {
        final JSONObject subObject = toJsonObject(cache);
        if (subObject != null) {
          subArray.put(subObject);
        }
      }
      jsonObject.put(CacheDecoder.KEY_NAME_PAGE_CACHE, subArray);
      return jsonObject.toString();
    } catch (JSONException e) {
      return null;
    }
  }

  @Nullable
  private static JSONObject toJsonObject(@NonNull PageCountCache pageCache) {
    JSONObject retVal = new JSONObject();
    JSONArray pageArray = new JSONArray();
    try {
      retVal.put(CacheDecoder.KEY_NAME_CACHE_WIDTH, pageCache.pageWidth);
      retVal.put(CacheDecoder.KEY_NAME_CACHE_HEIGHT, pageCache.pageHeight);
      retVal.put(CacheDecoder.KEY_NAME_CACHE_INTERPAGE_SPACE, pageCache.spreadGap);
      String deviceOrientation;
      // An orientation with no stored string drops the record. A null orientation throws
      // NullPointerException from the enum switch, and nothing here catches it.
      switch (pageCache.screenOrientation) {
        case PORTRAIT:
          deviceOrientation = CacheDecoder.VALUE_SCREEN_ORIENTATION_PORTRAIT;
          break;
        case LANDSCAPE:
          deviceOrientation = CacheDecoder.VALUE_SCREEN_ORIENTATION_LANDSCAPE;
          break;
        default:
          return null;
      }
      retVal.put(CacheDecoder.KEY_NAME_CACHE_DEVICE_ORIENTATION, deviceOrientation);
      retVal.put(CacheDecoder.KEY_NAME_CACHE_TWO_PAGE_SPREAD, pageCache.twoPageSpread);
      String synthesisType;
      switch (pageCache.synthesisType) {
        case FILL_EACH_HALF:
          synthesisType = CacheDecoder.VALUE_SYNTHEST_TYPE_FILL_HALF;
          break;
        case EQUAL_SCALE:
          synthesisType = CacheDecoder.VALUE_SYNTHEST_TYPE_EQUAL_SCALE;
          break;
        case JOIN_CENTER:
          synthesisType = CacheDecoder.VALUE_SYNTHEST_TYPE_JOIN_CENTER;
          break;
        default:
          return null;
      }
      retVal.put(CacheDecoder.KEY_NAME_CACHE_SYNTHESIS_TYPE, synthesisType);
      retVal.put(CacheDecoder.KEY_NAME_CACHE_FONT_SIZE, pageCache.fontSize);
      String userLocalCacheFontFamily;
      switch (pageCache.fontFamily) {
        case DEFAULT:
          userLocalCacheFontFamily = CacheDecoder.VALUE_NAME_AUTHOR;
          break;
        case SANS_SERIF:
          userLocalCacheFontFamily = CacheDecoder.VALUE_NAME_SANS_SERIF;
          break;
        case SERIF:
          userLocalCacheFontFamily = CacheDecoder.VALUE_NAME_SERIF;
          break;
        default:
          return null;
      }
      retVal.put(CacheDecoder.KEY_NAME_CACHE_FONT_FAMILY, userLocalCacheFontFamily);
      // lineHeight is stored as a double; org.json rejects NaN or infinite values with
      // JSONException, which drops this record.
      retVal.put(CacheDecoder.KEY_NAME_CACHE_LINE_HEIGHT, pageCache.lineHeight);
      retVal.put(CacheDecoder.KEY_NAME_CACHE_USING_RUBY, pageCache.usingRuby);
      retVal.put(CacheDecoder.KEY_NAME_CACHE_MARGIN_TOP, pageCache.marginTop);
      retVal.put(CacheDecoder.KEY_NAME_CACHE_MARGIN_BOTTOM, pageCache.marginBottom);
      retVal.put(CacheDecoder.KEY_NAME_CACHE_MARGIN_LEFT, pageCache.marginLeft);
      retVal.put(CacheDecoder.KEY_NAME_CACHE_MARGIN_RIGHT, pageCache.marginRight);
      retVal.put(CacheDecoder.KEY_NAME_CACHE_USER_STYLE, pageCache.userStyle);
      int pageNumberArrayLength = pageCache.pages.length;
      // pages must be non-null. Entries are put by index, so the decoder reads them back in the
      // same order.
      for (int i = 0; i < pageNumberArrayLength; i++) {
        pageArray.put(i, pageCache.pages[i]);
      }
      retVal.put(CacheDecoder.KEY_NAME_CACHE_PAGE_NUMBER, pageArray);
    } catch (JSONException e) {
      // The record is dropped here, and encode skips it when it sees null.
      return null;
    }
    return retVal;
  }
}
