package com.talbeza.android.sh_naruto.preference;

/**
 * アカウント関連設定
 */
public class AccountAuthDefine {
    /** アカウント認証 Activity 用 */

    // Activityが終了したことを通知するブロードキャスト
    public static final String AccountAuthActivity_ACTION_ACTIVITY_FINISH = "AccountAuthActivity.ACTION_ACTIVITY_FINISH";
}
