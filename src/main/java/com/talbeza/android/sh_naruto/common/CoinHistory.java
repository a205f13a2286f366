/*
 * Gson-mapped model of one coin history entry: an id, a date, the triggering event, a per-category
 * coin difference and a transaction id. getDate hands out a copy of the date. toCoinInfo converts
 * the difference into a CoinInfo, so the same totals and category sums apply to a single history
 * change.
 */
package com.talbeza.android.sh_naruto.common;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public final class CoinHistory {
    @SerializedName("id")
    public int id;
    @SerializedName("date")
    private Date date;
    @SerializedName("event")
    public HistoryEvent event;
    @SerializedName("diff")
    private CoinManager.CoinInfoBody diff;

    @SerializedName("transaction_id")
    int transactionId;

    /**
     * Returns a fresh Date so callers who modify it cannot alter this entry; null when the
     * response carried no date.
     */
    public final Date getDate() {
        if (date == null) {
            return null;
        } else {
            return new Date(date.getTime());
        }
    }
    
    /**
     * Requires diff to be present. Extra coins are passed as 0 and work medals as null, so on the
     * result getTotalCoinsWithExtra equals getTotalCoins and getWorkMedals returns null.
     */
    public final CoinInfo toCoinInfo() {
        return new CoinInfo(
                diff.purchasedCoins, diff.bonusCoins, diff.rentalCoins, diff.sequenceCoins, diff.readingCoins,
                diff.subscriptionCoins, diff.contentCoins, diff.presentCoins, 0, diff.eventCoins, null);
    }

    /**
     * Gson maps each serialized code to its constant by matching text. Codes with no constant
     * here, such as 7 or 17, deserialize to a null type.
     */
    public enum HistoryType {
        @SerializedName("1")
        PURCHASE_COIN,
        @SerializedName("2")
        CUSTOM_EVENT,
        @SerializedName("3")
        SEQUENCE_LOGIN,
        @SerializedName("4")
        FINISH_READING,
        @SerializedName("5")
        APPLY_SUBSCRIPTION,
        @SerializedName("6")
        RENEW_SUBSCRIPTION,
        @SerializedName("8")
        PURCHASE_CONTENT,
        @SerializedName("9")
        PRESENT_COIN,
        @SerializedName("10")
        COLLECT_COIN,
        @SerializedName("11")
        OVER_LIMIT,
        @SerializedName("12")
        UNREGISTER,
        @SerializedName("13")
        PAY_PER_VIEW,
        @SerializedName("14")
        GET_TAKEOVER,
        @SerializedName("15")
        POST_TAKEOVER,
        @SerializedName("16")
        ANSWER_ENQUETE,
        @SerializedName("18")
        PURCHASE_RENTAL_RIGHT_OF_READING_CONTENT,
        @SerializedName("101")
        CLICK_ADVERTISEMENT,
        @SerializedName("102")
        REWARD_FOR_JALREZA,
        @SerializedName("103")
        REWARD_FOR_IRON_SOURCE,
    }
    
    /**
     * Describes what caused a history entry; type is null for codes that HistoryType does not
     * list.
     */
    public class HistoryEvent {
        @SerializedName("type")
        public HistoryType type;
        @SerializedName("count")
        public int count;
        @SerializedName("event_id_token")
        public String eventIdToken;
        @SerializedName("cid")
        String cid;
        @SerializedName("description")
        public String description;
    }
}
