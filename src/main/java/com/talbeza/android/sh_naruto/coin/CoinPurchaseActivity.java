/*
 * Shows the coin shop: it loads coin products from CoinManager once the network is up and lists
 * them below optional Adstir video and CA Reward rows. When a row reports a status change through
 * onItemChanged, it runs a billing purchase, an offerwall request or a rewarded-video flow.
 * Product-list and purchase results come back through the shared static handler and check
 * isFinishing before touching views. The Adstir flow keeps a per-day counter in the DATE_ADSTIR
 * and COUNT_ADSTIR preferences, which onResume also reads to enable or disable the video button. A
 * visible progress layout blocks back and close, and a login recommendation dialog may appear on
 * opening or after a purchase, throttled by a counter kept in CoinManager.
 */
package com.talbeza.android.sh_naruto.coin;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_naruto.DefaultWebActivity;
import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.coin.CoinPurchaseListItem.CoinPurchaseListItemStatus;
import com.talbeza.android.sh_naruto.common.CaRewardInfo;
import com.talbeza.android.sh_naruto.common.CoinHistory;
import com.talbeza.android.sh_naruto.common.CoinInfo;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.CoinProductInfo;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;
import com.talbeza.android.sh_naruto.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_naruto.preference.AccountAuthActivity;
import com.talbeza.android.sh_naruto.util.TimeUtils;
import com.talbeza.android.sh_naruto.widget.CustomProgressBarLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * コイン商品購入画面クラス。
 */
public class CoinPurchaseActivity extends CustomActivity implements CoinPurchaseListItem.OnListItemListener {

    /**
     * Shared by all instances; product-list and purchase results are posted through it so their
     * view updates run on this handler's looper rather than inside the CoinManager callback.
     */
    static final Handler uiHandler = new Handler();

    ListView listView;
    /**
     * Created in initViews and given its whole item list by setCoinProductToListLayout;
     * onItemChanged and onResume toggle its purchase and Adstir-button flags.
     */
    CoinPurchaseListAdapter adapter = null;
    private CustomProgressBarLayout progressLayout;
    private TextView productErrorText;
    private TextView noProductErrorText;
    MGDatabaseManager databaseManager;
    CoinManager coinManager;
    /**
     * Carries the rewarded-video state: onItemChanged sets its callback and showingDialog before
     * showing the confirm dialog, and onDestroy releases its ad objects and clears its context.
     */
    private CoinAdstirVideo adstirVideo;
    private MGAccountManager accountManager;

    /**
     * Fetched in initViews; onStart, onResume and onPause forward lifecycle calls to it, and
     * checkNetworkAndLoad may register networkObserver on it.
     */
    private NetworkConnection networkConnection = null;

    /**
     * ログイン推奨ダイアログイベント受取リスナー。
     */
    private MGDialogManager.TripleBtnAlertDlgListenerWithCancel recommendLoginDialogListener
            = new MGDialogManager.TripleBtnAlertDlgListenerWithCancel() {
        @Override
        public final void onPositive() {
            // Opens the account screen with a start-scene extra; if no activity can handle it, the
            // exception is only printed and the user stays here.
            try {
                Intent intent = new Intent(CoinPurchaseActivity.this, AccountAuthActivity.class);
                intent.putExtra("intentextra_start_scene", "com-access-signin");
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }

        @Override public final void onNeutral() {}
        @Override public final void onNegative() {
            // Without a database manager the refusal cannot be stored, so the dialog may appear
            // again; when stored, the string "true" is read back by shouldShowRecommendLoginDialog
            // through Boolean.parseBoolean.
            if (databaseManager == null) {
                return;
            }
            // 次回以降はダイアログ自体を表示しない
            databaseManager.putStringPreference(
                    "DATA_KEY_RECOMMEND_LOGIN_DIALOG_REFUSED",
                    Boolean.toString(true));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initViews fetches the managers and starts the product load, so the activity is
        // registered only after the first load request has been issued.
        initViews();

        // Registered here and removed in onPause when the activity is finishing, or else in
        // onDestroy, so the two calls stay paired.
        ActivitySettingUtils.addActivity(this);

        // Used later by the rewarded-video branch of onItemChanged and released in onDestroy.
        adstirVideo = new CoinAdstirVideo(this);
    }

    /**
     * Builds the whole screen and starts loading: it sets the layout, fetches the managers from
     * the application, adds the header and footer to the list and wires the buttons, then calls
     * checkNetworkAndLoad and may show the login dialog. ReloadOrFinishListener calls it again to
     * reload, which repeats every one of these steps on a fresh content view.
     */
    final void initViews() {
        setContentView(R.layout.coin_purchase_view);

        PBApplication application = (PBApplication) getApplication();
        databaseManager = application.getDatabaseManager();
        coinManager = application.getCoinManager();
        accountManager = application.getAccountManager();
        networkConnection = application.getNetworkConnection();

        listView = (ListView) findViewById(R.id.coin_purchase_list);
        adapter = new CoinPurchaseListAdapter(this);
        progressLayout = (CustomProgressBarLayout) findViewById(R.id.coin_purchase_progress);
        noProductErrorText = (TextView) findViewById(R.id.purchase_coin_no_product_error_text);
        productErrorText = (TextView) findViewById(R.id.purchase_coin_product_get_err_text);

        //ヘッダーのビューを生成する
        LayoutInflater layoutInflater = getLayoutInflater();
        // Inflated without a parent and attached through addHeaderView; header and footer are both
        // added here, before setCoinProductToListLayout calls setAdapter.
        View headerView = layoutInflater.inflate(R.layout.coin_purchase_list_header, null);
        TextView dlgLink = (TextView) headerView.findViewById(R.id.coin_purchase_dlg_link);
        // The link is optional in the header layout, so it is wired only when the view exists.
        if (dlgLink != null) {
            dlgLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the about-coin page in DefaultWebActivity as full screen without a
                    // footer; the options travel as a nested Bundle under the "extra" key.
                    String url = getString(R.string.coin_purchase_url_about_coin);
                    Intent intent = new Intent();
                    intent.setClass(CoinPurchaseActivity.this, DefaultWebActivity.class);
                    intent.setData(Uri.parse(url));
                    Bundle extra = new Bundle();
                    extra.putBoolean("useExtInterface", true);
                    extra.putBoolean("fullscreen", true);
                    extra.putBoolean("withoutFooter", true);
                    intent.putExtra("extra", extra);
                    if (url.equals(getString(R.string.coin_purchase_url_about_coin))) {
                        extra.putBoolean("showBackButton", true);
                    }
                    startActivity(intent);
                }
            });
        }
        // The low-coin notice is driven by an intent extra; when the extra is absent the notice
        // stays hidden.
        boolean showCoinLackMessage =
                getIntent().getBooleanExtra("KEY_SHOW_COIN_LACK_MESSAGE", false);
        View messageView = headerView.findViewById(R.id.coin_lack_message);
        if (showCoinLackMessage) {
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }

        //ヘッダーとしてlistViewに追加
        listView.addHeaderView(headerView);

        //フッターのビューを生成する
        View footerView = layoutInflater.inflate(R.layout.coin_purchase_list_footer, null);
        //フッターとしてlistViewに追加
        listView.addFooterView(footerView);

        ((Button)footerView.findViewById(R.id.specified_commercial_transaction_law_btn)).setOnClickListener(specifiedTradeClickListener);
        ((Button)footerView.findViewById(R.id.fund_settlement_method_btn)).setOnClickListener(fundSettlementClickListener);

        ImageButton closeButton = (ImageButton)findViewById(R.id.coin_purchase_close_icon);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing is ignored while the progress layout is showing, the same rule as
                // onBackPressed, so the screen cannot be closed during a load or a reward request.
                if (progressLayout != null && progressLayout.getVisibility() == View.VISIBLE) {
                    return;
                }

                finish();
            }
        });

        DebugCoinUtils.bindDebugCoinButton(this, coinManager);

        // Either loads now or defers the load until networkObserver sees a connection.
        checkNetworkAndLoad();

        // Evaluated on every initViews call, so a reload through ReloadOrFinishListener also
        // advances the throttle counter used by shouldShowRecommendLoginDialog.
        if (shouldShowRecommendLoginDialog(CoinConfig.ShowRecommendLoginDialogType.OPEN_PURCHASE_COIN_SCREEN)){
            showRecommendLoginDialog();
        }
        AnalyticsConfig.getGaQueryParam("coin_product");
        AnalyticsConfig.getAnalyticsAction().sendScreenViewWithPage("coin_product", "\u5546\u54c1\u4e00\u89a7", null);
    }

    /**
     * Handles three cases: no connection shows the fetch-error text and schedules no retry; a
     * connection still being set up defers loading to networkObserver; an established connection
     * loads at once.
     */
    private void checkNetworkAndLoad() {
        boolean isConnectedNetwork = NetworkConnection.isConnected(this);

        if(!isConnectedNetwork){
            //ネットワーク接続失敗
            productErrorText.setVisibility(View.VISIBLE);
        }else if(networkConnection.isConnecting){
            //CONNECTINGの状態ならobserver登録でネットワークが繋がった時の動作実行
            networkConnection.addObserver(networkObserver);
        }else{
            //CONNECT状態ならそのままTryLoadProduct
            loadProductList();
        }
    }

    /**
     * Puts the screen into its loading state by showing the progress layout and hiding the list
     * and both error texts, then asks CoinManager for the products. The result handler shows
     * exactly one outcome: the fetch-error text, the no-product text or the filled list.
     */
    private void loadProductList() {
        progressLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        noProductErrorText.setVisibility(View.GONE);
        productErrorText.setVisibility(View.GONE);

        coinManager.requestCoinProductInfo(new CoinManager.GetCoinProductInfoListener() {
            @Override
            public final void onGetCoinProductInfo(final CoinManager.CoinManagerResponse response,
                    final List<CoinProductInfo> coinProductInfoList) {
                // Posted to uiHandler so the views are touched from the handler's thread; the
                // isFinishing check then drops any result that arrives after the screen has
                // closed.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Activity が破棄されていたら何もしない
                        if (isFinishing()) {
                            return;
                        }

                        // Progress is hidden before the result is examined, so all three outcomes
                        // below leave it hidden.
                        progressLayout.setVisibility(View.GONE);

                        // 取得成功
                        boolean isSuccessful =
                                response.result == CoinManager.CoinManagerResult.RESULT_OK
                                && response.errorCode == 0;
                        // Success needs both RESULT_OK and an errorCode of 0; for example,
                        // RESULT_OK with errorCode -1 still shows the fetch-error text.
                        if (!isSuccessful) {
                            productErrorText.setVisibility(View.VISIBLE);
                            return;
                        }

                        if (coinProductInfoList == null || coinProductInfoList.isEmpty()) {
                            noProductErrorText.setVisibility(View.VISIBLE);
                            return;
                        }

                        setCoinProductToListLayout(coinProductInfoList);
                    }
                });
            }

        });
    }

    /**
     * コイン商品を画面に設定
     * コイン獲得ボタンをリストの上部に追加する
     */
    void setCoinProductToListLayout(final List<CoinProductInfo> coinProductInfoList) {

        // Builds the rows in a fixed order: the Adstir video item, then the CA Reward item, then
        // one item per product in list order. Every row gets this activity as its listener, so
        // taps reach onItemChanged.
        listView.setVisibility(View.VISIBLE);

        List<CoinPurchaseListItem> purchaseListItems = new ArrayList<CoinPurchaseListItem>();
        // A null list yields an empty adapter with no extra rows; loadProductList never passes
        // null or an empty list, because it shows the no-product text instead.
        if (coinProductInfoList != null) {
            //Adstir 表示スイッチ設定を取得
            String caRewardStatus = databaseManager.getStringPreference("key_adstir_reward_on");
            // 未設定または"ON"の場合は表示
            boolean isAdstirAvailable = caRewardStatus == null || caRewardStatus.isEmpty()
                    || caRewardStatus.equals("ON");
            // For example, a stored value of "OFF" hides the video row, while null, an empty
            // string or "ON" shows it.
            if (isAdstirAvailable) {
                CoinPurchaseListItem item = CoinPurchaseListItem.createAdstirItem();
                item.listener = this;

                purchaseListItems.add(item);
            }

            //CaRewardOnlyセットされている場合だけコイン獲得リンクを表示させる
            if (databaseManager.isCaRewardOn()) {
                CoinPurchaseListItem item = CoinPurchaseListItem.createCarewardItem();
                item.listener = this;

                purchaseListItems.add(item);
            }

            for (CoinProductInfo coinProductInfo : coinProductInfoList) {
                CoinPurchaseListItem purchaseListItem = new CoinPurchaseListItem(coinProductInfo);
                purchaseListItem.listener = this;

                purchaseListItems.add(purchaseListItem);
            }

        }

        // Replaces the adapter's items as a whole, then setAdapter rebinds the list to draw them.
        adapter.items = purchaseListItems;
        listView.setAdapter(adapter);
    }

    @Override
    public final void onItemChanged(final CoinPurchaseListItem item) {
        // Dispatches on the status the tapped item reports: a product purchase, a CA Reward
        // offerwall request or an Adstir rewarded video. Each branch first calls
        // setPurchaseEnabled(false), so a second tap cannot start another flow while the first one
        // runs.
        CoinPurchaseListItemStatus status = item.getStatus();

        if (status == CoinPurchaseListItemStatus.BUY_IN_COIN_PRODUCT) {
            adapter.setPurchaseEnabled(false);
            CoinProductInfo productInfo = item.productInfo;
            // Starts billing for the product's SKU details; the result is posted to uiHandler
            // before any view is touched.
            coinManager.purchaseCoinProduct(
                    productInfo.skuDetail, new CoinManager.PurchaseCoinProductListener() {
                        @Override
                        public final void onPurchaseCoinProduct(final CoinManager.PurchaseProductResult result) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The coin balance is reloaded on success even if the activity
                                    // is finishing, because this step comes before the isFinishing
                                    // return.
                                    if (result == CoinManager.PurchaseProductResult.RESULT_OK
                                            && coinManager != null) {
                                        coinManager.reloadCoin();
                                    }

                                    // Activity が破棄されていたら何もしない
                                    if (isFinishing()) {
                                        return;
                                    }

                                    switch (result) {
                                    case RESULT_OK:
                                        // レコメンドログインダイアログ表示
                                        if (shouldShowRecommendLoginDialog(CoinConfig.ShowRecommendLoginDialogType.AFTER_PURCHASE_COIN)) {
                                            // A successful purchase may show the login
                                            // recommendation, gated by the same checks that apply
                                            // on opening.
                                            showRecommendLoginDialog();
                                        }
                                        item.setStatus(
                                                CoinPurchaseListItemStatus.AVAILABE_PURCHASE);
                                        adapter.setPurchaseEnabled(true);
                                        break;
                                    case RESULT_FAILED_ALREADY_RUNNING_PURCHASE_PROCESS:
                                    case RESULT_FAILED_CREATE_DEVELOPERPAYLOAD:
                                        // An already-running purchase shows the wait message; a
                                        // payload failure shows the failed-purchase text filled
                                        // with this item's coin count and the currency unit. In
                                        // both cases the item and purchasing are restored only
                                        // after the user confirms the dialog.
                                        String message =
                                                result == CoinManager.PurchaseProductResult.RESULT_FAILED_ALREADY_RUNNING_PURCHASE_PROCESS
                                                ? getString(R.string.billing_wait_for_purchase_complete)
                                                : getString(R.string.content_fail_purchase_coin,
                                                        item.getCoinCountText(),
                                                        getString(R.string.coin_currency_unit));
                                        MGDialogManager.showSingleBtnAlertSimple(
                                                CoinPurchaseActivity.this, message,
                                                getString(R.string.dialog_ok),
                                                new MGDialogManager.SingleBtnAlertDlgListener() {
                                                    @Override
                                                    public final void onConfirm() {
                                                        item.setStatus(
                                                                CoinPurchaseListItemStatus.AVAILABE_PURCHASE);
                                                        adapter.setPurchaseEnabled(true);
                                                    }
                                                });
                                        break;
                                    case RESULT_CANCEL:
                                    case RESULT_FAILED_UNAVAILABLE:
                                    // Cancel, unavailable and any other result restore the item
                                    // and purchasing at once, without a message.
                                    default:
                                        // 戻ってきたらボタンは押下可能に
                                        item.setStatus(
                                                CoinPurchaseListItemStatus.AVAILABE_PURCHASE);
                                        adapter.setPurchaseEnabled(true);
                                    }

                                    // Runs on every path that is not finishing, so the restored
                                    // item status and the adapter flags are redrawn.
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    });
        } else if (status == CoinPurchaseListItemStatus.GET_COIN_BY_CAREWARD) {
            //CA Reward のコイン獲得情報をリクエスト
            adapter.setPurchaseEnabled(false);
            coinManager.getCaRewardInfo(new CoinManager.GetCaRewardInfoListener() {

                @Override
                public final void onGetCaRewardInfo(CoinManager.CoinManagerResponse response,
                                                        CaRewardInfo caRewardInfo) {
                    // Success needs RESULT_OK and non-null reward info; this listener checks
                    // neither isFinishing nor the UI handler before it acts.
                    boolean isSuccessful = response.result == CoinManager.CoinManagerResult.RESULT_OK
                            && caRewardInfo != null;
                    if (isSuccessful) {
                        String wallUrl = caRewardInfo.ad.caReward.offerwallUrl;
                        if (wallUrl == null || wallUrl.isEmpty()) {
                            Log.e("PUBLIS", "CoinPurchaseActivity::getCaRewardInfoFromServerIfNecessary() wallUrl is null.");
                            return;
                        }
                        String userId = caRewardInfo.ad.caReward.userId;
                        String crypt = caRewardInfo.ad.caReward.hashedUserId;
                        String droirdId = caRewardInfo.label;
                        // For a base offerwall URL B with no query, user id u, hashed id c and
                        // label d, the result is B?user_id=u&crypt=c&dpid=d; appendQueryParameter
                        // percent-encodes each value.
                        wallUrl = Uri.parse(wallUrl).buildUpon()
                                .appendQueryParameter("user_id", userId)
                                .appendQueryParameter("crypt", crypt)
                                .appendQueryParameter("dpid", droirdId)
                                .build().toString();

                        CoinManager.openRewardWall(wallUrl, CoinPurchaseActivity.this);

                    } else {
                        Log.e("PUBLIS", "CoinPurchaseActivity::initView. onGetCaRewardInfo() response.getCoinManagerResult() != RESULT_OK");
                    }

                    // Reached after the offerwall opens or after a failed response, and restores
                    // the item and purchasing in both cases.
                    item.setStatus(CoinPurchaseListItemStatus.AVAILABE_PURCHASE);
                    adapter.setPurchaseEnabled(true);
                }
            });

        } else if (status == CoinPurchaseListItemStatus.GET_COIN_BY_ADSTIR) {
            adapter.setPurchaseEnabled(false);

            // A stored date that differs from today, including no stored date at all, resets the
            // count to empty, so a new day starts again at the first spot.
            String date = TimeUtils.getCurrentDateJst();
            if (!date.equals(databaseManager.getStringPreference("DATE_ADSTIR"))) {//日付が変更されていれば
                databaseManager.putStringPreference("DATE_ADSTIR", date);//日付を更新
                databaseManager.putStringPreference("COUNT_ADSTIR", "");//1日の表示限度回数のカウントをクリアする
            }

            // COUNT_ADSTIR moves from empty to "1" to "2" as rewards succeed, and first/second
            // serve both as those stored values and as the views-left number in the confirm
            // message. For example, an empty count offers 2 views on the first spot, "1" offers 1
            // view on the second spot, and "2" or any other value disables the button.
            final String first = "2", second = "1", clear = "";
            final String firstAdId = "YOUR_ADSTIR_SPOT_ID_1", secondAdId = "YOUR_ADSTIR_SPOT_ID_2";
            final String firstTagId = "chakra_menu", secondTagId = "chakra_menu_2nd";
            CoinAdstirVideo.CallBackVideoRewardListener callback;
            String cnt = databaseManager.getStringPreference("COUNT_ADSTIR");
            String maxViewCount;
            if (cnt == null || cnt.equals(clear)) {
                maxViewCount = first;
            } else if (cnt.equals(second)) {
                maxViewCount = second;
            } else {
                // スポット上限までみたので、ボタンを無効に
                adapter.setAdstirButtonEnabled(false);
                adapter.notifyDataSetChanged();
                progressLayout.setVisibility(View.GONE);
                return;
            }

            // CoinAdstirVideo drives these three hooks: onRewarded claims the bonus coins, onRetry
            // shows progress again, and onClosed ends the flow and re-enables purchasing.
            callback = new CoinAdstirVideo.CallBackVideoRewardListener() {
                @Override
                public final void onRewarded() {

                    // ネットワーク接続状態を確認
                    if (MGConnectionManager.isOffline()) {
                        Toast.makeText(CoinPurchaseActivity.this,
                                getString(R.string.connect_error_msg),
                                Toast.LENGTH_SHORT).show();
                        // While offline the reward is not claimed and the stored count stays
                        // unchanged.
                        progressLayout.setVisibility(View.GONE);
                    } else {
                        //次表示するスポットのIDとtagIDを設定
                        String spotId;
                        String tagId;
                        // The count is read again rather than reused from above, so the spot is
                        // chosen from the value that is current when the reward arrives.
                        String cnt = databaseManager.getStringPreference("COUNT_ADSTIR");
                        if (cnt == null || cnt.equals(clear)) {
                            spotId = firstAdId;
                            tagId = firstTagId;
                        } else if (cnt.equals(second)) {
                            spotId = secondAdId;
                            tagId = secondTagId;
                        } else {
                            adapter.setAdstirButtonEnabled(false);
                            adapter.notifyDataSetChanged();
                            progressLayout.setVisibility(View.GONE);
                            return;
                        }

                        item.setStatus(CoinPurchaseListItemStatus.AVAILABE_PURCHASE);

                        // Captured so the bonus callback can tell whether the first spot was used,
                        // which is the only case where a -29 error is retried on the second spot.
                        final String requestedSpotId = spotId;

                        // コイン加算リクエスト
                        coinManager.notificationForBonusCoinByCustomEvent(spotId, tagId, new CoinManager.NotificationForBonusCoinListener() {
                            @Override
                            public final void onBonusCoinResult(final CoinManager.CoinManagerResponse response,
                                          final CoinInfo coinInfo,
                                          final List<CoinHistory> histories) {
                                // Activity が破棄されていたら何もしない
                                if (isFinishing()){
                                    // CoinAdstirVideo.enabled is set back to true on every exit of
                                    // the bonus callbacks, including this early return for a
                                    // finishing activity.
                                    CoinAdstirVideo.enabled = true;
                                    return;
                                }

                                // Success advances the count: empty becomes "1", and anything else
                                // becomes "2" and disables the button, because two rewarded views
                                // use up the day's limit.
                                if (response.errorCode == 0) {
                                    //コイン加算成功ダイアログを表示
                                    adstirVideo.showSuccessDialog();
                                    //動画視聴済みカウントを1つ上げる
                                    if (TextUtils.isEmpty(databaseManager.getStringPreference(
                                            "COUNT_ADSTIR"))) {
                                        databaseManager.putStringPreference(
                                                "COUNT_ADSTIR", second);
                                    } else {
                                        databaseManager.putStringPreference(
                                                "COUNT_ADSTIR", first);
                                        adapter.setAdstirButtonEnabled(false);
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    // 1つ目のスポットで -29 が返った場合は 2つ目のスポットで再リクエスト
                                    if (response.errorCode == -29
                                            && requestedSpotId.equals(firstAdId)) {
                                        // コイン加算リクエスト
                                        coinManager.notificationForBonusCoinByCustomEvent(secondAdId, secondTagId,
                                                new CoinManager.NotificationForBonusCoinListener() {
                                                    @Override
                                                    public final void onBonusCoinResult(
                                                            final CoinManager.CoinManagerResponse response,
                                                            final CoinInfo coinInfo,
                                                            final List<CoinHistory> histories) {
                                                        // Activity が破棄されていたら何もしない
                                                        if (isFinishing()) {
                                                            CoinAdstirVideo.enabled = true;
                                                            return;
                                                        }

                                                        //コイン加算結果ダイアログを表示
                                                        if (response.errorCode == 0) {
                                                            adstirVideo.showSuccessDialog();
                                                        } else {
                                                            adstirVideo.showErrorDialog();
                                                        }

                                                        // 動画視聴済みカウントを処理
                                                        if (response.errorCode == 0 ||
                                                            response.errorCode == -29)
                                                        {
                                                            databaseManager.getStringPreference(
                                                                    "COUNT_ADSTIR");
                                                            // A success or another -29 on the second spot stores
                                                            // "2", which ends the day's views and disables the
                                                            // button; any other error leaves the count
                                                            // unchanged.
                                                            databaseManager.putStringPreference(
                                                                    "COUNT_ADSTIR",
                                                                    first);
                                                            adapter.setAdstirButtonEnabled(false);
                                                            adapter.notifyDataSetChanged();
                                                        }
                                                        progressLayout.setVisibility(View.GONE);
                                                        CoinAdstirVideo.enabled = true;
                                                    }
                                                });
                                        // 以降の処理はリクエストのコールバックで行う
                                        return;
                                    } else {
                                        //コイン加算失敗ダイアログを表示
                                        adstirVideo.showErrorDialog();
                                    }
                                }
                                // This is the shared end of the first-spot callback for success
                                // and for non-retried errors; the -29 retry returns earlier and
                                // does the same cleanup in its own callback.
                                progressLayout.setVisibility(View.GONE);
                                CoinAdstirVideo.enabled = true;
                            }
                        });
                    }
                }

                @Override
                public final void onRetry() {
                    progressLayout.setVisibility(View.VISIBLE);
                    item.setStatus(CoinPurchaseListItemStatus.AVAILABE_PURCHASE);
                }

                @Override
                public final void onClosed() {
                    // Closing without a reward restores purchasing and the item, and leaves the
                    // daily count untouched.
                    progressLayout.setVisibility(View.GONE);
                    adapter.setPurchaseEnabled(true);
                    item.setStatus(CoinPurchaseListItemStatus.AVAILABE_PURCHASE);
                }
            };

            // 動画視聴の確認ダイアログを表示
            adstirVideo.showingDialog = true;
            // The hooks are placed on adstirVideo before the confirm dialog appears, because the
            // dialog's listener is built from that same object.
            adstirVideo.callback = callback;
            // maxViewCount fills the message's format placeholder with the number of views left
            // today.
            String confirmMessage = String.format(
                    adstirVideo.context.getString(R.string.msg_dialog_confirm_adstir), maxViewCount);
            MGDialogManager.buildTwinBtnDialog(adstirVideo.context,
                    confirmMessage,
                    adstirVideo.context.getString(R.string.MGV_DLG_LABEL_OK),
                    adstirVideo.context.getString(R.string.MGV_DLG_LABEL_CANCEL),
                    true, true,
                    new CoinAdstirVideo.ConfirmDialogListener(adstirVideo)).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (networkConnection != null) {
            // Paired with start in onStart and resume in onResume.
            networkConnection.pause();
        }

        if (isFinishing()) {
            ActivitySettingUtils.removeActivity(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (networkConnection != null) {
            networkConnection.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (networkConnection != null) {
            networkConnection.resume();
        }

        if (adapter == null || databaseManager == null) {
            return;
        }

        // Re-evaluates the Adstir button from the stored date and count each time the screen
        // returns, which also covers a date change while the screen was in the background.
        String registerDate = databaseManager.getStringPreference("DATE_ADSTIR");//記録している日付を取得
        if (TextUtils.isEmpty(registerDate)) {//日付が未登録の場合
            adapter.setAdstirButtonEnabled(true);
            return;
        }
        String today = TimeUtils.getCurrentDateJst();//当日の日付を取得
        // If the stored date is yesterday, the button is enabled even though the count is only
        // cleared on the next tap; a stored date later than today disables the button.
        if (TimeUtils.parseDateToMillis(today) > TimeUtils.parseDateToMillis(registerDate)) {
            //アプリ起動中に日付が変更されていれば
            adapter.setAdstirButtonEnabled(true);
        } else if (TimeUtils.parseDateToMillis(today) < TimeUtils.parseDateToMillis(registerDate)) {
            //登録している日付より時間が前の場合(システムクロックが改ざんされた)は無効にする
            adapter.setAdstirButtonEnabled(false);
        } else if (TimeUtils.parseDateToMillis(today) == TimeUtils.parseDateToMillis(registerDate)) {
            //登録している日付と同じ場合は回数をみてボタンを制御
            if (databaseManager.getStringPreference("COUNT_ADSTIR").equals("1")) {
                adapter.setAdstirButtonEnabled(true);
            } else if (databaseManager.getStringPreference("COUNT_ADSTIR").equals("2")) {
                adapter.setAdstirButtonEnabled(false);
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActivitySettingUtils.removeActivity(this);
        // Observer の削除
        if (networkConnection != null) {
            // Removes networkObserver in case no connection arrived while the screen was alive;
            // once connected, the observer removes itself.
            networkConnection.deleteObserver(networkObserver);
        }

        // Releases both ad objects and drops the context held by adstirVideo so it does not keep
        // this activity reachable.
        if (adstirVideo != null) {
            if (adstirVideo.adstirVideoReward != null) {
                adstirVideo.adstirVideoReward.destroy();
            }
            if (adstirVideo.rewardedVideoAd != null) {
                adstirVideo.rewardedVideoAd.destroy(adstirVideo.context);
                adstirVideo.rewardedVideoAd = null;
            }
            adstirVideo.context = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while progress is visible, the same rule as the close button.
        if (progressLayout != null && progressLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        super.onBackPressed();
    }

    /**
     * ネットワーク接続状態の変化を受け取る Observer <br>
     */
    private Observer networkObserver = new Observer() {
        @Override
        public void update(Observable observable, Object object) {
            // The cast expects every notification from the observed connection to be an
            // ObserverNotificationInfo; types other than the network type are ignored.
            ObserverNotificationInfo info = (ObserverNotificationInfo) object;
            if (info.observerType != ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                return;
            }

            switch (info.networkConnectionInfo.notifyType) {
            case NETWORK_CONNECTED:
                // 通信エラーのときにconnect状態になったらすぐにやるべきこと
                networkConnection.deleteObserver(this);
                loadProductList();
                break;
            default:
                //通信エラーのときにconnectingでも何もする箇所なし
            }
        }
    };

    /**
     * Opens the specified-commercial-transaction page the same way the header's about-coin link
     * opens its page; showBackButton is added only when this URL equals the about-coin string.
     */
    private View.OnClickListener specifiedTradeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String url = getString(R.string.coin_purchase_url_about_specific_trade);
            Intent intent = new Intent();
            intent.setClass(CoinPurchaseActivity.this, DefaultWebActivity.class);
            intent.setData(Uri.parse(url));
            Bundle extra = new Bundle();
            extra.putBoolean("useExtInterface", true);
            extra.putBoolean("fullscreen", true);
            extra.putBoolean("withoutFooter", true);
            intent.putExtra("extra", extra);
            if (url.equals(getString(R.string.coin_purchase_url_about_coin))) {
                extra.putBoolean("showBackButton", true);
            }
            startActivity(intent);
        }
    };

    /**
     * Same steps as specifiedTradeClickListener, but for the fund-settlement page URL.
     */
    private View.OnClickListener fundSettlementClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String url = getString(R.string.coin_purchase_url_about_fund_settlement);
            Intent intent = new Intent();
            intent.setClass(CoinPurchaseActivity.this, DefaultWebActivity.class);
            intent.setData(Uri.parse(url));
            Bundle extra = new Bundle();
            extra.putBoolean("useExtInterface", true);
            extra.putBoolean("fullscreen", true);
            extra.putBoolean("withoutFooter", true);
            intent.putExtra("extra", extra);
            if (url.equals(getString(R.string.coin_purchase_url_about_coin))) {
                extra.putBoolean("showBackButton", true);
            }
            startActivity(intent);
        }
    };

    /**
      * ログイン推奨ダイアログ表示。
      */
    final void showRecommendLoginDialog(){
        // Button choices arrive at recommendLoginDialogListener: go to login, do not log in now,
        // or never show again.
        MGDialogManager.buildTripleBtnDialog(this,
                getString(R.string.coin_purchase_recommend_login),
                getString(R.string.coin_purchase_recommend_login_go_to_login),
                getString(R.string.coin_purchase_recommend_login_do_not_login),
                getString(R.string.coin_purchase_recommend_login_do_not_show_later),
                true, true, recommendLoginDialogListener);
    }

    /**
     * ログイン推奨ダイアログを表示する必要があるかどうかを決定する。
     *
     * @param type  ログイン推奨ダイアログを表示するタイミング
     *
     * @return      ログイン推奨ダイアログを表示する必要がある場合 true、それ以外は false
     */
    private boolean shouldShowRecommendLoginDialog(CoinConfig.ShowRecommendLoginDialogType type) {

        //指定したダイアログ出現タイミングが異なれば表示しない
        if(CoinConfig.defaultLoginDialogType != type){
            // Only the timing set in CoinConfig.defaultLoginDialogType can show the dialog, so at
            // most one of the opening and after-purchase timings is active.
            return false;
        }

        //必要な初期化ができていない場合は表示しない
        if(accountManager == null || databaseManager == null || coinManager == null){
            Log.e("PUBLIS", "CoinPurchaseActivity::needShowRecommendLoginDialog managers are not set");
            return false;
        }

        //ログイン中なら表示しない
        if(accountManager.getAccount() != null){
            return false;
        }

        //ログイン推奨ダイアログ表示回避フラグが立っていたら表示しない
        if(Boolean.parseBoolean(databaseManager.getStringPreference("DATA_KEY_RECOMMEND_LOGIN_DIALOG_REFUSED"))){
            return false;
        }

        //コイン加減算実行回数チェック
        int executedAddCoinCount = coinManager.executedAddCoinCount;
        // The old value decides and the counter is bumped either way, so checks that reach this
        // point show the dialog when the old count is 0, 3, 6 and so on. The earlier returns skip
        // the increment, so logged-in or refused cases do not advance it.
        coinManager.incrementExecutedAddCoinCount();
        boolean isTimingForPopupDialog = executedAddCoinCount % 3 == 0;
        if(!isTimingForPopupDialog){
            return false;
        }

        return true;
    }

    /**
     * A cancelled list item needs no handling on this screen.
     */
    @Override
    public final void onItemCanceled() {}
}
