/*
 * Gson-mapped model of an advertising reward response. The ad object's ca_reward part carries the
 * hashed and plain user ids plus wall URLs. The label and rewardGranted fields have no annotation,
 * so Gson matches them by their Java field names.
 */
package com.talbeza.android.sh_naruto.common;

import com.google.gson.annotations.SerializedName;

public final class CaRewardInfo {
    @SerializedName("ad")
    public Ad ad;

    public String label;

    /**
     * Package-private and unannotated, so Gson fills it from a JSON key spelled exactly
     * rewardGranted.
     */
    boolean rewardGranted;

    public class Ad {
        @SerializedName("ca_reward")
        public CaReward caReward;
        public class CaReward {
            @SerializedName("hashed_user_id")
            public String hashedUserId;
            @SerializedName("user_id")
            public String userId;

            @SerializedName("anywall_url")
            String anywallUrl;
            @SerializedName("detail_url")
            String detailUrl;
            @SerializedName("offerwall_url")
            public String offerwallUrl;
        }

        // 以下AdStir用
        public class AdStir {}
    }

    // 以下ironSource用
    public class AdIronSource {}
}
