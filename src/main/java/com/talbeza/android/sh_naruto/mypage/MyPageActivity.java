/*
 * Shows the my-page screen with a grid of items parsed from XML, coin balances, the app version,
 * and buttons to close, buy coins or open a reward offer wall. onCreate wires the buttons, builds
 * the grid, starts a news fetch, and registers an RSSItemCache observer and a close broadcast
 * receiver. onResume paints cached coin values at once, requests fresh ones through CoinManager,
 * refreshes the news badge and scrolls to the top. refreshNewsBadge relies on gridItems and
 * gridAdapter, which onCreate sets. onDestroy removes the observer and the receiver that onCreate
 * added.
 */
package com.talbeza.android.sh_naruto.mypage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.coin.CoinPurchaseActivity;
import com.talbeza.android.sh_naruto.common.CaRewardInfo;
import com.talbeza.android.sh_naruto.common.CoinInfo;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_naruto.news.RSSItemCache;
import com.talbeza.android.sh_naruto.util.StringUtils;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * マイページ(もっと見るリスト)画面を表示するActivity.
 */
public class MyPageActivity extends CustomActivity {

    /**
     * Filled in onCreate from MyPageXmlParser with the last parsed entry dropped; refreshNewsBadge
     * finds the news entry here by label and writes its badgeCount in place.
     */
    private List<MyPageGridViewAdapter.MyPageGridViewItemData> gridItems;
    /**
     * Built over gridItems; refreshNewsBadge calls notifyDataSetChanged on it after changing a
     * badge so the grid redraws.
     */
    private MyPageGridViewAdapter gridAdapter;
    /**
     * Package-private and assigned in onResume just after getCoinInfo is started; the callback
     * hides it on both the null path and the normal path.
     */
    ProgressBar coinLoadingProgress;
    /**
     * Kept so onDestroy unregisters the same instance; it is nulled afterwards so a later check
     * skips unregistering.
     */
    private BroadcastReceiver closeReceiver;

    /**
     * Added to RSSItemCache in onCreate and removed in onDestroy; each notification recomputes the
     * news badge from the current unread count.
     */
    private final Observer newsObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            refreshNewsBadge();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mypage_layout);

        // Registered before the fetch below is started, so a cache change caused by that fetch can
        // reach refreshNewsBadge.
        RSSItemCache.addCacheObserver(newsObserver);
        // When offline no fetch is started; onResume still refreshes the badge from
        // RSSItemCache.countUnread().
        if (!MGConnectionManager.isOffline()) {
            // 新着記事チェック
            RSSItemCache.fetch(((PBApplication)getApplication()).getDeviceId_2(), this);
        }

        // Final so the save-coin click listener below can capture it and use it when the button is
        // tapped.
        final CoinManager coinManager = ((PBApplication)getApplication()).getCoinManager();

        // 閉じるボタンの onClick リスナーを登録
        ImageButton buttonClose = (ImageButton) findViewById(R.id.mypage_close_button);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // チャクラ購入ボタンの onClick リスナーを登録
        LinearLayout buttonChargeCoin = (LinearLayout)findViewById(R.id.mypage_coin_purchase_button);
        buttonChargeCoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MyPageActivity.this, CoinPurchaseActivity.class);
                startActivity(intent);
            }
        });

        // チャクラ獲得ボタン
        LinearLayout buttonSaveCoin = (LinearLayout)findViewById(R.id.mypage_save_coin_button);

        MGDatabaseManager dbm = ((PBApplication)getApplication()).getDatabaseManager();
        // The save-coin button is made visible only when the database manager exists and reports
        // CA reward on; otherwise both buttons keep their layout-defined visibility and margins.
        if (dbm != null && dbm.isCaRewardOn() && buttonSaveCoin != null && buttonChargeCoin != null) {
            // CAチャクラ報酬利用有の場合、チャクラ獲得ボタンを表示する
            // チャクラ獲得ボタン表示時のチャクラ購入ボタンは margin-left:0, margin-right:button_horizontal_margin で表示する
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)buttonChargeCoin.getLayoutParams();
            lp.leftMargin = 0;
            Resources res = getResources();
            // getDimensionPixelSize rounds the dimension to whole pixels, as margins are ints.
            lp.rightMargin = res.getDimensionPixelSize(R.dimen.button_horizontal_margin);
            // Setting the params back makes the view lay out again with the changed margins.
            buttonChargeCoin.setLayoutParams(lp);

            buttonSaveCoin.setVisibility(View.VISIBLE);
        }
        // チャクラ獲得ボタンの onClick リスナーを登録
        buttonSaveCoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // CA広告の受け取り画面のURLを取得
                coinManager.getCaRewardInfo(new CoinManager.GetCaRewardInfoListener() {
                    @Override
                    public void onGetCaRewardInfo(CoinManager.CoinManagerResponse response, CaRewardInfo results) {
                        // チャクラ広告情報取得成功
                        if (response.result == CoinManager.CoinManagerResult.RESULT_OK && results != null) {
                            // Only results itself is null-checked. results.ad and ad.caReward are
                            // expected to be present.
                            String wallUrl = results.ad.caReward.offerwallUrl;
                            // A missing or empty offer-wall URL only logs and returns, so the tap
                            // opens nothing.
                            if (wallUrl == null || wallUrl.isEmpty()) {
                                // URLが取得できず
                                Log.e("PUBLIS", "MyPageActivity::getCaRewardInfoFromServerIfNecessary() wallUrl is null.");
                                return;
                            }

                            // CAチャクラ広告リストのURLの組み立て
                            Uri.Builder builder = Uri.parse(wallUrl).buildUpon();
                            // Parameters are appended after any query the wall URL already has and
                            // values are encoded; a URL with query a=1 becomes
                            // a=1&user_id=U&crypt=H&dpid=L.
                            builder.appendQueryParameter("user_id", results.ad.caReward.userId);
                            builder.appendQueryParameter("crypt", results.ad.caReward.hashedUserId);
                            builder.appendQueryParameter("dpid", results.label);
                            String url = builder.build().toString();

                            // The built URL is handed to CoinManager with this activity as the
                            // context.
                            CoinManager.openRewardWall(url, MyPageActivity.this);
                        } else {
                            // A non-OK result or null results only logs; the user gets no visible
                            // feedback.
                            Log.e("PUBLIS", "MyPageActivity::initView. onGetCaRewardInfo() response.getCoinManagerResult() != RESULT_OK");
                        }
                    }
                });
            }
        });

        // データをXMLからパースする
        gridItems = MyPageXmlParser.parseItems(this);
        // 最終データを削除
        gridItems.remove(gridItems.size() - 1);
        // データ(gridList)とGridViewを紐付けるAdapter
        gridAdapter = new MyPageGridViewAdapter(this, gridItems);
        // MyPageGridViewには、外側の ScrollView が提供するスクロール機能だけ利用し、独自のスクロール機能は盛り込まない
        MyPageGridView gridView = (MyPageGridView) findViewById(R.id.mypage_grid_view);
        gridView.setAdapter(gridAdapter);
        // The listener is an inner class of the adapter, so it is created through this adapter
        // instance and works on its data.
        gridView.setOnItemClickListener(gridAdapter.new GridViewItemClickListener());

        // バージョン表記をセット
        try {
            String packageName = getPackageName();
            PackageInfo pi = getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            String version = pi.versionName;
            Resources resource = getResources();
            String formatString = resource.getString(R.string.mypage_version_label);
            // The label and version are joined with no separator, so label "Ver." and versionName
            // "1.2.0" give "Ver.1.2.0"; any spacing must be in the resource.
            String text = formatString + version;

            TextView versionLabel = (TextView) findViewById(R.id.version_label);
            versionLabel.setText(text);
        } catch (PackageManager.NameNotFoundException e) {
            // The exception is only logged; the version label keeps whatever text the layout gives
            // it.
            String errorMsg = (e.getMessage() != null) ? e.getMessage() : "Not found GET_META_DATA";
            StringBuilder logBuilder = new StringBuilder("MyPageActivity::");
            logBuilder.append(errorMsg);
            Log.e("PUBLIS", logBuilder.toString());
        }

        // BroadcastReceiverの登録
        // 日替わりエピソードの変更があった場合、閉じる
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter below admits only this action, so the check matches every broadcast
                // this receiver gets.
                if (intent.getAction().equals("ACTION_CLOSE_MY_PAGE_WITH_DAILY_EPISODE_CHANGE")) {
                    finish();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_CLOSE_MY_PAGE_WITH_DAILY_EPISODE_CHANGE");
        // Registered here and unregistered in onDestroy, so the page can be closed by the
        // broadcast at any time between the two, paused or not.
        registerReceiver(closeReceiver, filter);

        // マイページ画面表示のビーコンを送信
        AnalyticsConfig.getAnalyticsAction().sendScreenView("mypage");

        // Paired with removeActivity in onPause when finishing or in onDestroy when not, so each
        // path removes the activity once.
        ActivitySettingUtils.addActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // チャクラ数を表示
        final CoinManager coinManager = ((PBApplication)getApplication()).getCoinManager();
        if (coinManager != null) {
            // キャッシュのチャクラ数をすぐに表示
            final CoinInfo info = CoinManager.CoinInfoCache.getCoinInfo(coinManager.coinInfoCache);
            // Cached values are painted before the network refresh so the numbers show
            // immediately; when no cache exists the fields keep their layout text until the
            // callback.
            if (info != null) {
                // チャクラに関する数値表示用TextViewを取得
                TextView totalCoinValue = (TextView) findViewById(R.id.mypage_total_coin_value);
                TextView chargedCoinValue = (TextView) findViewById(R.id.mypage_charged_coin_value);
                TextView otherCoinValue = (TextView) findViewById(R.id.mypage_bonus_coin_value);
                TextView freeCoinValue = (TextView) findViewById(R.id.mypage_free_coin_value);

                // 各TextViewの表示を更新
                totalCoinValue.setText(StringUtils.formatInteger(info.getTotalCoinsWithExtra()));
                chargedCoinValue.setText(StringUtils.formatInteger(info.getAvailableCoins()));
                // The limit suffix is appended to the bonus value, but its size is chosen from the
                // formatted number's length alone, without the suffix.
                otherCoinValue.setText(StringUtils.formatInteger(info.getOtherCoins()) + getString(R.string.mypage_chakra_limit));
                // Only the charged, bonus and free values are resized; the total keeps its layout
                // size.
                adjustCoinTextSize(chargedCoinValue, StringUtils.formatInteger(info.getAvailableCoins()).length());
                adjustCoinTextSize(otherCoinValue, StringUtils.formatInteger(info.getOtherCoins()).length());

                // 無料チャクラ（獲得チャクラ）を表示
                freeCoinValue.setText(getString(R.string.mypage_free_chakra_format, StringUtils.formatInteger(info.extraCoins)));
                // The free count is placed into a format string, and the size is again chosen from
                // the formatted number's length only.
                adjustCoinTextSize(freeCoinValue, StringUtils.formatInteger(info.extraCoins).length());
            }
            // チャクラ数を再取得
            coinManager.getCoinInfo(new CoinManager.GetCoinInfoListener() {

                @Override
                public void onGetCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo coinInfo) {
                    // A null coinInfo only hides the spinner; any cached values painted earlier
                    // stay on screen.
                    if (coinInfo == null) {
                        Log.e("PUBLIS", "MyPageActivity::loadCoinInfo onGetCoinInfo null");
                        coinLoadingProgress.setVisibility(View.GONE);
                        return;
                    } else if ((response.result == CoinManager.CoinManagerResult.RESULT_OK) && (response.errorCode == 0) && coinInfo != null) {
                        // チャクラに関する数値表示用TextViewを取得
                        TextView totalCoinValue = (TextView) findViewById(R.id.mypage_total_coin_value);
                        TextView chargedCoinValue = (TextView) findViewById(R.id.mypage_charged_coin_value);
                        TextView otherCoinValue = (TextView) findViewById(R.id.mypage_bonus_coin_value);
                        TextView freeCoinValue = (TextView) findViewById(R.id.mypage_free_coin_value);

                        // 各TextViewの表示を更新
                        totalCoinValue.setText(StringUtils.formatInteger(coinInfo.getTotalCoinsWithExtra()));
                        chargedCoinValue.setText(StringUtils.formatInteger(coinInfo.getAvailableCoins()));
                        otherCoinValue.setText(StringUtils.formatInteger(coinInfo.getOtherCoins()) + getString(R.string.mypage_chakra_limit));
                        adjustCoinTextSize(chargedCoinValue, StringUtils.formatInteger(coinInfo.getAvailableCoins()).length());
                        adjustCoinTextSize(otherCoinValue, StringUtils.formatInteger(coinInfo.getOtherCoins()).length());
                        // 無料チャクラ（獲得チャクラ）の表示
                        freeCoinValue.setText(getString(R.string.mypage_free_chakra_format, StringUtils.formatInteger(coinInfo.extraCoins)));
                        adjustCoinTextSize(freeCoinValue, StringUtils.formatInteger(coinInfo.extraCoins).length());
                    }
                    // ProgressBarを非表示にしてチャクラ数表示
                    coinLoadingProgress.setVisibility(View.GONE);
                }
            });
            // ProgressBar表示
            coinLoadingProgress = (ProgressBar) findViewById(R.id.coin_info_loading_progress);
            // Shown after the request is started; the callback hides it once a response arrives.
            coinLoadingProgress.setVisibility(View.VISIBLE);
        }

        // 未読数表示更新
        refreshNewsBadge();

        // MyPage画面の表示を先頭にしたいのでScrollVIewを最上部へスクロール
        ((ScrollView)findViewById(R.id.mypage_scroll_view)).post(new Runnable() {
            // Posted to the view's queue so the scroll runs after the pending layout of this
            // resume, when the expanded grid height is known.
            @Override
            public void run() {
                ((ScrollView) findViewById(R.id.mypage_scroll_view)).scrollTo(0, 0);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RSSItemCache.removeCacheObserver(newsObserver);
        // When finishing, onPause already removed the activity, so only a destroy without
        // finishing removes it here.
        if (!isFinishing()) {
            ActivitySettingUtils.removeActivity(this);
        }
        // Guards against unregistering when the receiver was never created or was already cleared.
        if (null != closeReceiver) {
            unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only a finishing pause removes the activity; an ordinary pause keeps it in
        // ActivitySettingUtils.
        if (isFinishing()) {
            ActivitySettingUtils.removeActivity(this);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Must follow super.finish so the close animation replaces the default exit transition; 0
        // means no enter animation for the screen revealed underneath.
        overridePendingTransition(0, R.anim.mypage_close_animation);
    }

    /** 未読数表示更新 */
    private void refreshNewsBadge() {
        // The count is read once; the loop sets it on the first item whose label equals the news
        // label, so a count of 3 gives that item badgeCount 3, and with no match no item changes
        // but the adapter is still notified.
        int count = RSSItemCache.countUnread();
        for (MyPageGridViewAdapter.MyPageGridViewItemData item : gridItems) {
            if (getString(R.string.mypage_news_label).equals(item.label)) {
                item.badgeCount = count;
                break;
            }
        }
        gridAdapter.notifyDataSetChanged();
    }

    /**
     * チャクラ残高表示の文字サイズを調整する
     *
     * 残高の数値の桁数に応じてフォントサイズを変える
     * 6桁未満         default
     * 6桁以上8桁未満  small
     * 8桁以上10桁未満 more small
     * 10桁以上は変更しない
     */
    final void adjustCoinTextSize(TextView chargedCoinValue, int digit) {
        // 6桁未満
        if (digit < 6) {
            // COMPLEX_UNIT_PX is used because getDimension already returns pixels, so the size is
            // not scaled a second time.
            chargedCoinValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.mypage_coin_value_text_size));

            // 8桁未満
        } else if (digit < 8) {
            // For example digit 7 falls here and gets the small size.
            chargedCoinValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.mypage_coin_value_text_size_small));

            // 10桁未満
        } else if (digit < 10) {
            // A digit count of 10 or more matches no branch, so the view keeps whatever size an
            // earlier call or the layout gave it.
            chargedCoinValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.mypage_coin_value_text_size_more_small));
        }
    }
}
