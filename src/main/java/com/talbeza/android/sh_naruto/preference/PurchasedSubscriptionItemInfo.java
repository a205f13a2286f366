package com.talbeza.android.sh_naruto.preference;

import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;

import java.util.Comparator;
import java.util.Date;

/**
 * Sort data for one purchased subscription. The comparators read only itemId and date.
 */
class PurchasedSubscriptionItemInfo
{
    /**
     * Orders by higher rank first, then newer date, then contents name.
     */
    public static final Comparator<PurchasedSubscriptionItemInfo> DEFAULT_ORDER = new Comparator()
    {
        public final int compare(Object obj, Object obj1)
        {
            PurchasedSubscriptionItemInfo purchasedsubscriptioniteminfo = (PurchasedSubscriptionItemInfo)obj;
            PurchasedSubscriptionItemInfo purchasedsubscriptioniteminfo1 = (PurchasedSubscriptionItemInfo)obj1;
            int i = PurchasedSubscriptionItemInfo.BY_RANK.compare(purchasedsubscriptioniteminfo, purchasedsubscriptioniteminfo1);
            if(i != 0)
                return i;
            int j = PurchasedSubscriptionItemInfo.BY_DATE.compare(purchasedsubscriptioniteminfo, purchasedsubscriptioniteminfo1);
            if(j != 0)
                return j;
            MGOnlineContentsListItem mgonlinecontentslistitem = MGPurchaseContentsManager.getOnlineItem(purchasedsubscriptioniteminfo.itemId);
            MGOnlineContentsListItem mgonlinecontentslistitem1 = MGPurchaseContentsManager.getOnlineItem(purchasedsubscriptioniteminfo1.itemId);
            return MGOnlineContentsListItem.sortByName.compare(mgonlinecontentslistitem, mgonlinecontentslistitem1);
        }
    };

    /**
     * Descending by the contents item's order. Example: orders 5 and 3 give -(5 - 3) = -2, so 5
     * comes first. Both itemIds must resolve to contents items.
     */
    public static final Comparator<PurchasedSubscriptionItemInfo> BY_RANK= new Comparator()
    {
        public final int compare(Object obj, Object obj1)
        {
            PurchasedSubscriptionItemInfo purchasedsubscriptioniteminfo = (PurchasedSubscriptionItemInfo)obj;
            PurchasedSubscriptionItemInfo purchasedsubscriptioniteminfo1 = (PurchasedSubscriptionItemInfo)obj1;
            MGOnlineContentsListItem mgonlinecontentslistitem = MGPurchaseContentsManager.getOnlineItem(purchasedsubscriptioniteminfo.itemId);
            MGOnlineContentsListItem mgonlinecontentslistitem1 = MGPurchaseContentsManager.getOnlineItem(purchasedsubscriptioniteminfo1.itemId);
            return -1 * (mgonlinecontentslistitem.order - mgonlinecontentslistitem1.order);
        }
    };

    /**
     * Newest first. A missing date sorts after any real one, and two missing dates tie.
     */
    public static final Comparator<PurchasedSubscriptionItemInfo> BY_DATE = new Comparator()
    {

        public final int compare(Object obj, Object obj1)
        {
            PurchasedSubscriptionItemInfo purchasedsubscriptioniteminfo = (PurchasedSubscriptionItemInfo)obj;
            PurchasedSubscriptionItemInfo purchasedsubscriptioniteminfo1 = (PurchasedSubscriptionItemInfo)obj1;
            Date date = purchasedsubscriptioniteminfo.date;
            Date date1 = purchasedsubscriptioniteminfo1.date;
            if(date == null && date1 == null)
                return 0;
            if(date == null)
                return 1;
            if(date1 == null)
                return -1;
            else
                return -1 * date.compareTo(date1);
        }
    };
    String itemId;
    String parentId;
    Date date;
    Date secondDate;
}
