/*
 * Holds the enums that name viewer settings, each with a default constant. ScrollDirectionType
 * also parses strings, falling back to the default for null or unknown input.
 */
package com.talbeza.android.sh_naruto.viewer.common;

/**
 * 各種共通Viewer設定
 */

public class ViewerConfig {

  /**
   * Viewerの種類
   */
  public enum ViewerType {
    EPUB_VIEWER,
    JPEG_VIEWER,
    WALLPAPER,
    /**
     * Used where no valid viewer type applies.
     */
    NONE,  /* 無効値の表現用 */
  }

  /**
   * End Functionの表示タイミングを表す。
   */
  public enum ShowEndFunctionDialogType {
    /** 最終ページを表示したとき */
    SHOW_LAST_PAGE,
    /** 最終ページが表示された状態で、ユーザーがfling動作(バネ付きフリック入力)をしたとき (デフォルト) */
    FLICK_ON_LAST_PAGE,
  }
  // 既定のEnd Functionの表示タイミング
  public static final ShowEndFunctionDialogType defaultEndFunctionDialog = ShowEndFunctionDialogType.FLICK_ON_LAST_PAGE;


  /**
   * ShowAMoAdDialogの表示タイミングを表す。
   */
  public enum ShowAMoAdDialogType {
    /** 最終(ユーザーから見て)ページを表示したとき (デフォルト) */
    SHOW_PRE_LAST_PAGE,
    /** トップ(ユーザーから見て)ページを表示したとき */
    SHOW_TOP_PAGE
  }
  // 既定のShowAMoAdDialogの表示タイミング
  public static final ShowAMoAdDialogType defaultAdDialog = ShowAMoAdDialogType.SHOW_PRE_LAST_PAGE;


  /**
   * ページのスクロール方向を表す
   */
  public enum ScrollDirectionType {
    VERTICAL,    /* 縦スクロール */
    HORIZONTAL,  /* 横スクロール (デフォルト) */
    /**
     * The semicolon ends the constant list so methods can follow.
     */
    ;
    /**
     * 指定の文字列に対応するScrollDirectionTypeを返す
     * @param scrollDirType  "horizontal"または"vertical"を想定
     * @return  scrollDirTypeの値に対応するScrollDirectionType
     */
    public static ScrollDirectionType fromString(String scrollDirType) {
      // A null input returns the horizontal default instead of throwing.
      if (null == scrollDirType) {
        return defaultScrollDirection;
      }
      ScrollDirectionType type;
      try {
        // Upper-casing lets "horizontal" or "vertical" match the constants. Any other text makes
        // valueOf throw, and that is caught below so it gives HORIZONTAL.
        type = ScrollDirectionType.valueOf(scrollDirType.toUpperCase());
      } catch (IllegalArgumentException ex) {
        // パース失敗時はデフォルト値とする
        type = defaultScrollDirection;
      }
      return type;
    }
  }
  // 既定のスクロール方向
  public static final ScrollDirectionType defaultScrollDirection = ScrollDirectionType.HORIZONTAL;

}
