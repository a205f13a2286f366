/*
 * Gson target for a series-end response: a list of works, each with title, token, one image and an
 * author array. Image width and height are ints here, while WorkDataShowForGson declares them as
 * strings, so the two Image types cannot be swapped.
 */
package com.talbeza.android.sh_naruto.common.connect.gson;

import java.util.List;

/**
 * GSONのseriesEndデータ受取レイアウト
 */
public class SeriesEndDataForGson {

    public List<Works> works;

    /**
     * GSONのresponse内部のworks要素を入れるためのクラス
     */
    public static class Works {
        public String title;
        public String work_id_token;
        public Image image;
        public Authors[] authors;
    }

    /**
     * GSONのresponse内部のauthors要素(配列)をWorksに入れるためのクラス
     */
    public static class Authors {
        public String name;
        public String name_kana;
    }

    /**
     * GSONのresponse内部のimage要素をWorksに入れるためのクラス
     */
    public static class Image {
        public int width;
        public int height;
        public String url;
    }
}
