/*
 * Defines, for each integer permission id, the Android permission string and which dialogs
 * PermissionActivity shows when it is denied. A resource id of -1 means no dialog for that case,
 * and PermissionActivity then reports denial and finishes straight away. The table is filled once
 * in the static block and is not changed elsewhere in this file.
 */
package com.talbeza.android.sh_naruto.permission;

import com.talbeza.android.sh_naruto.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 権限設定の詳細が定義されたクラス。
 * PermissionConfig.PermissionInfoの各フィールドの詳細は内部クラスのコメント参照。
 */
public class PermissionConfig {

    /**
     * These ids are boxed into the map at class initialisation, so reassigning a field later does
     * not change the map's keys.
     */
    public static int PERMISSION_DEVICE_ID = 1;
    public static int PERMISSION_ACCOUNTS = 2;
    public static int PERMISSION_STORAGE = 3;
    public static int PERMISSION_CAMERA = 4;

    public static final Map<Integer, PermissionInfo> PERMISSION_INFOS = new HashMap<>();


    /**
     * PermissionActivity には Id だけを渡し、ここで対応する PermissionInfo を検索します。
     */
    static {
        // The same message serves both cases, and the cancel button lets a permanently denied user
        // go to the app settings.
        PERMISSION_INFOS.put(PERMISSION_DEVICE_ID, new PermissionInfo("android.permission.READ_PHONE_STATE",
                /* hasCancelButton= */true,
                /* rationaleResId= */R.string.runtime_permission_rationale_of_device_id,
                /* deniedResId= */R.string.runtime_permission_rationale_of_device_id));

        // With deniedResId -1, a denial where no rationale is due ends with no dialog.
        PERMISSION_INFOS.put(PERMISSION_ACCOUNTS, new PermissionInfo("android.permission.GET_ACCOUNTS",
                /* hasCancelButton= */false,
                /* rationaleResId= */R.string.runtime_permission_rationale_of_takeover_code,
                /* deniedResId= */-1));

        // rationaleResId -1: when a rationale would be due, the request is denied without a
        // dialog; otherwise a single OK dialog explains the denial.
        PERMISSION_INFOS.put(PERMISSION_STORAGE, new PermissionInfo("android.permission.WRITE_EXTERNAL_STORAGE",
                /* hasCancelButton= */false,
                /* rationaleResId= */-1,
                /* deniedResId= */R.string.runtime_permission_not_available_of_external_storage));

        PERMISSION_INFOS.put(PERMISSION_CAMERA, new PermissionInfo("android.permission.CAMERA",
                /* hasCancelButton= */false,
                /* rationaleResId= */-1,
                /* deniedResId= */R.string.runtime_permission_not_available_of_camera));
    }


    public static class PermissionInfo {
        /**
         * パーミッションの文字列表現をこの変数に格納します。
         */
        public final String permission;


        /**
         * ダイアログに何かしらの文言を出す際にキャンセルボタンが存在するか、存在しないかの選択をするフラグ。
         */
        public final boolean hasCancelButton;


        /**
         * パーミッションが求められる理由をユーザーに伝えるためのリソースId。
         */
        public final int rationaleResId;


        /**
         * パーミッションが拒否された際に、権限がないと動作しない理由を説明するためのリソースId。
         */
        public final int deniedResId;


        PermissionInfo(String permission,
                boolean hasCancelButton,
                int rationalResId, int deniedResId) {

            this.permission = permission;
            this.hasCancelButton = hasCancelButton;
            this.rationaleResId = rationalResId;
            this.deniedResId = deniedResId;
        }
    }
}
