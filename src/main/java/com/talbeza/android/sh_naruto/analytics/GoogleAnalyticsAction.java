/*
 * Sends Google Analytics hits through one static Tracker shared by every instance. setupTracker
 * must run first: it builds the tracker from the production or test XML config chosen by
 * AnalyticsConfig, and each send method logs an error and returns while the tracker is still null.
 * Screen name, title, page and currency are tracker-wide fields, so the senders set them, send,
 * then clear them so they do not leak into the next hit. The ecommerce methods attach Product and
 * ProductAction data to event or screen-view hits.
 */
package com.talbeza.android.sh_naruto.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.talbeza.android.sh_naruto.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

public final class GoogleAnalyticsAction implements AnalyticsConfig.AnalyticsActionInterface {
    /**
     * Static, so it is shared across instances and set once per process; nothing here resets it to
     * null.
     */
    private static Tracker tracker;

    /**
     * Analytics用Trackerの初期化処理
     *
     * @param context
     * Analyticsに関連するインスタンスを取得するために使用するContextです。
     */
    @Override
    public final void setupTracker(Context context) {
        // A second call, even with another context, is logged and ignored, and the first tracker
        // stays in use.
        if (tracker != null) {
            Log.e("PUBLIS", "GoogleAnalyticsAction:setupAnalyticsTool() tracker has already been initialized.");
            return;
        }
        GoogleAnalytics analyticsInstance = GoogleAnalytics.getInstance(context);
        analyticsInstance.getLogger().setLogLevel(3);

        int configResourceId;
        // analyticsMode is a compile-time constant, so only one of the two XML resources is used
        // in a given build.
        if (AnalyticsConfig.analyticsMode == AnalyticsConfig.AnalyticsMode.PRODUCT) {
            configResourceId = R.xml.analytics;
        } else { // AnalyticsMode.TEST
            configResourceId = R.xml.analytics_test;
        }
        tracker = analyticsInstance.newTracker(configResourceId);

        // トラッカーにメタデータを設定します
        tracker.setAppId("APP_ID_PLACEHOLDER");
        tracker.setAppName("PUBLUS");
        // 広告IDの収集を有効化する
        tracker.enableAdvertisingIdCollection(true);

        // If the lookup throws, the stack trace is printed and setup still finishes, but the
        // tracker has no app version.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            tracker.setAppVersion(packageInfo.versionName);
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
    }

    /***********************************************************************
     * 以下、setupTracker()で初期化されたtrackerを各メソッドから参照する作り。
     * 未初期化の場合はエラーログを出力して何もしない。
     *
     * タイトル等の情報はトラッカーに設定して送信した後、次の呼び出しに備えクリアされる。
     */
    /**
     * Analytics用Screenのviewイベントを送信する。
     *
     * @param screenName 画面名
     */
    @Override
    public final void sendScreenView(String screenName) {
        // Delegates with a null title and page, so the hit carries only the screen name.
        sendScreenViewWithPage(screenName, null, null);
    }
    @Override
    public final void sendScreenViewWithPage(String screenName, String screenTitle, String page) {
        if (tracker == null) {
            Log.e("PUBLIS", "GoogleAnalyticsAction:sendScreenView() tracker has not been initialized yet.");
            return;
        }
        // Values set on the tracker apply to every later hit until they are cleared, which is why
        // they are reset after sending.
        tracker.setTitle(screenTitle);
        tracker.setPage(page);
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Clearing all three keeps this screen's values out of later event and ecommerce hits.
        tracker.setScreenName(null);
        tracker.setTitle(null);
        tracker.setPage(null);
    }

    @Override
    public final void sendEvent(String category, String action, String label, String title, String page, Long value) {
        // A null screen name means the hit goes out with the screen name cleared, not with
        // whatever was set last.
        sendEventWithScreen(null, category, action, label, title, page, value);
    }
    @Override
    public final void sendEventWithScreen(String screenName, String category, String action, String label, String title, String page, Long value) {
        if (tracker == null) {
            Log.e("PUBLIS", "GoogleAnalyticsAction:sendEvent() tracker has not been initialized yet.");
            return;
        }
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        // Null arguments are skipped rather than set, so a hit can leave out its category, action
        // or label.
        if (category != null) {
            builder.setCategory(category);
        }
        if (action != null) {
            builder.setAction(action);
        }
        if (label != null) {
            builder.setLabel(label);
        }
        if (value != null) {
            // value is a Long, so null leaves the event value unset, while 0L sends an explicit
            // zero.
            builder.setValue(value);
        }

        // When called through sendEvent, the screen name is set to null for this hit.
        tracker.setScreenName(screenName);
        tracker.setTitle(title);
        tracker.setPage(page);
        tracker.send(builder.build());
        tracker.setTitle(null);
        tracker.setPage(null);
        tracker.setScreenName(null);
    }

    /**
     * eコマースデータを送信する
     *
     * @param productPrice 商品価格
     * @param transactionIntroJson 商品のバリエーション
     * @param receipt トランザクションID。nullの場合は"DUMMY"を送信する
     */
    @Override
    public final void sendPurchase(String productId, String productName, String productCategory, double productPrice,
                                   String transactionIntroJson, String receipt, double revenue, String currencyParam) {
        if (tracker == null) {
            Log.e("PUBLIS", "GoogleAnalyticsAction:sendEcommerce() tracker has not been initialized yet.");
            return;
        }

        // A null receipt is replaced with the literal DUMMY, so the purchase always carries a
        // transaction id.
        String transactionId = receipt != null ? receipt : "DUMMY";

        // Quantity is fixed at 1. The transactionIntroJson parameter is stored as the product
        // variant, and the receipt parameter becomes the transaction id.
        Product product = new Product()
                .setId(productId)
                .setName(productName)
                .setCategory(productCategory)
                .setPrice(productPrice)
                .setQuantity(1)
                .setVariant(transactionIntroJson);

        // Tax and shipping are always zero, so revenue is the whole transaction total; affiliation
        // is always Google Play.
        ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
                .setTransactionId(transactionId) // [会計]トランザクションID
                .setTransactionAffiliation("Google Play") // [会計]販売場所
                .setCheckoutStep(1)
                 .setTransactionRevenue(revenue) // [売上合計]
                .setTransactionTax(0.0)      // [消費税]
                .setTransactionShipping(0.0); // [送料]

        // The purchase goes out as an event hit whose action string is the purchase constant, with
        // the product data attached.
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setAction(ProductAction.ACTION_PURCHASE);
        builder.setProductAction(productAction);
        builder.addProduct(product);

        // 通貨コードの設定
        tracker.set("&cu", currencyParam);

        // EコマースデータをGoogle Analyticsに送る
        tracker.send(builder.build());

        // 一度送信したデータをクリアする。
        tracker.set("&cu", null);
    }

    /**
     * eコマースデータ「商品の詳細データ」を送信する
     *
     */
    @Override
    public final void sendProductView(String productId, String productName) {
        if (tracker == null) {
            Log.e("PUBLIS",
                    "GoogleAnalyticsAction:sendEcommerceForDisplayOfProducts() tracker has not been initialized yet.");
            return;
        }

        // Only the name is set on the product. The id is not stored in it but is used as the
        // screen name for this screen-view hit.
        Product product = new Product()
                .setName(productName);

        ProductAction productAction = new ProductAction(ProductAction.ACTION_DETAIL);

        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        builder.setProductAction(productAction);
        builder.addProduct(product);

        tracker.setScreenName(productId);
        tracker.send(builder.build());
        tracker.setScreenName(null);
    }

    /**
     * eコマースデータ「カート追加」を送信する
     */
    @Override
    public final void sendAddToCart(String productId, String productName, double productPrice, String productVariant) {
        if (tracker == null) {
            Log.e("PUBLIS",
                    "GoogleAnalyticsAction:sendEcommerceForAddingToCart() tracker has not been initialized yet.");
            return;
        }

        // Category is set to null and quantity to 1 on every add-to-cart hit.
        Product product = new Product()
                .setId(productId)
                .setName(productName)
                .setCategory(null)
                .setPrice(productPrice)
                .setQuantity(1)
                .setVariant(productVariant);

        ProductAction productAction = new ProductAction(ProductAction.ACTION_ADD);

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setAction(ProductAction.ACTION_ADD);

        builder.setProductAction(productAction);
        builder.addProduct(product);

        // Unlike the screen and event senders, nothing is written to tracker-wide fields here, so
        // nothing needs clearing after the send.
        tracker.send(builder.build());
    }

    /**
     * カスタムディメンションを送信する
     *
     * @param customDimensionIndex カスタムディメンションのインデックス番号
     * @param dimension カスタムディメンションの値
     */
    @Override
    public final void sendCustomDimension(int customDimensionIndex, String dimension) {
        if (tracker == null) {
            Log.e("PUBLIS",
                    "GoogleAnalyticsAction:sendCustomDimension() tracker has not been initialized yet.");
            return;
        }

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        // The dimension rides on an otherwise empty event hit. The index is passed through
        // unchecked; CustomDimensionIndex defines slots 1 to 3.
        builder.setCustomDimension(customDimensionIndex, dimension);
        tracker.send(builder.build());
    }
}
