/*
 * Builds one banner section of the store top screen. buildView inflates a two-column GridLayout,
 * binds the section title through TopUtils, and then adds one child per content item, each holding
 * an image and a summary. A section typed "small" puts two banners in each row at half the screen
 * width; any other type gives each banner its own row across both columns. The image height
 * follows the image's aspect ratio for "small" and "medium", and is wrap-content for other types.
 * Each child is registered with the StoreTopView as an image view and as an effect view, and a
 * nested BannerChild handles its taps.
 */
package com.talbeza.android.sh_naruto.store.topscreen;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_naruto.store.screen.StoreTopView;
import com.talbeza.android.util.ScreenUtils;

import java.util.ArrayList;

public class BannerView extends LinearLayout {
	private final String tag = "BannerView:";
	private final LayoutInflater layoutInflater;
	private StoreTopView storeTopView = null;
	private Context context;

	private final String sizeSmall = "small";
	private final String sizeMedium = "medium";

	public BannerView(Context context) {
		// The base view gets the application context, while the context passed in is kept and
		// later handed to each BannerChild. BannerChild handles taps only when that context is an
		// Activity.
		super(context.getApplicationContext());
		this.context = context;
		this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public BannerView(Context context, AttributeSet attrs) {
		super(context.getApplicationContext(), attrs);
		this.context = context;
		this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * buildView reads hasData from storeTopView and registers every child with it, so buildView
	 * relies on this constructor having been used.
	 */
	public BannerView(Context context, StoreTopView storeTopView) {
		this(context);
		this.storeTopView = storeTopView;
	}

	public final View buildView(SectionItem sectionItem) {
		LinearLayout itemView =
			(LinearLayout)layoutInflater.inflate(R.layout.banner_view, null);
		GridLayout bannerGridLayout =
			(GridLayout)itemView.findViewById(R.id.banner_grid_layout);

		// Two columns: a "small" banner fills one column, and every other type spans both.
		bannerGridLayout.setColumnCount(2);
		if (sectionItem.type != null && sectionItem.type.equals("bottom_banner")) {
			bannerGridLayout.setBackgroundColor(0xffeeeeef);
		}

		if (sectionItem != null) {
			// タイトル設定
			TopUtils.bindSectionTitle(sectionItem, itemView, this.storeTopView);

			String sizeAttribute = sectionItem.type;	// size属性取得

			ArrayList<ContentItem> contentItems = sectionItem.contents;	// Contents取得
			int bannerCount = contentItems.size();		// Contentsの個数
			int rowIndex = 0;

			for (int i = 0; i < bannerCount; i++) {
				ContentItem contentItem = contentItems.get(i);		// 指定添字のContentを取得して

				// GridLayoutに配置
				BannerChild bannerChild = new BannerChild(this.context, this.storeTopView.hasData);
				// bannerChild only holds the listener and the references. The view added to the
				// grid is this inflated layout, not bannerChild itself.
				View inflatedBannerChild = bannerChild.layoutInflater.inflate(R.layout.banner_child, null);

				bannerChild.imageView = (ImageView)inflatedBannerChild.findViewById(R.id.banner_image);
				bannerChild.imageView.setOnClickListener(bannerChild);

				bannerChild.summaryView = (TextView)inflatedBannerChild.findViewById(R.id.banner_summary);
				bannerChild.summaryView.setText(contentItem.summary);
				if(contentItem.summary == null || contentItem.summary.length() == 0){
					bannerChild.summaryView.setVisibility(View.GONE);
				}

				// onClick reads linkUrl; when it is null, a tap only returns.
				bannerChild.linkUrl = contentItem.linkUrl;

				// イメージのダウンロード
				if (bannerChild.useLocalData){
					(new TopUtils.TopLocalDataLoader(bannerChild.imageView, bannerChild.imageView.getContext().getApplicationContext()))
							.execute((String)contentItem.imageUrl);
				} else {
					(new TopUtils.TopImageLoader(bannerChild.imageView)).execute((String)contentItem.imageUrl);
				}
				// Registration happens right after the load starts, whether the image comes from
				// local data or is downloaded.
				this.storeTopView.registerImageView(bannerChild.imageView);

				// GridLayoutのお作法
				GridLayout.LayoutParams bannerChildLp = new GridLayout.LayoutParams();
				int columnIndex;
				int columnSpan;
				int screenWidth = ScreenUtils.getScreenWidth(context.getApplicationContext());
				// For "small": i=0 goes to column 0, row 0; i=1 to column 1, row 0; i=2 to column
				// 0, row 1. On a 1080px screen each cell is 540px wide.
				if (sizeAttribute.equals(sizeSmall)) {
					columnIndex = i % 2 == 0 ? 0 : 1;
					columnSpan = 1;
					bannerChildLp.width = screenWidth / 2;
					// 2個で1行
					rowIndex = i / 2;
				} else {
					// Any other type puts every banner in column 0, spanning both columns, on row
					// i, at the full screen width.
					columnIndex = 0;
					columnSpan = 2;
					bannerChildLp.width = screenWidth;
					rowIndex = i;
				}
				bannerChildLp.columnSpec = GridLayout.spec(columnIndex, columnSpan);
				bannerChildLp.rowSpec = GridLayout.spec(rowIndex, 1);

				// Height設定
				float density = getResources().getDisplayMetrics().density;
				if (sizeAttribute.equals(sizeSmall)) {
					int leftMargin;		// レイアウトマージン
					int rightMargin;	// レイアウトマージン

					// 左
					if (columnIndex == 0) {
						// The outer edge gets 9dp and the inner edge 4dp, so two side-by-side
						// banners sit 8dp apart. Adding 0.5f rounds to the nearest pixel: at
						// density 3, 9dp gives 27.5, which becomes 27, and 4dp gives 12.5, which
						// becomes 12.
						leftMargin = (int)(9 * density + 0.5f);
						rightMargin = (int)(4 * density + 0.5f);
					// 右
					} else {
						leftMargin = (int)(4 * density + 0.5f);
						rightMargin = (int)(9 * density + 0.5f);
					}
					// The margins are set as padding inside the cell, so the image's drawn width
					// is the cell width minus both margins.
					inflatedBannerChild.setPadding(leftMargin, 0, rightMargin, 0);		// マージン設定
					int margin = leftMargin + rightMargin;								// マージン合計値(left, right)
					// The height keeps the aspect ratio over the padded width. For example, a
					// 540px cell with 39px of margin and a 600x300 image gives 300*501/600 =
					// 250.5, truncated to 250.
					bannerChildLp.height = (int)((float)contentItem.imageHeight * (bannerChildLp.width - margin) / contentItem.imageWidth);
				} else if (sizeAttribute.equals(sizeMedium)) {
					// "medium" scales to the full width: a 1080px width and a 750x250 image give
					// 360.
					bannerChildLp.height = (int)((float)contentItem.imageHeight * bannerChildLp.width / contentItem.imageWidth);
				} else {
					bannerChildLp.height = GridLayout.LayoutParams.WRAP_CONTENT;
				}

				// 下余白設定
				bannerChildLp.bottomMargin = (int)(8 * density + 0.5f);
				inflatedBannerChild.setLayoutParams(bannerChildLp);

				// 'grid_layout'に配置子を追加
				bannerGridLayout.addView(inflatedBannerChild);

				// The effect position follows placement: a banner spanning both columns is middle,
				// otherwise column 0 is left and column 1 is right.
				if (columnSpan == 2) { //上下左右が等倍
					this.storeTopView.addEffectView(inflatedBannerChild,StoreTopView.enumViewPosition.middle);
				} else if (columnIndex == 0) { //left
					this.storeTopView.addEffectView(inflatedBannerChild, StoreTopView.enumViewPosition.left);
				} else if (columnIndex == 1) { //right
					this.storeTopView.addEffectView(inflatedBannerChild, StoreTopView.enumViewPosition.right);
				}
			}
		}
		return itemView;
	}

	/**
	 * Tap handler and view holder for one banner; buildView fills imageView, summaryView and
	 * linkUrl after constructing it.
	 */
	static class BannerChild extends LinearLayout implements OnClickListener {
		final LayoutInflater layoutInflater;
		private Activity activity = null;
		ImageView imageView;			// バナー画像
		TextView summaryView;
		String linkUrl = null;
		boolean useLocalData = false;

		public BannerChild(Context context, AttributeSet attrs) {
			super(context, attrs);
			this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public BannerChild(Context context, boolean useLocalData) {
			super(context);
			this.useLocalData = useLocalData;
			// activity stays null for any non-Activity context, and then every tap is ignored.
			if(context instanceof Activity){
				this.activity = (Activity)context;
			}
			this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void onClick(View v) {
			if(activity == null){
				return;
			}

			if (linkUrl != null) {
				// The in-app event is logged before the link is opened, using the same URL.
				MGAFInAppEventManager.getInstance((Context) activity).trackEventWithParam("top_banner", "url", linkUrl);
				TopUtils.openBannerLink(activity, linkUrl);
			}
		}
	}
}
