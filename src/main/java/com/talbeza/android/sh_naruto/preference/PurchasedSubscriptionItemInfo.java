/*
 * Holds one purchased subscription entry's ids and dates, along with comparators for ordering such
 * entries. DEFAULT_ORDER chains BY_RANK, then BY_DATE, then the online items' names, so each later
 * step only breaks ties left by the one before.
 */
package com.talbeza.android.sh_naruto.preference;

import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;

import java.util.Comparator;
import java.util.Date;

class PurchasedSubscriptionItemInfo
{
    public static final Comparator<PurchasedSubscriptionItemInfo> DEFAULT_ORDER = new Comparator()
    {
        public final int compare(Object first, Object second)
        {
            PurchasedSubscriptionItemInfo info1 = (PurchasedSubscriptionItemInfo)first;
            PurchasedSubscriptionItemInfo info2 = (PurchasedSubscriptionItemInfo)second;
            int byRank = PurchasedSubscriptionItemInfo.BY_RANK.compare(info1, info2);
            if(byRank != 0)
                return byRank;
            int byDate = PurchasedSubscriptionItemInfo.BY_DATE.compare(info1, info2);
            if(byDate != 0)
                return byDate;
            MGOnlineContentsListItem item1 = MGPurchaseContentsManager.getOnlineItem(info1.itemId);
            MGOnlineContentsListItem item2 = MGPurchaseContentsManager.getOnlineItem(info2.itemId);
            return MGOnlineContentsListItem.sortByName.compare(item1, item2);
        }
    };

    public static final Comparator<PurchasedSubscriptionItemInfo> BY_RANK= new Comparator()
    {
        public final int compare(Object first, Object second)
        {
            PurchasedSubscriptionItemInfo info1 = (PurchasedSubscriptionItemInfo)first;
            PurchasedSubscriptionItemInfo info2 = (PurchasedSubscriptionItemInfo)second;
            MGOnlineContentsListItem item1 = MGPurchaseContentsManager.getOnlineItem(info1.itemId);
            MGOnlineContentsListItem item2 = MGPurchaseContentsManager.getOnlineItem(info2.itemId);
            // Sorts by the online item's order value in descending order, so both ids must resolve
            // through getOnlineItem. Example: orders 5 and 3 give -1 * (5 - 3) = -2, placing the
            // order-5 entry first.
            return -1 * (item1.order - item2.order);
        }
    };

    public static final Comparator<PurchasedSubscriptionItemInfo> BY_DATE = new Comparator()
    {

        public final int compare(Object first, Object second)
        {
            PurchasedSubscriptionItemInfo info1 = (PurchasedSubscriptionItemInfo)first;
            PurchasedSubscriptionItemInfo info2 = (PurchasedSubscriptionItemInfo)second;
            Date date1 = info1.date;
            Date date2 = info2.date;
            // Newest date comes first; an entry without a date sorts after one with a date, and
            // two undated entries tie. Example: dates on the 10th and the 3rd give -1 times a
            // positive value, so the 10th comes first.
            if(date1 == null && date2 == null)
                return 0;
            if(date1 == null)
                return 1;
            if(date2 == null)
                return -1;
            else
                return -1 * date1.compareTo(date2);
        }
    };
    /**
     * Only itemId and date are read by the comparators; parentId and secondDate are not read in
     * this class.
     */
    String itemId;
    String parentId;
    Date date;
    Date secondDate;
}
