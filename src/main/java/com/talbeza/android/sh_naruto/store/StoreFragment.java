/*
 * Hosts one store screen inside the pager as a fragment. The static builder creates the fragment
 * and stores on it the managers, the device ID, the external parent view and a screen description.
 * onCreateView later turns that description, which must be a StoreFragmentInfo, into a
 * BuildViewInfo and asks StoreViewBuilder for the screen of its screenType. The resulting view
 * receives the fragment's resume, pause and view-destruction events. Back-key presses pop its
 * child views while any can be popped.
 */
package com.talbeza.android.sh_naruto.store;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.main.MainPagerFragmentBuilder;
import com.talbeza.android.sh_naruto.main.MainPagerFragmentConfig;
import com.talbeza.android.sh_naruto.pagerview.PagerFragment;
import com.talbeza.android.sh_naruto.sync.SyncManager;

/**
 * ストア用Fragment.
 * Fragmentに対して保持するインスタンス情報は{@link StoreFragmentInfo}に対してのオブジェクトです。
 * ストアにはWebで構築されている画面を読みこませているView・自分で作成しているViewなどがあるため
 * どの画面を読みこみに行くかをFragmentを生成するときに指定してもらうための情報を保持するクラスが{@link StoreFragmentInfo}です。
 */
public class StoreFragment extends PagerFragment {
	/** ログ用 */
	private static final String LOGTAG = "StoreFragment:";
	
	/** ストア表示PagerFragmentを管理するBuilder */
	public static final MainPagerFragmentBuilder.FragmentBuilder sStoreViewFragmentBuilder = new MainPagerFragmentBuilder.FragmentBuilder() {
		@Override
		public PagerFragment buildFragment(MGDownloadManager dlmgr,
				MGDownloadServiceManager dlsmgr, MGDatabaseManager dbmgr,
				MGFileManager flmgr, MGPurchaseContentsManager cmgr,
				MGTaskManager tskmgr, MGAccountManager accmgr, SyncManager smgr,
				CoinManager coinManager, NetworkConnection networkConnection, String deviceId,
				ViewGroup extParentView, Object fragmentInfo) {
			// Only fields are set here. No view is built until onCreateView, which reads all of
			// them.
			StoreFragment storeViewFragment = new StoreFragment();
			// 引数から得られるManagerをfragmentに対して保持させる
			storeViewFragment.mDlmgr  = dlmgr;
			storeViewFragment.mDlsmgr = dlsmgr;
			storeViewFragment.mDbmgr  = dbmgr;
			storeViewFragment.mFlmgr  = flmgr;
			storeViewFragment.mCmgr   = cmgr;
			storeViewFragment.mTskmgr = tskmgr;
			storeViewFragment.mAccmgr = accmgr;
			storeViewFragment.mSmgr   = smgr;
			storeViewFragment.mCoinManager = coinManager;
			storeViewFragment.mNetworkConnection = networkConnection;
			storeViewFragment.mDeviceId = deviceId;
			storeViewFragment.mExtParentView = extParentView;
			
			// Kept as Object. onCreateView checks that it is a StoreFragmentInfo and builds
			// nothing otherwise.
			storeViewFragment.mFragmentInfo = fragmentInfo;
			return storeViewFragment;
		}
		@Override
		public MainPagerFragmentConfig.FragmentType getFragmentType() {
			return MainPagerFragmentConfig.FragmentType.STORE_FRAGMENT;
		}
	};
	
	/**
	 * {@inheritDoc}
	 * FragmentManagerに保持されていたものを復帰する場合、つまりはonDestroyViewがコールされたあとに
	 * もう一度ViewがAttatchされるためこちら側でもfragmentに保持しているManagerをもとにインスタンスを作成します。
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a StoreFragmentInfo, the previous mView is returned unchanged, which is null on
		// the first call.
		if (mFragmentInfo == null || (mFragmentInfo instanceof StoreFragmentInfo) == false) {
			Log.e("PUBLIS", LOGTAG + "onCreateView() FragmentInfo is not set.");
			return mView;
		}
		
		// 復帰時にもviewを作成する場合には、mViewに対してさしかえをはかる。
		StoreFragmentInfo storeViewFragmentInfo = (StoreFragmentInfo) mFragmentInfo;
		// A fresh view is built on every call, including when the fragment is re-attached after
		// onDestroyView, and it replaces mView.
		final StoreViewBuilder.BuildViewInfo info = storeViewFragmentInfo.createViewInfo(getActivity(),
				mDlmgr, mFlmgr, mDbmgr, mCmgr, mDlsmgr, mTskmgr, mNetworkConnection, mAccmgr, mSmgr, mCoinManager);
		
		// These are set after createViewInfo because applyTo does not copy deviceId or
		// extParentView.
		info.deviceId = mDeviceId;
		info.extParentView = mExtParentView;
		// このBuildViewInfoは、Fragment#new(FragmentManagerから復元)してきた時の情報を保持させるように設定する
		info.isRestoring = (savedInstanceState != null);
		
		// screenType is passed separately here, because applyTo does not copy it into the
		// BuildViewInfo.
		mView = StoreViewBuilder.getInstance().createView(storeViewFragmentInfo.screenType, info);
		
		return mView;
	}
	
	/**
	 * 親クラスの{@link #onViewCreated(android.view.View, Bundle)}をコールするのみです。
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * {@inheritDoc}
	 * 親クラス{@link PagerFragment#onResume()}をコールした後に
	 * mView.resumeView()をコールします。
	 */
	@Override
	public void onResume() {
		super.onResume();
		// instanceof is false for null, so this single check covers both a missing view and a view
		// of another type. The same check guards pause, destroy and back-key handling.
		if (mView == null || !(mView instanceof StoreScreenBaseView)) {
			return;
		}
		((StoreScreenBaseView)mView).resumeView();
	}
	
	/**
	 * {@inheritDoc}
	 * 親クラス{@link PagerFragment#onPause()}をコールした後に
	 * mView.pauseView()をコールします。
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mView == null || !(mView instanceof StoreScreenBaseView)) {
			return;
		}
		((StoreScreenBaseView)mView).pauseView();
	}


	@Override
	public void onDestroyView() {
		// The empty branch skips null or non-store views. Store views release their images before
		// the base class tears the view down.
		if (mView == null || !(mView instanceof StoreScreenBaseView)) {
			// NULL Pointerの警告抑制のための条件チェックを入れる。mViewがnullの時は、mViewのキャストも飛ばされる
		} else {
			((StoreScreenBaseView)mView).releaseImages();
		}
		super.onDestroyView();
	}
	
	@Override
	public boolean checkBackKeyNeeded() {
		if (mView == null || !(mView instanceof StoreScreenBaseView)) {
			return false;
		}
		// canPop decides whether this fragment handles the back key at all.
		return ((StoreScreenBaseView)mView).canPop();
	}

	@Override
	public boolean onBackKey() {
		if (!checkBackKeyNeeded()) { return false; }
		// checkBackKeyNeeded has just confirmed that mView is a StoreScreenBaseView, so this cast
		// cannot fail. popChildView's result is returned to the caller.
		return ((StoreScreenBaseView)mView).popChildView();
	}
}
