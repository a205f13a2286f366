/*
 * Gson target for a list of works. Each work has title, reading, description, token, a landscape
 * image URL, a completion flag and custom configuration fields for ads, a banner, share text and
 * list start. A key missing from the response leaves its field at the Java default, so concluded
 * and show_list_from_1st_for_hanadan read false and strings read null.
 */
package com.talbeza.android.sh_naruto.common.connect.gson;

import java.util.List;

/**
 * 作品情報をGSONから取得するためのクラス
 */
public class WorkDataForGson {

    public List<Works> works;

    public static class Works {
        public String title;
        public String title_pronunciation;
        public String description;
        public String work_id_token;
        public LandscapeImage landscape_image;
        public CustomFields custom_fields;
        public boolean concluded;
    }

    /**
     * workからランドスケープ画像をGSONから取得するためのクラス
     */
    public static class LandscapeImage {
        public String url;
    }

    /**
     * workからコンフィグ値等を取得するためのクラス
     */
    public static class CustomFields {
        public String color_work_id_token;
        public String monochrome_work_id_token;
        public String ad_gdfp_top_naruto_android;
        public String ad_gdfp_preroll_naruto_android;
        public String bottom_banner_url;
        public String share_string;
        public boolean show_list_from_1st_for_hanadan;
    }
}
