/*
 * Defines the share targets the app-selection dialog checks, two TWITTER entries each naming an
 * app package, tried and listed in this order.
 */
package com.talbeza.android.sh_naruto.external_app;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class TwitterConfig {

    // 投稿に使用可能なSNSアプリのリスト
    public static final List<Pair<ExternalAppUtils.AppType, String>> shareTargets;

    static {
        shareTargets = new ArrayList<>();
        shareTargets.add(new Pair<>(ExternalAppUtils.AppType.TWITTER, "com.twitter.android"));
        shareTargets.add(new Pair<>(ExternalAppUtils.AppType.TWITTER, "jp.r246.twicca"));
    }
}
