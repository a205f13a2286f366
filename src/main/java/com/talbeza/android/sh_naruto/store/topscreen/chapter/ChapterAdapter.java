/*
 * Pages a fixed, very large number of ChapterFragments and maps each page onto a chapter by
 * modulo, so swiping keeps cycling through chapters. Each fragment is built with the chapter bar,
 * app bar, StoreTopView and the work list last given to setWorkItems, and pages leaving the pager
 * are removed from their FragmentManager.
 */
package com.talbeza.android.sh_naruto.store.topscreen.chapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.talbeza.android.sh_naruto.store.screen.StoreTopView;
import com.talbeza.android.sh_naruto.store.topscreen.ChapterbarView;
import com.talbeza.android.sh_naruto.store.topscreen.WorkItem;
import com.google.android.material.appbar.AppBarLayout;

import java.util.List;

public class ChapterAdapter extends FragmentPagerAdapter {
    private ChapterbarView chapterbarView;
    private AppBarLayout appBarLayout;
    private StoreTopView mStoreTopView;
    private List<WorkItem> mWorkItems;

    public ChapterAdapter(FragmentManager fm, ChapterbarView chapterbarView, AppBarLayout appBarLayout, StoreTopView storeTopView) {
        super(fm);
        this.chapterbarView = chapterbarView;
        this.appBarLayout = appBarLayout;
        this.mStoreTopView = storeTopView;
    }
    public void setWorkItems(List<WorkItem> workItems) {
        mWorkItems = workItems;
        // Makes the pager refresh; fragments created after this get the new list through getItem.
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // 章数が0の間はFragmentを生成しない
        if (mStoreTopView.chapterCount == 0) {
            return null;
        }
        // Folds the page onto a chapter: with 3 chapters, page 7 maps to chapter 1; the raw page
        // is passed as well.
        return new ChapterFragment(position, position % mStoreTopView.chapterCount, chapterbarView, appBarLayout, mStoreTopView, mWorkItems);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the fragment outright instead of detaching it as FragmentPagerAdapter does by
        // default, so getItem builds a new one when the page comes back; commitAllowingStateLoss
        // lets this run after state is saved, and a fragment with no manager is skipped.
        if (object != null) {
            FragmentManager manager = ((Fragment) object).getFragmentManager();
            if (manager == null) {
                return;
            }
            try {
                FragmentTransaction trans = manager.beginTransaction();
                trans.remove((Fragment) object);
                trans.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getCount() {
        // 5,000,000 pages, which getItem folds onto the real chapter count.
        return 500 * 10000;
    }
}
