/*
 * Central analytics configuration. It fixes which Google Analytics property the tracker is built
 * from, exposes one shared GoogleAnalyticsAction behind an interface, and defines the custom
 * dimension slots. Callers get the sender through getAnalyticsAction and must call setupTracker
 * once before the send methods record anything. DummyAnalyticsAction is a no-op implementation of
 * the same interface. Two static helpers build a price label and read the ga query parameter from
 * a URL.
 */
package com.talbeza.android.sh_naruto.analytics;

import android.content.Context;
import android.net.Uri;

public final class AnalyticsConfig {
    /**
     * AnalyticsMode.PRODUCT, AnalyticsMode.TESTのどちらに設定するかによって、
     * 送信先が本番用Analyticsのプロパティかテスト用Analyticsのプロパティかが決定されます。
     */
    static final AnalyticsMode analyticsMode = AnalyticsMode.PRODUCT;

    /**
     * The index values 1 to 3 are the custom dimension slots passed to sendCustomDimension.
     */
    public enum CustomDimensionIndex {
        DAILY_SERIES_ID(1),
        BONUS_FLOWER(2),
        PURCHASE_FLOWER(3);

        /**
         * The slot number handed to sendCustomDimension; for example, PURCHASE_FLOWER carries 3.
         */
        public int index;

        CustomDimensionIndex(int index) {
            this.index = index;
        }
    }

    enum AnalyticsMode {
        // 本番用Analyticsのプロパティを使う場合
        PRODUCT,
        // テスト用Analyticsのプロパティを使う場合
        TEST
    }

    /** AnalyticsActionInterfaceの実装を返却する */
    private static final AnalyticsActionInterface analyticsAction = new GoogleAnalyticsAction();
    /**
     * Returns the single GoogleAnalyticsAction created when the class loads, so every caller
     * shares it and its tracker state.
     */
    public static AnalyticsActionInterface getAnalyticsAction() {
        return analyticsAction;
    }

    /***********************************************************************
     * Analytics実行処理を抽象化するインターフェイス
     *
     * DummyAnalyticsActionを用いると、sendXXXでのAnalytics送信処理をノーオペにできる。
     */
    public interface AnalyticsActionInterface {
        /**
         * Must run before the send methods; the Google implementation logs an error and drops any
         * send made before its tracker exists.
         */
        void setupTracker(Context context);

        void sendScreenView(String screenName);
        void sendScreenViewWithPage(String screenName, String title, String page);
        void sendEvent(String category, String action, String label, String title, String page, Long value);
        void sendEventWithScreen(String screenName, String category, String action, String label, String title, String page, Long value);
        void sendPurchase(String productId, String productName, String productCategory, double productPrice, String productVariant,
                          String transactionId, double revenue, String currencyParam); // eコマース用
        void sendAddToCart(String productId, String productName, double productPrice, String productVariant); // eコマース用
        void sendProductView(String productId, String productName); // eコマース用
        void sendCustomDimension(int customDimensionIndex, String dimension);
    }

    /**
     * Every method has an empty body, so analytics calls become no-ops. The class is
     * package-private, so only code in this package can use it.
     */
    static class DummyAnalyticsAction implements AnalyticsActionInterface {
        @Override
        public final void setupTracker(Context context) {}
        @Override
        public final void sendScreenView(String screenName) {}
        @Override
        public final void sendScreenViewWithPage(String screenName, String title, String page) {}
        @Override
        public final void sendEvent(String category, String action, String label, String title, String page, Long value) {}
        @Override
        public final void sendEventWithScreen(String screenName, String category, String action, String label, String title, String page, Long value) {}
        @Override
        public final void sendPurchase(String productId, String productName, String productCategory, double productPrice, String productVariant,
                                       String transactionId, double revenue, String currencyParam) {}
        @Override
        public final void sendAddToCart(String productId, String productName, double productPrice, String productVariant) {}
        @Override
        public final void sendProductView(String productId, String productName) {}
        @Override
        public final void sendCustomDimension(int customDimensionIndex, String dimension) {}
    }

    // 例 0 -> 0チャクラ
    public static String formatChapterLabel(int chapterPrice) {
        // Plain concatenation with no formatting: 120 becomes "120チャクラ", and a negative price
        // keeps its minus sign.
        return chapterPrice + "チャクラ";
    }

    /**
     * URLのクエリパラメータgaを取得する。
     *
     * @param url チェクするURL。nullも可
     * @return gaのクエリーパラメータ ない場合はnull
     */
    public static String getGaQueryParam(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (uri == null) {
            return null;
        }
        // For a query string ga=x&b=1 this returns x. If ga appears more than once, only the first
        // value is returned, and null is returned when it is absent.
        return uri.getQueryParameter("ga");
    }
}
