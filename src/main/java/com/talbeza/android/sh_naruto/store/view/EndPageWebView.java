/*
 * Shows end-page web content inside a pager whose middle item (index 1) is the end page, and keeps
 * the pager on that item. CusViewPage reacts to configuration changes. It chooses which page
 * containers are visible, sizes the WebView and then reloads contentUrl. It also lets touches that
 * start on the right or spread containers reach them instead of starting a swipe.
 * PageChangeListener, UriOverrideWebViewClient and the two result listeners read the
 * package-private activity, viewPager and glHandler fields directly. They call scrollToEndPage to
 * return the pager to the end page.
 */
package com.talbeza.android.sh_naruto.store.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.WebViewWithFooter;
import com.talbeza.android.sh_naruto.common.ContentsInfo;
import com.talbeza.android.sh_naruto.preference.PublisPreferenceManager;
import com.talbeza.android.sh_naruto.viewer.magazine.MGViewerActivity;
import com.talbeza.android.sh_naruto.viewer.magazine.MgvGLSurfaceView;
import com.talbeza.android.util.ScreenUtils;

import java.util.ArrayList;

//最終ページWebView
public class EndPageWebView extends RelativeLayout {
  public enum PageLayout {
    LEFT,
    CENTER,
    RIGHT,
  }

  /**
   * WebView whose layout params are replaced on every handled configuration change, just before
   * contentUrl is reloaded into it.
   */
  private WebViewWithFooter webView;

  Activity activity;

  MgvGLSurfaceView.GLHandler glHandler;

  ViewPager viewPager;

  private String contentUrl;

  /**
   * Side containers whose visibility depends on orientation, the double-spread setting and the
   * cover type; only the right and spread ones are hit-tested for touches.
   */
  private View leftPageContainer;
  private View centerPageContainer;
  private View rightPageContainer;
  private View spreadPageContainer;

  /**
   * Multiplied with the book's width/height ratio to get the end page width in landscape spread
   * mode.
   */
  private double pageWidthRatio;
  private double pageHeightRatio;

  /**
   * Bound to the main looper, so posted runnables run on the UI thread.
   */
  private Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Stores the GL handler that PageChangeListener sends events to; while it is null, those events
   * are skipped.
   */
  public void setHandler(MgvGLSurfaceView.GLHandler handler) {
    this.glHandler = handler;
  }

  //ViewPagerが表示されているか true:表示、false:非表示
  final boolean isPagerVisible() {
    return viewPager.getVisibility() == VISIBLE;
  }

  /**
   * 最終ページへのスクロールを行う
   */
  final void scrollToEndPage() {
    // Posting defers the item change until the current callback returns, instead of changing the
    // item while the pager is still dispatching it.
    handler.post(new Runnable() {
      @Override
      public void run() {
        viewPager.setCurrentItem(1);
      }
    });
  }

  protected EndPageWebView() {
    super(null);
  }

  //アダプター
  class CustomPagerAdapter extends PagerAdapter {
    /**
     * Positions index straight into this list, and each view is its own key object, so
     * isViewFromObject is an identity check.
     */
    private ArrayList<View> views;

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      View v = views.get(position);
      container.addView(v);
      return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // The cast means every view in the list must be a RelativeLayout, or removal throws
      // ClassCastException.
      container.removeView((RelativeLayout) object);
    }

    @Override
    public int getCount() {
      return views.size();
    }

    @Override
    public boolean isViewFromObject(View v, Object object) {
      return v == (RelativeLayout) object;
    }
  }

  class CusViewPage extends ViewPager {

    EndPageWebView owner;

    //現在のタッチがボタン上で始まったか
    //trueの場合、このView内では何もしない
    private boolean touchConsumed;


    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);

      //ViewPagerが表示されていない場合は何もしない
      if (!owner.isPagerVisible()) {
        return;
      }
      // Portrait, or the double-spread setting equal to 0, hides all four containers and lets the
      // WebView fill the page; the stored setting must be an Integer or the cast throws.
      if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
          || ((Integer) PublisPreferenceManager.getInstance()
          .getValue(R.string.setting_key_doublespread)).intValue() == 0) {
        owner.leftPageContainer.setVisibility(GONE);
        owner.centerPageContainer.setVisibility(GONE);
        owner.rightPageContainer.setVisibility(GONE);
        owner.spreadPageContainer.setVisibility(GONE);

        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        owner.webView.setLayoutParams(params);
      } else {
        // Stays 0, and so takes the default branch, when the activity is not an MGViewerActivity
        // or has no current contents info.
        int contentSpreadType = 0;
        if (owner.activity instanceof MGViewerActivity) {
          ContentsInfo contentsInfo = ((MGViewerActivity) owner.activity).contentsManager.getCurrentContentsInfo();
          if (contentsInfo != null) {
            contentSpreadType = contentsInfo.coverType;
          }
        }


        // Kept as WRAP_CONTENT unless a positive aspect ratio can be computed.
        int endPageWidth = RelativeLayout.LayoutParams.WRAP_CONTENT;
        if (owner.activity instanceof MGViewerActivity) {
          ContentsInfo contentInfo = ((MGViewerActivity) owner.activity).contentsManager.getCurrentContentsInfo();

          // 書籍サイズに対するアスペクト比(横÷縦)を取得
          double bookAspectRation = 0;
          if (contentInfo != null) {
            int bookWidth = contentInfo.largeImageWidth;
            int bookHeight = contentInfo.largeImageHeight;

            // A zero height would divide by zero, so the ratio stays 0 and the width stays
            // WRAP_CONTENT.
            if (bookHeight != 0) {
              bookAspectRation = bookWidth / (double)bookHeight;
            }
          }

          if (0 < bookAspectRation) {
            // 条件が揃っているときのみ横幅を算出する

            // 左右マージン
            int leftRightMargin = owner.getResources().getDimensionPixelSize(
                R.dimen.end_page_webview_half_size_width_margin) * 2;
            // Example: a 1000x1500 image gives 0.667; with ratios 1.0 and 900 that is 600, plus
            // margins 2*16 gives 632; on a 1080-wide screen the cap of 540 then applies.
            endPageWidth = (int)(bookAspectRation * owner.pageWidthRatio * owner.pageHeightRatio) + leftRightMargin;

            // 画面幅の半分を上限とする
            int halfScreenWidth = ScreenUtils.getScreenWidth(owner.activity) / 2;
            if (endPageWidth > halfScreenWidth) {
               endPageWidth = halfScreenWidth;
            }
          }
        }

        // Cover types 2 and 3 pair the WebView with the left and center containers; any other type
        // uses left and right. The spread container stays hidden in both.
        switch (contentSpreadType) {
          case 2:
          case 3:
            owner.leftPageContainer.setVisibility(VISIBLE);
            owner.centerPageContainer.setVisibility(VISIBLE);
            owner.rightPageContainer.setVisibility(GONE);
            owner.spreadPageContainer.setVisibility(GONE);

            LinearLayout.LayoutParams params2 =
                new LinearLayout.LayoutParams(endPageWidth, LayoutParams.MATCH_PARENT);
            owner.webView.setLayoutParams(params2);
            break;
          default:
            owner.leftPageContainer.setVisibility(VISIBLE);
            owner.centerPageContainer.setVisibility(GONE);
            owner.rightPageContainer.setVisibility(VISIBLE);
            owner.spreadPageContainer.setVisibility(GONE);

            LinearLayout.LayoutParams params1 =
                new LinearLayout.LayoutParams(endPageWidth, LayoutParams.MATCH_PARENT);
            owner.webView.setLayoutParams(params1);
            break;
        }
      }
      owner.webView.loadUrl(owner.contentUrl);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
      // Masking drops the pointer index bits, so multi-touch down and up variants reach the
      // default branch.
      int action = ev.getAction() & MotionEvent.ACTION_MASK;
      switch (action) {
        case MotionEvent.ACTION_DOWN:
          //ボタン上のタッチはViewPagerで横取りしない
          if (isTouchOnPageButtons(ev)) {
            touchConsumed = true;
            return false;
          }
          break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          //タッチ終了時に状態を戻す
          if (touchConsumed) {
            touchConsumed = false;
            // Ends the button gesture: the flag is reset and the UP is still left to the child.
            return false;
          }
          break;
        default:
          // Moves of a gesture that began on a button are never intercepted, so the pager cannot
          // turn them into a swipe.
          if (touchConsumed) {
            return false;
          }
          break;
      }
      return super.onInterceptTouchEvent(ev);
    }

    //ボタン上のタッチはViewPagerで処理しない
    @Override
    public boolean onTouchEvent(MotionEvent event) {
      if (touchConsumed) {
        return false;
      }
      if (isTouchOnPageButtons(event)) {
        return false;
      }
      return super.onTouchEvent(event);
    }

    private boolean isTouchOnPageButtons(MotionEvent ev) {
      //最終ページ以外は非対象
      if (getCurrentItem() != 1) {
        return false;
      }
      if (isTouchOnView(ev, owner.rightPageContainer)
          || isTouchOnView(ev, owner.spreadPageContainer)) {
        return true;
      }
      return false;
    }

    private boolean isTouchOnView(MotionEvent ev, View target) {
      if (target.getVisibility() == VISIBLE) {
        //タッチオブジェクト上か判定
        float tapX = ev.getX() + getScrollX();
        float tapY = ev.getY() + getScrollY();

        float btnLeftMargin = target.getLeft();
        float btnRightMargin = target.getRight();
        float btnTopMargin = target.getTop();
        float btnBottomMargin = target.getBottom();

        // Left and top edges count as inside, right and bottom edges do not, so adjacent views
        // never both match.
        if (btnLeftMargin <= tapX
            && btnRightMargin > tapX
            && btnTopMargin <= tapY
            && btnBottomMargin > tapY) {
          return true;
        }
      }
      return false;
    }

    protected CusViewPage() {
      super(null);
    }
  }

}
