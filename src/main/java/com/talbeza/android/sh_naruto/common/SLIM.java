/*
 * Holds constants for app paths and for URLs built from SLIM_CONFIG's scheme and hosts, plus a
 * mapping from an int code to format flags.
 */
package com.talbeza.android.sh_naruto.common;

import android.os.Environment;

public final class SLIM {
  /**
   * With a data directory of /data this gives "/data/data/com.talbeza.android.sh_naruto/",
   * trailing slash included.
   */
  public static final String dataDirectory = Environment.getDataDirectory().getAbsolutePath()+"/data/com.talbeza.android.sh_naruto/";
  public static final int[] farFutureDate = { 2999, 12, 31, 23, 59, 59 };
  /**
   * Built once when the class initializes, so SLIM_CONFIG must already be usable at that point.
   */
  public static final String feedRssUrl = buildHttpsUrl("articles/feed.rss");

  /**
   * Codes 19 to 22 each return their own value, 23 and 66 keep the initial 65546, and any other
   * code gives 65536.
   */
  public static int getFormatFlags(int code){
    int i = 65546;
    switch (code){
      case 19:
        return 65574;
      case 20:
        return 65576;
      case 21:
        return 65573;
      case 22:
        return 65575;
      case 23:
      case 66:
        break;
      default:
        i = 65536;
        break;
    }
    return i;
  }

  /**
   * Joins scheme, store host and path with one slash and no check on path, so a path of "/x"
   * yields a double slash.
   */
  public static String buildHttpsUrl(String path){
    return SLIM_CONFIG.scheme + "://" + SLIM_CONFIG.storeHost + "/" + path;
  }

  public static String buildMirrorHttpsUrl(String path){
    return SLIM_CONFIG.scheme + "://" + SLIM_CONFIG.cdnHost + "/" + path;
  }

  public static enum ContentFormat{
    epub_fixedlayout,
    epub_secured,
    epub_pdf,
    epub_jpeg_omf,
    epub_jpeg_fixedlayout,
    epub_omf,
    epub,
    epub_text_fixedlayout,
    epub3,
    jpg,
    ibunko,
    aozora,
    wallpaper,
    video,
    sound,
  }
}
