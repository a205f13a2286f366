package com.talbeza.android.util;

import android.content.Context;
import android.os.Build;
import android.os.UserManager;

public final class MultipleUsersUtils {

    public static boolean isPrimaryUser(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // マルチユーザー機能がないのでメインユーザーを返す
            return true;
        }
        
        // マルチユーザー機能をサポートしてる端末
        // このユーザーのシリアルナンバーを取得
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        // myUserHandle and getSerialNumberForUser need API 17, which the check above guarantees.
        long serialNumberForThisUser = userManager.getSerialNumberForUser(android.os.Process.myUserHandle());
        // シリアル番号が0ならオーナーユーザーとみなす
        if (serialNumberForThisUser == 0) {
            return true;
        } 
        return false;
    }
}
