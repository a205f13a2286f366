package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

/**
 * The billing details of one subscription item: its SKU and price for each renewal period, and
 * the period the user chose.
 */
public class StoreSubscriptionItem {
    public String title;
    public String currency;
    /** the renewal period chosen for the purchase */
    public MGOnlineContentsListItem.AutoRenewable autoRenewable;
    public String monthSku;
    public String monthPrice;
    public String halfYearSku;
    public String halfYearPrice;
    public String yearSku;
    public String yearPrice;
}
