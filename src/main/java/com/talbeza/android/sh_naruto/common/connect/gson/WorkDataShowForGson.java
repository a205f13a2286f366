/*
 * Gson target for a single work: token, titles, description, three images, episode count,
 * completion flag, custom fields with ad, banner, share and overlay settings, and an author list.
 * Unlike the other work layouts, authors is a List rather than an array.
 */
package com.talbeza.android.sh_naruto.common.connect.gson;

import java.util.List;

/**
 * GSONのworkデータ受取レイアウト
 */
public class WorkDataShowForGson {

    public String work_id_token;
    public String title;
    public String title_pronunciation;
    public String description;
    public Image image;
    public Image image3;
    public Image landscape_image;
    public int episode_count;
    public boolean concluded;
    public CustomFields custom_fields;
    public List<Authors> authors;

    /**
     * GSONのresponseからcustom_fieldsを取得するためのクラス
     */
    public static class CustomFields {
        public String color_work_id_token;
        public String monochrome_work_id_token;
        public String catchphrase;
        public String ad_gdfp_top_naruto_android;
        public String ad_gdfp_preroll_naruto_android;
        public String bottom_banner_url;
        public String share_string_jumpplus;
        public boolean show_list_from_1st;
        public String overlay_banner_url;
    }

    /**
     * GSONのresponse内部のimage要素をworkに入れるためのクラス
     */
    public static class Image {
        /**
         * Width and height are strings, not ints, so they need parsing before any arithmetic, and
         * an absent key leaves them null.
         */
        public String width;
        public String height;
        public String url;
    }

    /**
     * GSONのresponse内部のauthors要素(配列)をworkに入れるためのクラス
     */
    public static class Authors {
        public String name;
        public String name_kana;
    }
}
