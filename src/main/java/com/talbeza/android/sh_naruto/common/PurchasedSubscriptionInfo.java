/*
 * An immutable record of one purchased subscription: the constructor stores each argument in a
 * final field, and the two Date references are kept as passed, not copied.
 */
package com.talbeza.android.sh_naruto.common;

import java.util.Date;

/** One purchased subscription (table PURCHASED_SUBSCRIPTION). */
public class PurchasedSubscriptionInfo {
    public final String contentId;
    public final Date startDate;
    public final Date expireDate;
    public final boolean isHoldAccount;

    /**
     * No argument is checked, so a null date or id passes through unchanged.
     */
    public PurchasedSubscriptionInfo(String contentId, Date startDate, Date expireDate, boolean isHoldAccount) {
        this.contentId = contentId;
        this.startDate = startDate;
        this.expireDate = expireDate;
        this.isHoldAccount = isHoldAccount;
    }
}
