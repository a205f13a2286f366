// Stand-in for Google Analytics v4's ecommerce ProductAction.
package com.google.android.gms.analytics.ecommerce;

public class ProductAction {
    public static final String ACTION_ADD = "add";
    public static final String ACTION_DETAIL = "detail";
    public static final String ACTION_PURCHASE = "purchase";

    public final String action;

    public ProductAction(String action) {
        this.action = action;
    }

    /**
     * The transaction fields and checkout step are dropped here, while the library keeps them for
     * the hit.
     */
    public ProductAction setTransactionId(String transactionId) {
        return this;
    }

    public ProductAction setTransactionAffiliation(String affiliation) {
        return this;
    }

    public ProductAction setCheckoutStep(int step) {
        return this;
    }

    public ProductAction setTransactionRevenue(double revenue) {
        return this;
    }

    public ProductAction setTransactionTax(double tax) {
        return this;
    }

    public ProductAction setTransactionShipping(double shipping) {
        return this;
    }
}
