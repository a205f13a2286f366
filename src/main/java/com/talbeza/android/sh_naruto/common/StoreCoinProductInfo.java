/*
 * Holds one Android product id, which Gson fills from the JSON field android_product_id.
 */
package com.talbeza.android.sh_naruto.common;

import com.google.gson.annotations.SerializedName;

public final class StoreCoinProductInfo {
    /**
     * Android の商品 ID
     */
    @SerializedName("android_product_id")
    String androidProductId;
}
