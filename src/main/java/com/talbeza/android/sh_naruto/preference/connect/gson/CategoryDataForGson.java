/*
 * Plain data holder that a JSON parser such as Gson fills by field name, so the public field names
 * must match the JSON keys exactly.
 */
package com.talbeza.android.sh_naruto.preference.connect.gson;

import java.util.List;

/**
 * お問い合わせカテゴリ一覧のGSONデータ受取レイアウト ({inquiry_categories:[{display_name, inquiry_category_id_token}]})
 */
public class CategoryDataForGson {

    public List<InquiryCategory> inquiry_categories;

    public static class InquiryCategory {
        public String display_name;
        public String inquiry_category_id_token;
    }
}
