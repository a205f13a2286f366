/*
 * Shows a full-screen ad page in the reader that the user swipes away to either side. A three-page
 * ViewPager holds a blank page, the ad container and another blank page, and starts on the middle
 * page. Landing on a blank page sends message 26 (index 0) or 27 (index 2) to the reader's handler
 * and hides this view, except that in landscape double-spread mode index 0 springs back to the ad.
 * The DFPAdsView starts loading in the constructor, and its callbacks drive showAd and hideAd
 * through adSuspended and adShown.
 */
package com.talbeza.android.sh_naruto.viewer.ibunko.amoad;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.preference.PublisPreferenceManager;
import com.talbeza.android.sh_naruto.viewer.ibunko.ReaderActivity;
import com.talbeza.bookreader.BookPageView;

import java.util.ArrayList;

public class DFPAdsContainerView extends RelativeLayout {

	private final Context context;
	private PublisPreferenceManager preferenceManager = null;
	private String adUnitId;
	private ViewPager viewPager;
	private RelativeLayout adContainer;
	private DFPAdsView adView;
	private boolean doubleSpread;

	/**
	 * This stays true until an ad loads and goes back to true on a failure; while it is true,
	 * showAd and refreshDoubleSpread do nothing.
	 */
	public boolean adSuspended = true;
	/**
	 * This keeps showAd from resetting the page again while the ad is already up.
	 */
	private boolean adShown = false;
	private Handler handler;

    /**
     * Holds the time of the last ACTION_DOWN, used to measure how long a press lasts.
     */
    private long touchDownTime;	// onTouch用

    /**
     * タップ時のコールバック
     */
    public interface AdsViewTapListener {
        /**
         * タップ時に呼び出される.
         */
        void onTap();
    }

	public DFPAdsContainerView(
			final Context context, Handler handler,
			String adUnitId, final AdsViewTapListener tapListener, MGOnlineContentsListItem currentContentsListItem, BookPageView pageView) {
		super(context);
		this.context = context;
		this.handler = handler;
		preferenceManager = PublisPreferenceManager.getInstance();
		this.adUnitId = adUnitId;
		adContainer = new RelativeLayout(this.context);
		adContainer.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					// Returning true on down keeps the gesture, so the matching ACTION_UP reaches
					// this listener.
					case MotionEvent.ACTION_DOWN:
						touchDownTime = event.getEventTime();
						return true;
					case MotionEvent.ACTION_UP:
						// A press shorter than 150 ms counts as a tap; for example, down at 1000
						// ms and up at 1120 ms is 120 ms. Longer presses do nothing here.
						if ( Math.abs(touchDownTime - event.getEventTime()) < 150L ) {
							tapListener.onTap();
							// This cast fails unless the view was built with a ReaderActivity
							// context.
							ReaderActivity activity = (ReaderActivity)context;
							activity.hidePopupMenu();	// ポップアップメニューが見えてたらとりあえず消す
							if(activity.isMainMenuShown()){
								activity.scheduleHideMenu(); // 画面タップされたらメニューを消す
						    } else{
								activity.showMenu();
							}
						}
						break;
				}
				return false;
			}
		});

		adView = new DFPAdsView(this.context, this.adUnitId, new DFPAdsView.OnLoadListener() {
			@Override
			public final void onAdLoaded() {
				adSuspended = false;
				// The ad view is added only once, because Android refuses to add a view that
				// already has a parent.
				if (adView.getParent() == null) {
					adContainer.addView(adView);
				}
				showAd();
			}

			@Override
			public final void onAdFailed() {
				adSuspended = true;
				hideAd();
			}

		}, false);
		RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		adLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
		adView.setLayoutParams(adLayoutParams);
    	// The fallback web page is hidden before the ad is requested.
    	adView.hideWebView();
    	adView.loadAd();
		viewPager = new ViewPager(context);
		this.addView(viewPager, new ViewPager.LayoutParams());
		CustomPagerAdapter pagerAdapter = new CustomPagerAdapter();
		// The blank pages at indexes 0 and 2 are the swipe targets that close the ad.
		pagerAdapter.addPage(new RelativeLayout(context)); // 見開き時用のダミーページ
		pagerAdapter.addPage(adContainer);
		pagerAdapter.addPage(new RelativeLayout(context)); // 見開き時用のダミーページ
		viewPager.addOnPageChangeListener(pageChangeListener);
		viewPager.setAdapter(pagerAdapter);
		// The pager starts on the ad page without animation.
		viewPager.setCurrentItem(1, false); // ダミーの次のページを選択
	}

	/**
	 * ページ切り替え時に広告解除用のMessageを送信する。
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
			// While settling, the pager already reports the target page, so the message goes out
			// before the scroll ends.
			if (state == ViewPager.SCROLL_STATE_SETTLING) {
				int currentIndex = viewPager.getCurrentItem();
				switch (currentIndex) {
				case 0:
					sendAdEvent(26);
					break;
				case 2:
					sendAdEvent(27);
					break;
				}
			}
		}

		@Override
		public void onPageSelected(int position) {
			// A page selection is ignored while this view is not visible.
			if (getVisibility() == VISIBLE) {
				int currentIndex = viewPager.getCurrentItem();
				switch (currentIndex) {
				case 0:
					sendAdEvent(26);
					break;
				case 2:
					sendAdEvent(27);
					break;
				}
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
	};

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = newConfig.orientation;
		// The double-spread preference is read again on every configuration change, such as a
		// rotation.
		refreshDoubleSpread();
	}

	/**
	 * 見開き表示の設定を読み込む
	 */
	@SuppressWarnings("unchecked")
	private void readDoubleSpreadSetting() {
		// The preference is stored as an Integer: 0 means off and any other value means on.
		int doublespread = (Integer)preferenceManager
				.getValue(R.string.setting_key_doublespread);

		if (doublespread == 0) {
			doubleSpread = false;
		} else {
			doubleSpread = true;
		}
	}

	/**
	 * 広告を閉じた時にスワイプ方向に応じたMessageを送信
	 *
	 * @param which 左のページへスワイプしたなら 26 、右なら 27 を指定。
	 */
	private void sendAdEvent(int which) {
		if (handler != null) {
			handler.sendEmptyMessage(which);
		}

		// In landscape with double spread, message 26 is still sent but the pager is posted back
		// to the ad page and the view stays visible. Message 27, or any other setup, hides the
		// view.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				&& doubleSpread) {
			if (which == 26) {
				viewPager.post(new Runnable() {

					@Override
					public void run() {
						viewPager.setCurrentItem(1, true);
					}
				});
				return;
			}
		}

		setVisibility(View.GONE);
		adShown = false;
	}

	/**
	 * 見開き設定を読み直す（広告停止中は何もしない）
	 */
	public final void refreshDoubleSpread() {
		// doubleSpread therefore keeps its initial false value until an ad has loaded.
		if (adSuspended) {
			return;
		}
		readDoubleSpreadSetting();
	}

	public final void showAd() {
		if (adSuspended) {
			return;
		}
		if (adShown) {
			return;
		}
		// The pager is reset to the middle page without animation before the view is shown, which
		// clears the previous swipe.
		viewPager.setCurrentItem(1, false);
		setVisibility(View.VISIBLE);
		adShown = true;
		int orientation = getResources().getConfiguration().orientation;
		refreshDoubleSpread();
	}

	public final void hideAd() {
		// adShown is cleared even when the view is already hidden, so the next showAd goes ahead.
		adShown = false;
		if (getVisibility() == VISIBLE) {
			viewPager.setCurrentItem(1, false);
			setVisibility(View.GONE);
		}
	}

	class CustomPagerAdapter extends PagerAdapter {

		/**
		 * Pages are kept in the order they were added, so each list index equals its ViewPager
		 * position.
		 */
		private ArrayList<View> pages = new ArrayList<View>();

		public CustomPagerAdapter() {
		}

		public final void addPage(View aPage) {
			pages.add(aPage);
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The stored view itself is added, so each page is always the same single view
			// instance.
			View page = pages.get(position);
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The cast holds because all three pages are RelativeLayouts.
			container.removeView((RelativeLayout) object);
		}
	}

}
