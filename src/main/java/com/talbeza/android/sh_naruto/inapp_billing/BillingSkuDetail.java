package com.talbeza.android.sh_naruto.inapp_billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product's details as the billing service's getSkuDetails returns them (one JSON string per
 * product). price is the formatted price, for example "¥120".
 */
public class BillingSkuDetail {
    public String sku;
    public String productId;
    public String price;
    public String currency;
    public String title;
    public String description;

    public BillingSkuDetail(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId", null);
        sku = productId;
        price = o.optString("price", null);
        currency = o.optString("price_currency_code", null);
        title = o.optString("title", null);
        description = o.optString("description", null);
    }
}
