/*
 * Records a completed coin purchase with two services. It sends a Google Analytics event and an
 * ecommerce purchase hit through the shared analytics action, then an AppsFlyer purchase event
 * carrying the price.
 */
package com.talbeza.android.sh_naruto.analytics;

import android.content.Context;

import com.talbeza.android.sh_naruto.appsflyer_event.MGAFInAppEventManager;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsUtils {
    public static void trackPurchase(Context context, String productId, double price, String transactionIntroJson, String receipt) {
        // The product id is sent as the label, and the price is truncated to int for the page
        // field, so 120.9 is sent as "120".
        AnalyticsConfig.getAnalyticsAction().sendEventWithScreen("coin_product", "coin_purchase", "complete_purchase", productId, null, String.valueOf((int)price), null);
        AnalyticsConfig.getAnalyticsAction().sendPurchase(productId, AnalyticsConfig.formatChapterLabel((int)price), null, price,
                "通常", transactionIntroJson, price, receipt);

        // 以下AppsFlyer
        MGAFInAppEventManager afEventManager = MGAFInAppEventManager.getInstance(context);
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("flower_price", price);
        MGAFInAppEventManager.setFirstTimeFlag("purchase", eventValue);
        AppsFlyerLib.getInstance().trackEvent(afEventManager.appContext, "purchase", eventValue);
    }
}
