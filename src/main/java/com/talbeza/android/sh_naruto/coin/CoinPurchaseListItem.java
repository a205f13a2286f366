/*
 * Models one row of the coin purchase list: either a store product, or a free-coin row built by a
 * factory with no product info and one flag set. The row's button state lives in status, where
 * null means AVAILABE_PURCHASE, and setStatus reports real changes to the optional listener. The
 * text helpers derive a coin count, a numeric price and a short description from the SKU title,
 * price and description strings. Those helpers only work on rows that carry product info.
 */
package com.talbeza.android.sh_naruto.coin;

import com.talbeza.android.sh_naruto.common.CoinProductInfo;

/**
 * コイン購入画面のコイン一覧リストの1行を表すアイテムです。
 */
final class CoinPurchaseListItem {

    interface OnListItemListener {
        /**
         * ボタンの状態に変化があった。
         * 
         * @param item 状態が変化したアイテム
         */
        void onItemChanged(final CoinPurchaseListItem item);

        /**
         * アイテムの処理が取り消された。
         */
        void onItemCanceled();
    }

    // ボタンのステータス
    public enum CoinPurchaseListItemStatus {
        AVAILABE_PURCHASE, // 購入可能状態
        BUY_IN_COIN_PRODUCT, // コイン商品を購入中
        GET_COIN_BY_CAREWARD, // Carewardで無料コインを取得中
        GET_COIN_BY_ADSTIR    // Adstirで無料コインを取得中
    }

    // 商品情報
    CoinProductInfo productInfo;

    // 無料コイン取得(Carewardボタン)の場合true
    boolean carewardItem = false;
    
    // 無料コイン取得(AdstirWallボタン)の場合true
    boolean adstirItem = false;
    
    // ボタンの状態
    private CoinPurchaseListItemStatus status;
    OnListItemListener listener;

    /**
     * コンストラクタ
     * 
     * @param productInfo 商品情報
     */
    public CoinPurchaseListItem(CoinProductInfo productInfo) {
        this.productInfo = productInfo;
    }

    /**
     * ボタンのステータス設定
     * 
     * @param status 新しいステータス
     */
    public final void setStatus(CoinPurchaseListItemStatus status) {
        // Setting the current status again is a no-op and fires no callback.
        if (this.status != status) {
            this.status = status;
            if (listener != null) {
                listener.onItemChanged(CoinPurchaseListItem.this);
            }
        }
    }

    /**
     * ボタンのステータス取得
     * 
     * @return ステータス
     */
    public final CoinPurchaseListItemStatus getStatus() {
        return this.status == null ? CoinPurchaseListItemStatus.AVAILABE_PURCHASE : this.status;
    }

    /**
     * コイン数の文字列を取得する
     * 
     * @return コイン数
     */
    public final String getCoinCountText() {
        // コイン数を取得
        String[] priceStr = productInfo.skuDetail.title.replaceAll("[^0-9,]", " ").split(" ");
        // Every character other than a digit or comma becomes a space and the first non-empty
        // piece wins, so a title of 500 Coins + 50 bonus gives 500; a title with no digits gives
        // an empty string.
        for (String tmp : priceStr) {
            if (tmp.length() > 0) {
                return tmp;
            }
        }
        return "";
    }

    /**
     * 値段を取得する
     * 
     * @return 値段
     */
    public final double getPrice() {
        if (productInfo.skuDetail.price == null) {
            return 0;
        }
        // 記号を除いて数値だけ取得する
        String priceString = productInfo.skuDetail.price;
        // Only digits and dots are kept, so $1.99 becomes 1.99 and ¥1,200 becomes 1200; a string
        // that still fails to parse yields 0.
        String sanitizePriceString = priceString.replaceAll("[^0-9.]", "");
        double ret = 0;
        try {
            ret = Double.parseDouble(sanitizePriceString);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    private static boolean hasParentheses(String text) {
        if (text == null) {
            return false;
        }
        
        boolean ret = false;
        int start = text.indexOf("(");
        int end = text.indexOf(")");
        if ((start != -1) && (end != -1)) {
            ret = true;
        }
        return ret;
    }

    /**
     * 商品説明の文字列を取得する
     * 
     * @return 商品説明の文字列
     */
    public final String getDescription() {
        String description = this.productInfo.skuDetail.description;
        String ret = ""; // 初期値は空文字
        
        if (description != null) {
            boolean accept = hasParentheses(description);
            if (accept == true) {
                int start = description.indexOf("(");
                int end = description.indexOf(")");
                // The result is the text between the first ( and the first ), so Pack (save 10%)
                // gives save 10%; with no brackets the result stays an empty string, never null.
                ret = description.substring(start + 1, end);
            }
        }
        return ret;
    }

    /**
     * 無料コイン取得(Carewardボタン)用のCoinPurchaseListItemを作成します。
     */
    public static CoinPurchaseListItem createCarewardItem() {
    	CoinPurchaseListItem item = new CoinPurchaseListItem(null);
    	item.carewardItem = true;
    	return item;
    }

    /**
     * 無料コイン取得(AdstirWallボタン)用のCoinPurchaseListItemを作成します。
     */
	public static CoinPurchaseListItem createAdstirItem() {
    	CoinPurchaseListItem item = new CoinPurchaseListItem(null);
    	item.adstirItem = true;
    	return item;
	}
}
