/*
 * Gson target for a ranking response: entry and page totals plus a list of works. Each work has a
 * token, title, description, two images, a catchphrase inside custom fields and an author array.
 * An absent key leaves its field at the Java default, which is 0 for sizes and totals and null for
 * objects.
 */
package com.talbeza.android.sh_naruto.common.connect.gson;

import java.util.List;

public class RankingDataForGson {

    public int total_entries;
    public int total_pages;
    public List<Works> works;

    public static class Works {
        public String work_id_token;
        public String title;
        public String description;
        public Image image;
        public Image image4;
        public CustomFields custom_fields;
        public Authors[] authors;
    }

    public static class Authors {
        public String name;
        public String name_kana;
    }

    /**
     * ランキング取得時GSONデータ用image
     */
    public static class Image {
        public int width;
        public int height;
        public String url;
    }

    public static class CustomFields {
        public String catchphrase;
    }
}
