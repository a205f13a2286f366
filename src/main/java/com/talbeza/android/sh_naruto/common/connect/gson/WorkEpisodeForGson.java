/*
 * Gson target for one page of episode contents plus paging totals. Each entry carries name, ID,
 * cover, pricing, reading reward, flags, a serial volume and tags mapping link names to integers.
 */
package com.talbeza.android.sh_naruto.common.connect.gson;

import java.util.List;
import java.util.Map;

/**
 * GSONのcontent(エピソード単位)データ受取レイアウト
 */
public class WorkEpisodeForGson {

    public List<EpisodeContents> contents;
    public int total_entries;
    public int total_pages;


    public static class Tags {
        public Map<String, Integer> ca_url_link;
    }


    public static class EpisodeContents {
        public String name;
        public String content_id;
        public String cover_url;
        /**
         * Integer rather than int, so an absent price stays null and can be told apart from a
         * price of zero.
         */
        public Integer price_in_coin_for_ppv;
        public String free_to_ppv_until;
        public int reward_coin_of_reading;
        public boolean is_free;
        public String update_notification_date;
        public boolean is_new;
        public int serial_volume;
        public Tags tags;
    }
}
