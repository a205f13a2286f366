/*
 * Gson target for maintenance data: an info object that holds only a comment, and a maintenance
 * object with message, title and comment strings.
 */
package com.talbeza.android.sh_naruto.common.connect.gson;

/**
 * メンテナンス情報のGSONデータ受取レイアウト
 */
public class MaintenanceInfoForGson {

    public Info info;

    public Maintenance maintenance;

    /**
     * 使わない項目も仮で定義
     */
    public static class Info {
        public String _comment;
    }

    /**
     * 使わない項目も仮で定義
     */
    public static class Maintenance {
        public String message;
        public String title;
        public String _comment;
    }
}
