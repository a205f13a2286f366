/*
 * Supplies the main screen's ViewPager with one page per PagerInfo entry, building each fragment
 * on demand through MainPagerFragmentBuilder and keeping live instances in a position-keyed sparse
 * array so callers can reach the fragment at the selected tab. getItem records a fragment in that
 * array and destroyItem drops it, so the array holds only pages the pager currently keeps. The
 * caller sets selectedPosition; a fragment built for that position gets the scroll listener and a
 * page-select call at once. restoreState ignores saved state and removes every fragment left in
 * the FragmentManager, so pages are always rebuilt from the config.
 */
package com.talbeza.android.sh_naruto.main;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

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
import com.talbeza.android.sh_naruto.pagerview.PagerView;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.uphyca.android.loopviewpager.FragmentStatePagerAdapter;

import java.util.Iterator;
import java.util.List;

/**
 * メイン画面のViewPagerに表示するフラグメントのアダプタ
 */
class MainPagerFragmentAdapter extends FragmentStatePagerAdapter {
    @NonNull
    private final Context context;
    @NonNull
    private final FragmentManager fragmentManager;
    @NonNull
    private final MGDownloadManager downloadManager;
    @NonNull
    private final MGDownloadServiceManager downloadServiceManager;
    @NonNull
    private final MGDatabaseManager databaseManager;
    @NonNull
    private final MGFileManager fileManager;
    @NonNull
    private final MGPurchaseContentsManager purchaseContentsManager;
    @NonNull
    private final MGTaskManager taskManager;
    @NonNull
    private final MGAccountManager accountManager;
    @NonNull
    private final SyncManager syncManager;
    @NonNull
    private final CoinManager coinManager;
    @NonNull
    private final NetworkConnection networkConnection;
    @NonNull
    private final String pagerKey;
    @NonNull
    private final ViewGroup container;
    /**
     * Null is treated as an empty list: getCount reports 0 and every position check then rejects,
     * so pagerInfos.get is never reached on null.
     */
    @Nullable
    private final List<MainConfig.PagerInfo> pagerInfos;
    /**
     * Attached here only to the fragment built while its position equals selectedPosition.
     */
    @NonNull
    final PagerView.PagerScrollListener scrollListener;

    /**
     * Keyed by page position, filled in getItem and cleared in destroyItem, so a lookup returns
     * null for any page the pager has not instantiated or has already destroyed.
     */
    private final SparseArray<PagerFragment> pagerFragments = new SparseArray<>();

    /** 選択中のタブ位置 */
    int selectedPosition = -1;

    MainPagerFragmentAdapter(
            @NonNull Context context,
            @NonNull FragmentManager fragmentManager,
            @NonNull MGDownloadManager downloadManager,
            @NonNull MGDownloadServiceManager downloadServiceManager,
            @NonNull MGDatabaseManager databaseManager,
            @NonNull MGFileManager fileManager,
            @NonNull MGPurchaseContentsManager purchaseContentsManager,
            @NonNull MGTaskManager taskManager,
            @NonNull MGAccountManager accountManager,
            @NonNull SyncManager syncManager,
            @NonNull CoinManager coinManager,
            @NonNull NetworkConnection networkConnection,
            @NonNull String pagerKey,
            @NonNull ViewGroup container,
            @Nullable List<MainConfig.PagerInfo> pagerInfos,
            @NonNull PagerView.PagerScrollListener scrollListener) {
        super(fragmentManager);
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.downloadManager = downloadManager;
        this.downloadServiceManager = downloadServiceManager;
        this.databaseManager = databaseManager;
        this.fileManager = fileManager;
        this.purchaseContentsManager = purchaseContentsManager;
        this.taskManager = taskManager;
        this.accountManager = accountManager;
        this.syncManager = syncManager;
        this.coinManager = coinManager;
        this.networkConnection = networkConnection;
        this.pagerKey = pagerKey;
        this.container = container;
        this.pagerInfos = pagerInfos;
        this.scrollListener = scrollListener;
    }

    @Nullable
    final PagerFragment getCurrentFragment() {
        // Returns null while selectedPosition is still -1 (logged as an invalid position) or when
        // the selected page is not currently instantiated.
        return getFragment(selectedPosition);
    }

    @Override
    public final int getCount() {
        return (pagerInfos == null) ? 0 : pagerInfos.size();
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        // The base adapter handles the fragment first; the reference is dropped afterwards so
        // getFragment stops returning a destroyed fragment.
        super.destroyItem(container, position, object);
        // フラグメントが破棄されたので参照を削除する。
        pagerFragments.remove(position);
    }

    /**
     * super is never called, so the base adapter never applies the saved state and every page is
     * built again through getItem.
     */
    @Override
    public final void restoreState(Parcelable state, ClassLoader loader) {
        // 状態は復元せず、FragmentManagerに残っているフラグメントをすべて削除する。
        List<Fragment> fragments = fragmentManager.getFragments();
        // Nothing to remove when the manager reports no fragments, so no empty transaction is
        // begun.
        if (fragments == null || fragments.isEmpty()) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Iterator<Fragment> iterator = fragments.iterator();
        while (iterator.hasNext()) {
            Fragment fragment = iterator.next();
            // Null entries in the manager's list are skipped with a warning so remove is never
            // passed null.
            if (fragment == null) {
                Log.w("PUBLIS", "MainPagerFragmentAdapter:restoreState skip call remove. fragment is null.");
                continue;
            }
            transaction.remove(fragment);
        }
        // All removals go out in one transaction.
        transaction.commit();
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        // Same bounds check as getItem; with 3 entries, positions 0 to 2 pass and -1 or 3 return
        // null instead of throwing from pagerInfos.get.
        if (position < 0 || position >= getCount()) {
            Log.e("PUBLIS", "MainPagerFragmentAdapter:getPageTitle invalid position : " + position);
            return null;
        }
        // titleResId is a string resource id, resolved through the adapter's context each time the
        // pager asks.
        return context.getString(pagerInfos.get(position).titleResId);
    }

    @Nullable
    final PagerFragment getFragment(int position) {
        if (position < 0 || position >= getCount()) {
            Log.e("PUBLIS", "MainPagerFragmentAdapter:getFragment invalid position : " + position);
            return null;
        }
        // A valid position can still yield null when that page has not been built or was
        // destroyed.
        return pagerFragments.get(position);
    }

    @Override
    public final Fragment getItem(int position) {
        if (position < 0 || position >= getCount()) {
            Log.e("PUBLIS", "MainPagerFragmentAdapter:getItem invalid position : " + position);
            return null;
        }
        // The page's fragmentInfo chooses the builder by its fragment type; every manager and the
        // container are passed through unchanged.
        PagerFragment pagerFragment = MainPagerFragmentBuilder.buildPagerViewFragment(
                pagerInfos.get(position).fragmentInfo,
                downloadManager,
                downloadServiceManager,
                databaseManager,
                fileManager,
                purchaseContentsManager,
                taskManager,
                accountManager,
                syncManager,
                coinManager,
                networkConnection,
                pagerKey,
                container);

        // Null comes back when fragmentInfo is null, when its type has no registered builder, or
        // when that builder returns null; the pager then gets null for this position.
        if (pagerFragment == null) {
            Log.e("PUBLIS", "MainPagerFragmentAdapter:getItem fail to create PagerViewFragment instance. position : " + position);
            return null;
        }

        // Recorded before the selection check so getFragment and getCurrentFragment can reach this
        // instance until destroyItem removes it.
        pagerFragments.put(position, pagerFragment);
        // Covers a selected page that is created after selectedPosition was set: with
        // selectedPosition 2, building page 2 wires the listener and calls onPageSelect(2), while
        // building page 1 does neither.
        if (this.selectedPosition == position) {
            pagerFragment.setPagerScrollListener(scrollListener);
            pagerFragment.onPageSelect(position);
        }
        return pagerFragment;
    }
}
