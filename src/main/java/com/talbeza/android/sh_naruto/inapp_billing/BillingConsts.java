/*
 * Holds the enums that turn integer billing codes into named states. Each mapping method falls
 * back to a fixed constant for unknown codes instead of throwing.
 */
package com.talbeza.android.sh_naruto.inapp_billing;

public class BillingConsts
{
    /** Google Play Billingの決済処理状態 */
    public static enum PurchaseState
    {
        PURCHASED,
        CANCELED,
        REFUNDED;

        /**
         * Uses the ordinal as the code, so the order of the constants matters: 0 gives PURCHASED,
         * 2 gives REFUNDED, and a negative code or 3 and above gives CANCELED.
         */
        public static PurchaseState fromIndex(int index)
        {
            PurchaseState[] values = PurchaseState.values();
            if (index < 0 || values.length <= index)
            {
                return CANCELED;
            }
            return values[index];
        }
    }
    
    /** アプリ内課金V3 APIの応答コード */
    public static enum ResponseCodeV3Api
    {
        BILLING_RESPONSE_RESULT_OK,
        BILLING_RESPONSE_RESULT_USER_CANCELED,
        BILLING_RESPONSE_RESULT_BILLING_RESERVE_VALUE,
        BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
        BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
        BILLING_RESPONSE_RESULT_DEVELOPER_ERROR,
        BILLING_RESPONSE_RESULT_ERROR,
        BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED,
        BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;

        /**
         * Maps a code to the constant with that ordinal, so 7 gives
         * BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED. Negative codes, codes of 9 and above, and
         * code 2 all give BILLING_RESPONSE_RESULT_ERROR.
         */
        public static ResponseCodeV3Api fromV3Index(int index)
        {
            ResponseCodeV3Api[] values = ResponseCodeV3Api.values();
            if (index < 0 || values.length <= index)
            {
                return BILLING_RESPONSE_RESULT_ERROR;
            }
            // BILLING_RESPONSE_RESULT_BILLING_RESERVE_VALUEはERROR扱い
            if (index == BILLING_RESPONSE_RESULT_BILLING_RESERVE_VALUE.ordinal())
            {
                return BILLING_RESPONSE_RESULT_ERROR;
            }
            
            return values[index];
        }
    }
    
    /**
     * Ordinals run from 0 for RESULT_OK to 6 for RESULT_ERROR in declaration order, so reordering
     * the constants changes any ordinal-based comparison.
     */
    public static enum ResponseCode
    {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;
    }
}
