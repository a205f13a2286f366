/*
 * Immutable snapshot of a coin balance split into categories, with an optional list of work
 * medals. The getters combine the categories into available, other and total counts. The
 * constructor is package-private, so instances come from code in this package, such as
 * CoinHistory.toCoinInfo.
 */
package com.talbeza.android.sh_naruto.common;

import com.talbeza.android.util.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class CoinInfo {
    private final int purchasedCoins;

    public final int bonusCoins;

    public final int rentalCoins;

    private final int sequenceCoins;

    private final int readingCoins;
    
    public final int subscriptionCoins;

    private final int contentCoins;
    
    private final int presentCoins;

    private final int eventCoins;

    public final int extraCoins;

    private final List<WorkMedalInfo> workMedals;

    public static class WorkMedalInfo {
        private static final SimpleDateFormat dateFormat = DateUtils.getIsoDateFormat();

        public final String name;

        private final String icon;

        public final int level;

        public final String code;

        private final String note;

        private final String dateText;

        public WorkMedalInfo(String name, String icon, int level, String code, String note, String dateText) {
            this.name = name;
            this.icon = icon;
            this.level = level;
            this.code = code;
            this.note = note;
            this.dateText = dateText;
        }
        
        /**
         * Parses dateText with the shared ISO format from DateUtils; returns null both when there
         * is no text and when parsing fails, in which case the stack trace is printed.
         */
        public final Date getDate() {
            if (dateText == null) return null;

            Date date = null;
            try {
                date = dateFormat.parse(dateText);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return date;
        }
    }

    /**
     * The parameter order puts extraCoins before eventCoins, unlike the field order; both are int,
     * so callers that swap them still compile.
     */
    CoinInfo(int purchasedCoins,
             int bonusCoins,
             int rentalCoins,
             int sequenceCoins,
             int readingCoins,
             int subscriptionCoins,
             int contentCoins,
             int presentCoins,
             int extraCoins,
             int eventCoins,
             List<WorkMedalInfo> workMedals) {
        this.purchasedCoins = purchasedCoins;
        this.bonusCoins = bonusCoins;
        this.rentalCoins = rentalCoins;
        this.sequenceCoins = sequenceCoins;
        this.readingCoins = readingCoins;
        this.subscriptionCoins = subscriptionCoins;
        this.contentCoins = contentCoins;
        this.presentCoins = presentCoins;
        this.extraCoins = extraCoins;
        this.workMedals = workMedals;
        this.eventCoins = eventCoins;
    }

    /**
     * Extra coins are counted only here; with 100 purchased, 20 bonus and 3 extra, getTotalCoins
     * gives 120 and this gives 123.
     */
    public final int getTotalCoinsWithExtra() {
        return getTotalCoins() + extraCoins;
    }

    /**
     * Returns a new list so callers cannot change this object's list, though the medal objects are
     * shared; null stays null rather than becoming empty.
     */
    public final List<WorkMedalInfo> getWorkMedals() {
        if (workMedals == null) {
            return null;
        }
    
        List<WorkMedalInfo> retList = new ArrayList<WorkMedalInfo>(workMedals);
        return retList;
    }

    /**
     * Returns the first medal whose code matches exactly and skips medals without a code; returns
     * null when there are no medals, the code is null or nothing matches.
     */
    public final WorkMedalInfo findWorkMedal(String code) {
        if (workMedals == null || code == null)
            return null;

        for (WorkMedalInfo medal : workMedals) {
            if (medal.code == null)
                continue;

            if (medal.code.equals(code))
                return medal;
        }

        return null;
    }

    /**
     * Purchased, sequence and event coins count as available, and the other six categories are
     * returned by getOtherCoins. The two sums together equal getTotalCoins: for example, 100
     * purchased, 5 sequence, 10 event and 20 bonus give 115 available, 20 other and 135 total.
     */
    public final int getAvailableCoins() {
        return purchasedCoins + sequenceCoins + eventCoins;
    }

    public final int getOtherCoins() {
        return bonusCoins + rentalCoins + subscriptionCoins + contentCoins + presentCoins + readingCoins;
    }
    
    public final int getTotalCoins() {
        return purchasedCoins + sequenceCoins + readingCoins
                + bonusCoins + rentalCoins + subscriptionCoins + contentCoins + presentCoins + eventCoins;
    }
}
