/*
 * Builds the bottom menu of the store top screen, with buttons to change the daily episode series,
 * buy coins, earn coins through a reward wall, and open help. createView inflates the layout,
 * takes the CoinManager from the application, and sets this object as the click listener on all
 * four buttons. It also registers four container views with the StoreTopView as middle effect
 * views. onClick matches the tapped view against the fields that createView fills, so createView
 * must run before any tap is handled, and each action runs only when the context is an Activity.
 */
package com.talbeza.android.sh_naruto.store.topscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.coin.CoinPurchaseActivity;
import com.talbeza.android.sh_naruto.common.CaRewardInfo;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.episode.DailyEpisodeSelectActivity;
import com.talbeza.android.sh_naruto.main.MainActivity;
import com.talbeza.android.sh_naruto.mypage.HelpAndInquiryActivity;
import com.talbeza.android.sh_naruto.store.screen.StoreTopView;

public class BottomMenuView extends LinearLayout implements View.OnClickListener {
	private Context context;
	private final LayoutInflater layoutInflater;
	private StoreTopView storeTopView = null;

	private LinearLayout buyCoinButton;
	private LinearLayout saveCoinButton;
	private LinearLayout changeDailyEpisodeButton;
	private LinearLayout helpButton;

	private CoinManager coinManager;

	public BottomMenuView(Context context) {
		super(context.getApplicationContext());
		this.context = context;
		this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public BottomMenuView(Context context, AttributeSet attrs) {
		super(context.getApplicationContext(), attrs);
		this.context = context;
		this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public BottomMenuView(Context context, StoreTopView storeTopView) {
		this(context);
		this.storeTopView = storeTopView;
	}

	public final View createView() {

		LinearLayout rootView = (LinearLayout) this.layoutInflater.inflate(R.layout.bottom_menu_view, null);

		// The context is cast to MainActivity here, so createView needs a MainActivity context.
		// The coinManager set here is used later by onClick.
		PBApplication application = (PBApplication) ((MainActivity) this.context).getApplication();
		coinManager = application.getCoinManager();

		//このボタンが，毎日話の一覧に飛ぶ
		changeDailyEpisodeButton = (LinearLayout) rootView.findViewById(R.id.change_daily_episode_button);
		buyCoinButton = (LinearLayout)rootView.findViewById(R.id.buy_coin_button);
		saveCoinButton = (LinearLayout)rootView.findViewById(R.id.save_coin_button);
		helpButton = (LinearLayout) rootView.findViewById(R.id.help_button);
		changeDailyEpisodeButton.setOnClickListener(this);
		buyCoinButton.setOnClickListener(this);
		saveCoinButton.setOnClickListener(this);
		helpButton.setOnClickListener(this);

		//expand
		View btn_1 = rootView.findViewById(R.id.bottom_menu_button_1);
		View btn_2 = rootView.findViewById(R.id.bottom_menu_button_2);
		View btn_3 = rootView.findViewById(R.id.bottom_menu_button_3);
		View btn_4 = rootView.findViewById(R.id.bottom_menu_button_4);
		// These four views are looked up separately from the clickable buttons and only get the
		// middle effect position, the same position full-width banners use.
		View[] buttons = {btn_1,btn_2,btn_3,btn_4};
		for(View v : buttons){
			this.storeTopView.addEffectView(v, StoreTopView.enumViewPosition.middle);
		}

		return rootView;
	}

	@Override
	public void onClick(View view) {
		// The match is by object identity with the views found in createView, so a view from a
		// different inflation of the layout never matches.
		if (view == this.changeDailyEpisodeButton){

			if (this.context instanceof Activity) {
				Intent intent = new Intent(this.context, DailyEpisodeSelectActivity.class);
				// Opens DailyEpisodeSelectActivity and passes SERIES_CHANGE under
				// KEY_ADD_FRAGMENT.
				intent.putExtra("KEY_ADD_FRAGMENT", DailyEpisodeSelectActivity.FragmentKind.SERIES_CHANGE);
				((Activity) this.context).startActivity(intent);
			}

		} else if(view == this.buyCoinButton) {
			if (this.context instanceof Activity) {
				Intent intent = new Intent(this.context, CoinPurchaseActivity.class);
				((Activity) this.context).startActivity(intent);
			}

		} else if(view == this.saveCoinButton) {
			if (this.context instanceof Activity) {
				// The reward info arrives asynchronously in this callback, and the wall opens only
				// from inside it.
				coinManager.getCaRewardInfo(new CoinManager.GetCaRewardInfoListener() {
					@Override
					public final void onGetCaRewardInfo(CoinManager.CoinManagerResponse response, CaRewardInfo info) {
						// A non-OK result or missing info is only logged, and nothing opens.
						if (response.result != CoinManager.CoinManagerResult.RESULT_OK || info == null) {
							Log.e("PUBLIS", "BottomMenuView::initView. onGetCaRewardInfo() response.getCoinManagerResult() != RESULT_OK");
						} else {
							String wallUrl = info.ad.caReward.offerwallUrl;
							// A null or empty offerwall URL is also only logged.
							if (wallUrl == null || wallUrl.isEmpty()) {
								Log.e("PUBLIS", "BottomMenuView::getCaRewardInfoFromServerIfNecessary() wallUrl is null.");
							} else {
								// 「user_id」「crypt」「dpid」の3つを付ける
								Uri.Builder builder=Uri.parse(wallUrl).buildUpon();
								// Uri.Builder adds user_id, crypt and dpid after any query the
								// wall URL already has, and it encodes each value.
								builder.appendQueryParameter("user_id",info.ad.caReward.userId);
								builder.appendQueryParameter("crypt",info.ad.caReward.hashedUserId);
								builder.appendQueryParameter("dpid",info.label);
								String url = builder.build().toString();
								// The context passed here is the one checked to be an Activity
								// before the request was made.
								coinManager.openRewardWall(url, context);
							}
						}
					}
				});
			}
		} else if(view == this.helpButton) {
			if (this.context instanceof Activity) {
				Intent helpIntent = new Intent(this.context, HelpAndInquiryActivity.class);
				((Activity) this.context).startActivity(helpIntent);
			}
		}
	}
}
