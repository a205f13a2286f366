/*
 * Keeps the pager on the end page (item 1) inside an MGViewerActivity. Moving to item 0 sends GL
 * event 26, moving to item 2 sends event 27, and both then post a scroll back to item 1. The same
 * handling runs from either callback, depending on the recorded scroll state.
 */
package com.talbeza.android.sh_naruto.store.view;

import androidx.viewpager.widget.ViewPager;

import com.talbeza.android.sh_naruto.viewer.magazine.MGViewerActivity;

//ViewPagerのPage変更イベントリスナ
class PageChangeListener implements ViewPager.OnPageChangeListener {

  EndPageWebView owner;

  /**
   * Last state reported by the pager, read by onPageSelected to skip selections that arrive while
   * settling.
   */
  private int scrollState = ViewPager.SCROLL_STATE_IDLE;

  PageChangeListener(EndPageWebView owner) {
    this.owner = owner;
  }

  @Override
  public void onPageScrollStateChanged(int state) {
    scrollState = state;
    //スクロールが確定位置へ移動中の場合に処理する
    if (state == ViewPager.SCROLL_STATE_SETTLING && owner.activity instanceof MGViewerActivity) {
      // Item 1 and any index outside 0 to 2 send nothing and do not scroll.
      switch (owner.viewPager.getCurrentItem()) {
        case 0:
          if (owner.glHandler != null) {
            owner.glHandler.sendEvent(26, 0);
          }
          owner.scrollToEndPage();
          break;
        case 1: //なにもしない
          break;
        case 2:
          if (owner.activity instanceof MGViewerActivity) {
            if (owner.glHandler != null) {
              owner.glHandler.sendEvent(27, 0);
            }
            owner.scrollToEndPage();
          }
          break;
      }
    }
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  /**
   * One swipe usually reaches both this and onPageScrollStateChanged; while settling, only the latter
   * sends its event and scrolls back.
   */
  @Override
  public void onPageSelected(int i) {
    //ViewPagerが表示されてない状態であれば、何もしない
    if (!owner.isPagerVisible() || scrollState == ViewPager.SCROLL_STATE_SETTLING) {
      return;
    }

    //最終ページ以外が選択された場合は最終ページに戻す
    if (owner.activity instanceof MGViewerActivity) {
      switch (owner.viewPager.getCurrentItem()) {
        case 0:
          if (owner.glHandler != null) {
            owner.glHandler.sendEvent(26, 0);
          }
          owner.scrollToEndPage();
          break;
        case 1: //なにもしない
          break;
        case 2:
          if (owner.activity instanceof MGViewerActivity) {
            if (owner.glHandler != null) {
              owner.glHandler.sendEvent(27, 0);
            }
            owner.scrollToEndPage();
          }
          break;
      }
    }
  }
}
