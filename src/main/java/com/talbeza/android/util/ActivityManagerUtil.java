/*
 * Finds the current process's name by matching this process's pid against the running app
 * processes listed by the system ActivityManager. The private constructor prevents instances, so
 * callers use only the static method.
 */
package com.talbeza.android.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * ActivityManager関連のユーティリティクラス
 *
 */
public class ActivityManagerUtil {

    /**
     * プライベートコンストラクタ
     */
    private ActivityManagerUtil() {
        super();
    }

    /**
     * プロセス名を取得します
     * ActivityManager.getRunningAppProcesses()を使用して現在のプロセスのプロセス名を取得します。
     */
    public static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        int pid = android.os.Process.myPid();
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }

        // Returned when no listed process has this pid.
        return "";
    }

}
