/*
 * Turns a BuildFragmentInfo, a fragment type plus opaque args, into a PagerFragment by looking up
 * the FragmentBuilder registered for that type in MainPagerFragmentConfig.builders. The chosen
 * builder receives the shared managers, pager key, container and args. The static entry point
 * returns null instead of throwing when the info is null or no builder is registered, so callers
 * such as the adapter have to check the result.
 */
package com.talbeza.android.sh_naruto.main;

import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.pagerview.PagerFragment;
import com.talbeza.android.sh_naruto.sync.SyncManager;

/**
 * メイン画面のViewPagerに表示するフラグメントのビルダ
 */
public class MainPagerFragmentBuilder {
    /**
     * The type is only a lookup key; args is handed unchanged to whichever builder the type
     * selects, so that builder alone decides what args must hold.
     */
    static class BuildFragmentInfo{
        MainPagerFragmentConfig.FragmentType fragmentType;
        Object args;

        BuildFragmentInfo(MainPagerFragmentConfig.FragmentType fragmentType, Object args) {
            this.fragmentType = fragmentType;
            this.args = args;
        }
    }

    /**
     * getFragmentType supplies the key under which the config registers the builder; buildFragment
     * gets the same dependencies the adapter holds, plus the per-page args, which may be null.
     */
    public interface FragmentBuilder {
        MainPagerFragmentConfig.FragmentType getFragmentType();
        PagerFragment buildFragment(
                @NonNull MGDownloadManager downloadManager,
                @NonNull MGDownloadServiceManager downloadServiceManager,
                @NonNull MGDatabaseManager databaseManager,
                @NonNull MGFileManager fileManager,
                @NonNull MGPurchaseContentsManager contentsManager,
                @NonNull MGTaskManager taskManager,
                @NonNull MGAccountManager accountManager,
                @NonNull SyncManager syncManager,
                @NonNull CoinManager coinManager,
                @NonNull NetworkConnection networkConnection,
                @NonNull String pagerKey,
                @NonNull ViewGroup container,
                @Nullable Object args
        );
    }

    static PagerFragment buildPagerViewFragment(
            @Nullable BuildFragmentInfo buildFragmentInfo,
            @NonNull MGDownloadManager downloadManager,
            @NonNull MGDownloadServiceManager downloadServiceManager,
            @NonNull MGDatabaseManager databaseManager,
            @NonNull MGFileManager fileManager,
            @NonNull MGPurchaseContentsManager contentsManager,
            @NonNull MGTaskManager taskManager,
            @NonNull MGAccountManager accountManager,
            @NonNull SyncManager syncManager,
            @NonNull CoinManager coinManager,
            @NonNull NetworkConnection networkConnection,
            @NonNull String pagerKey,
            @NonNull ViewGroup container) {
        // A page entry without fragment info yields null here rather than a NullPointerException
        // on the field read below.
        if (buildFragmentInfo == null) {
            Log.e("PUBLIS", "MainPagerFragmentBuilder:buildPagerViewFragment buildFragmentInfo is null");
            return null;
        }
        // A type with no entry in the table, for example NONE, gives a null builder.
        MainPagerFragmentBuilder.FragmentBuilder builder = MainPagerFragmentConfig.builders.get(buildFragmentInfo.fragmentType);
        if (builder == null) {
            Log.e("PUBLIS", "MainPagerFragmentBuilder:buildPagerViewFragment non-supported fragment : " + buildFragmentInfo.fragmentType);
            return null;
        }
        // The builder's result, null included, is passed straight back to the caller.
        return builder.buildFragment(
                downloadManager,
                downloadServiceManager,
                databaseManager,
                fileManager,
                contentsManager,
                taskManager,
                accountManager,
                syncManager,
                coinManager,
                networkConnection,
                pagerKey,
                container,
                buildFragmentInfo.args);
    }
}
