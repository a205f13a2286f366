/*
 * Pairs a store-side coin product record with a billing SKU detail. Both references are fixed at
 * construction, and only the SKU detail can be read outside the class.
 */
package com.talbeza.android.sh_naruto.common;

import com.talbeza.android.sh_naruto.inapp_billing.BillingSkuDetail;

public final class CoinProductInfo {
    /** ストア向けコイン商品情報 */
    private final StoreCoinProductInfo storeCoinProductInfo;

    /** 課金SKUの詳細情報 */
    public final BillingSkuDetail skuDetail;

    CoinProductInfo(StoreCoinProductInfo storeCoinProductInfo, BillingSkuDetail skuDetail) {
        this.storeCoinProductInfo = storeCoinProductInfo;
        this.skuDetail = skuDetail;
    }
}
