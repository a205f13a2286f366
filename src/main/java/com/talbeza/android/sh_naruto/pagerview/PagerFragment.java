/*
 * Base Fragment for one page of a pager, forwarding page selection, deselection and the scroll
 * listener to the PagerView that subclasses store in mView. Selection and listener are also kept
 * in fields, so calls that arrive before the view exists are applied in onViewCreated. Showing the
 * view after un-hiding is deferred through a main-thread Handler, and the pending show is removed
 * when the fragment is hidden or its view destroyed. onDestroyView first unwinds back-key state
 * with moveToTop, then clears the view-related fields.
 */
package com.talbeza.android.sh_naruto.pagerview;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.sync.SyncManager;

/**
 * ViewPager の各ページとなるクラスです。
 */
public abstract class PagerFragment extends Fragment {

    private static final String LOGTAG = "PagerFragment:";

    /**
     * Marks that no page is selected; onViewCreated calls selectPage only for other values.
     */
    private static final int UNSELECTED_POSITION = -1;

    /**
     * Assigned by subclasses; every forwarding method here checks it for null first.
     */
    protected PagerView mView = null;

    public MGDownloadManager mDlmgr = null;
    public MGDownloadServiceManager mDlsmgr = null ;
    public MGDatabaseManager mDbmgr = null;
    public MGFileManager mFlmgr = null;
    public MGPurchaseContentsManager mCmgr = null;
    public MGTaskManager mTskmgr = null;
    public MGAccountManager mAccmgr = null;
    public SyncManager mSmgr = null;
    public CoinManager mCoinManager = null;
    public NetworkConnection mNetworkConnection = null;
    public String mDeviceId = null;
    public ViewGroup mExtParentView = null;
    public Object mFragmentInfo = null;
    private int mPosition = UNSELECTED_POSITION;
    private PagerView.PagerScrollListener mPagerScrollListener = null;
    /**
     * Bound to the main looper, so the show runnable runs on the UI thread whichever thread posts
     * it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mShowViewRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != mView) {
                mView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * moveToTop calls onBackKey while this returns true, so each onBackKey must eventually make it
     * return false.
     */
    public abstract boolean checkBackKeyNeeded();
    public abstract boolean onBackKey();

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            cancelShowView();
        } else {
            if (null != mView) {
                // The view stays invisible until the posted runnable runs on a later pass of the
                // main loop.
                mView.setVisibility(View.INVISIBLE);
            }
            requestShowView();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mView != null) {
            mView.setId(R.id.pager_view_id);
            // View を onScrollListener の受け入れ OK に設定します。
            mView.ready = true;
            mView.setPagerScrollListener(mPagerScrollListener);
            if (mPosition != UNSELECTED_POSITION) {
                // mView == null の間に onPageSelect() が呼ばれていた場合、ここで mView に反映します。
                mView.selectPage(mPosition);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // moveToTop runs before mView is cleared, so back-key handling can still reach the view.
        moveToTop();
        cancelShowView();
        mView = null;
        mPagerScrollListener = null;
        mPosition = UNSELECTED_POSITION;
        super.onDestroyView();
    }

    public void onPageSelect(int position) {
        mPosition = position;
        if (null != mView) {
            mView.selectPage(position);
            // An already visible view skips the post; an INVISIBLE view left by onHiddenChanged is
            // shown again.
            if (mView.getVisibility() != View.VISIBLE) {
                requestShowView();
            }
        } else {
            Log.e("PUBLIS",LOGTAG+"onPageSelect mView is null");
        }
    }

    public void onPageLeave() {
        mPosition = UNSELECTED_POSITION;
        if (null != mView) {
            mView.deselectPage();
        } else {
            Log.e("PUBLIS",LOGTAG+"onPageLeave mView is null");
        }
    }

    public void setPagerScrollListener(PagerView.PagerScrollListener l) {
        // Stored even with no view, so onViewCreated can apply it later.
        mPagerScrollListener = l;
        if (null != mView) {
            mView.setPagerScrollListener(l);
        } else {
            Log.e("PUBLIS",LOGTAG+"setPagerScrollListener mView is null");
        }
    }

    /**
     * バックキー処理が必要な間 onBackKey() を繰り返し、最上位の状態に戻します。
     */
    public void moveToTop() {
        while(checkBackKeyNeeded()) {
            onBackKey();
        }
    }

    private void requestShowView() {
        mHandler.post(mShowViewRunnable);
    }

    private void cancelShowView() {
        // removeCallbacks drops every pending post of this runnable, not only the latest.
        mHandler.removeCallbacks(mShowViewRunnable);
    }

    public View getPagerView() {
        return mView;
    }

}
