/*
 * Draws page text into a small inflated view, snapshots that view's drawing cache as a bitmap, and
 * installs it as a SeekBar thumb. Passing the returned view back in later calls skips inflating
 * again. A second helper picks the slider's progress background from the reading direction.
 */
package com.talbeza.android.sh_naruto.viewer.common;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.util.BookInfoUtils;

/**
 * Viewerのメニュー画面表示用関数をまとめたもの
 * Viewerのメニュー本体を除いて共通化されているコードをまとめたもの
 */
public class ViewMenuUtils {
  /**
   * 指定の種類のPageNumberSliderに適切なthumbを設定する
   * @param context  コンテキスト
   * @param currentPage  表示するテキスト(現在ページ)
   * @param maxPage  表示するテキスト(最大ページ)
   * @param pageNumberSlider  このメソッドを使ってセットアップするシークバー
   * @param thumb  nullの場合はthumbが自動生成される
   * @return thumbに設定されたView (再利用のために画面等に残しておくとよい)
   */
  public static View createSliderThumb(Context context,
                                       int currentPage, int maxPage, SeekBar pageNumberSlider, View thumb) {
    // The form is fixed here; FRACTION with currentPage 3 and maxPage 10 gives the text "3/10".
    final PageNumberForm pageNumberForm = PageNumberForm.FRACTION;

    if (null == thumb) {
      // 初回の場合はlayoutをinflate,draw cache
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflated without a parent, with drawing cache on so getDrawingCache can later give the
      // bitmap used as the thumb.
      thumb = inflater.inflate(R.layout.slider_thumb, null);
      thumb.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
      thumb.setDrawingCacheEnabled(true);
    }

    // drawableにセットする文字列
    TextView thumbText = (TextView) thumb.findViewById(R.id.slider_thumb_text);
    String pageText;
    switch (pageNumberForm) {
      case FRACTION:
        pageText = new String(Integer.toString(currentPage) + "/" + Integer.toString(maxPage));
        break;
      case PERCENT:
        pageText = new String(Integer.toString(currentPage) + "%");
        break;
      default:
        pageText = new String(Integer.toString(currentPage) + "/" + Integer.toString(maxPage));
    }
    thumbText.setText(pageText);

    // 左上に合わせてサイズを測り直す
    thumb.measure(thumb.getMeasuredWidth(), thumb.getMeasuredHeight());
    // Laid out at the origin so the cached bitmap covers exactly the measured area.
    thumb.layout(0, 0, thumb.getMeasuredWidth(), thumb.getMeasuredHeight());
    thumb.invalidate();

    // thumbに設定するBitmap
    DisplayMetrics displayMetrics = new DisplayMetrics();
    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    windowManager.getDefaultDisplay().getMetrics(displayMetrics);

    final BitmapDrawable drawable = new BitmapDrawable(thumb.getDrawingCache());
    // Targeting the screen density keeps the bitmap from being scaled to a wrong size on the
    // slider.
    drawable.setTargetDensity(displayMetrics);
    // Both values at -1 are treated as "no page": the thumb is still set but fully transparent.
    if (-1 == currentPage && -1 == maxPage) {
      // thumbは不可視にしておく
      drawable.setAlpha(0);
    } else {
      drawable.setAlpha(255);
    }
    pageNumberSlider.setThumb(drawable);

    // thumbのoffsetを設定し、SeekBarのレイアウトを再計算させる
    pageNumberSlider.setThumbOffset(context.getResources().getDimensionPixelSize(R.dimen.viewer_seekbar_thumb_offset));
    // Shifting left by one pixel and then back leaves the bounds unchanged but forces a new
    // layout, so the new thumb and offset take effect.
    pageNumberSlider.layout(pageNumberSlider.getLeft() - 1, pageNumberSlider.getTop(), pageNumberSlider.getRight(), pageNumberSlider.getBottom());
    pageNumberSlider.layout(pageNumberSlider.getLeft() + 1, pageNumberSlider.getTop(), pageNumberSlider.getRight(), pageNumberSlider.getBottom());

    // Returned so the caller can pass it back in and skip inflating again.
    return thumb;
  }

  /**
   * 右開き左開きの状態に合わせてseekbarの背景を切り替える
   * @param context コンテキスト
   * @param pageNumberSlider 背景を設定するシークバー
   * @param pageDirection ページ方向
   */
  public static void setSeekBarBackground(Context context, SeekBar pageNumberSlider, BookInfoUtils.PageDirection pageDirection) {
    // ページ方向に応じた背景を設定する
    if (pageDirection == BookInfoUtils.PageDirection.TO_LEFT) {
      // Only TO_LEFT selects this background; any other direction, null included, falls to the
      // to-right one.
      pageNumberSlider.setProgressDrawable(context.getResources().getDrawable(R.drawable.reader_seekbar_bg_rect_toleft));
    } else {
      pageNumberSlider.setProgressDrawable(context.getResources().getDrawable(R.drawable.reader_seekbar_bg_rect_toright));
    }
  }

  /**
   * ページ番号の表示をする形式を表す。
   */
  public enum PageNumberForm {
    FRACTION, /* 「3/10」の形式 */
    PERCENT   /* 「30％」の形式 */
  }

}
