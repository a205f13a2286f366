/*
 * Static registry that hands the current activities to three manager objects. setManagers stores
 * the managers in static fields, and the other methods then write into each stored manager's
 * mainActivity field or activities collection. Every method skips any manager that is null, so
 * calls made before setManagers, or after it was given nulls, change nothing. The managers stay
 * referenced from these static fields until setManagers replaces them.
 */
package com.talbeza.android.sh_naruto.common.util;

import android.app.Activity;

import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.TakeoverManager;
import com.talbeza.android.sh_naruto.main.MainActivity;

/**
 * MainActivityインスタンスの参照を持つManagerクラスに対してMainActivityを保持するユーティリティクラス
 */
public class ActivitySettingUtils {

    private static MGPurchaseContentsManager purchaseContentsManager;
    private static CoinManager coinManager;
    private static TakeoverManager takeoverManager;

    // インスタンス化を禁止
    private ActivitySettingUtils() {
    }

    /**
     * Replaces all three references at once; passing null for one disables updates to that manager
     * in the methods below.
     */
    public static void setManagers(final MGPurchaseContentsManager manager0,
                                   final CoinManager manager1,
                                   final TakeoverManager manager2) {
        purchaseContentsManager = manager0;
        coinManager = manager1;
        takeoverManager = manager2;
    }

    /**
     * Overwrites the previous mainActivity in each stored manager, and passing null clears it.
     */
    public static void setMainActivity(final MainActivity activity
    ) {
        if (null != purchaseContentsManager) {
            purchaseContentsManager.mainActivity = activity;
        }
        if (null != coinManager) {
            coinManager.mainActivity = activity;
        }
        if (null != takeoverManager) {
            takeoverManager.mainActivity = activity;
        }
    }

    /**
     * Inserts at index 0, so the most recently added activity comes first in every manager's
     * collection.
     */
    public static void addActivity(final Activity activity
    ) {
        if (null != purchaseContentsManager) {
            purchaseContentsManager.activities.add(0, activity);
        }
        if (null != coinManager) {
            coinManager.activities.add(0, activity);
        }
        if (null != takeoverManager) {
            takeoverManager.activities.add(0, activity);
        }
    }

    /**
     * Call this with the same instance given to addActivity so that each manager drops it.
     */
    public static void removeActivity(final Activity activity
    ) {
        if (null != purchaseContentsManager) {
            purchaseContentsManager.activities.remove(activity);
        }
        if (null != coinManager) {
            coinManager.activities.remove(activity);
        }
        if (null != takeoverManager) {
            takeoverManager.activities.remove(activity);
        }
    }
}
