/*
 * Wraps the product list for tab display: it builds its own layout with list, progress bar and
 * error view, pads the list bottom, and shows or hides a title bar by scroll direction. Moving the
 * first visible row toward the top posts a show message (what 0) to the inherited handler, and
 * moving down posts a hide message (what Integer.MIN_VALUE), but only when the state flips.
 * TAB_VIEW_BUILDER does not load contents; pauseView requests a refresh at most once per ten
 * minutes, and that deadline is kept across state save and restore.
 */
package com.talbeza.android.sh_naruto.store.screen;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.store.ContentsListBaseView;
import com.talbeza.android.sh_naruto.store.StoreConfig;
import com.talbeza.android.sh_naruto.store.StoreScreenBaseView;
import com.talbeza.android.sh_naruto.store.StoreViewBuilder;
import com.talbeza.android.sh_naruto.util.CoverImageCache;
import com.talbeza.android.sh_naruto.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_naruto.widget.ProgressListView;

/**
 * タブ表示の時にタイトルバーとラップする StoreProductListViewです。
 */
public class StoreProductListTabView
	extends StoreProductListView
{

	/** 10分(600,000ミリ秒)後にサーバから更新するか判定するための変数 */
	protected long nextUpdateTime = System.currentTimeMillis() + 10 * 60 * 1000;

	/**
	 * スクロール量の累積値
	 */
	private int scrollAccumulator = 0;

	/**
	 * The view is not usable until initViews() and applyBuildInfo() have run; TAB_VIEW_BUILDER
	 * calls them in that order.
	 */
	public StoreProductListTabView(final StoreViewBuilder.BuildViewInfo buildViewInfo)
	{
		// Field initializers here, including nextUpdateTime and both listener fields, run only
		// after this call returns, so they are still unset while the superclass constructor runs.
		super(buildViewInfo);
	}

	/*
	 * 必要なレイアウトを生成して各子Viewを取得し、保持する。
	 */
	@Override
	public void initViews()
	{
		// インフレータの生成
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.store_product_list_tab_view, null);

		// RootViewからLisetViewを取得
		listView = (ProgressListView) layout.findViewById(R.id.productList);

		// Progressバーを取得
		progressBar = (CustomProgressBarLayout) layout.findViewById(R.id.progressBar);

		// スクロールハンドラ設定
		listView.setOnScrollListenerForTitlebar(scrollListener5);

		// エラーView設定
		errorView = layout.findViewById(R.id.error_view);

		int listBottomPadding = 0;
		// リストの末尾にスペースを追加
		final Resources resources = context.getResources();
		// Adds the button height plus twice its bottom margin to the existing bottom padding, e.g.
		// 48px + 2 × 8px = 64px more.
		listBottomPadding = resources.getDimensionPixelSize(R.dimen.bookshelf_button_height);
		listBottomPadding += resources.getDimensionPixelSize(R.dimen.bookshelf_button_margin_bottom) * 2;
		listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(),
				listView.getPaddingBottom() + listBottomPadding);

		addView(layout);
	}

	/** リスト項目のスクロールに関するリスナ */
	protected AbsListView.OnScrollListener scrollListener5 = new AbsListView.OnScrollListener()
	{
		/** 直前の先頭アイテムの位置 */
		int lastFirstVisible = 0;

		// Only a change of first visible index counts. When the stored index is 0 the new one is
		// just recorded, so onScrollStateChanged sets it to 1 while the bar is hidden, letting the
		// next change decide.
		@Override
		public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
				final int totalItemCount)
		{
			if (this.lastFirstVisible != firstVisibleItem)
			{
				if (this.lastFirstVisible == 0)
				{
					this.lastFirstVisible = firstVisibleItem;
				}
				else
				{
					int step;
					// After clamping, step is always -10 when the index went down (scrolling up)
					// and 10 when it went up.
					if (this.lastFirstVisible - firstVisibleItem > 0)
					{
						step = Integer.MIN_VALUE;
					}
					else
					{
						step = Integer.MAX_VALUE;
					}

					// step値の補正
					if (step > 10)
					{
						step = 10;
					}
					else if (step < -10)
					{
						step = -10;
					}

					// 符号が異なる時はreset、それ以外はstep値を加算していく
					float diff = Math.signum(step) * Math.signum(scrollAccumulator);
					if (diff < 0)
					{
						scrollAccumulator = step;
					}
					else
					{
						scrollAccumulator += step;
					}

					// タイトルバーの表示或いは非表示
					boolean nextVisible;
					if (scrollAccumulator <= -10)
					{
						nextVisible = true; // 表示する
					}
					else
					{
						nextVisible = false; // 非表示にする
					}
					scrollAccumulator = 0;
					// 状態が異なる場合に変更通知
					if (nextVisible != titlebarVisible)
					{
						// タイトルバーを更新する
						titlebarVisible = nextVisible;
						// titlebarVisible is already updated, so without a handler the flag flips
						// but no message is sent.
						Message msg = Message.obtain();
						if (nextVisible)
						{
							// 表示に切り替え
							msg.what = 0;
						}
						else
						{
							// 非表示に切り替え
							msg.what = Integer.MIN_VALUE;
						}
						// ハンドラに送信
						if (handler != null)
						{
							handler.sendMessage(msg);
						}
					}
					this.lastFirstVisible = firstVisibleItem;
				}
			}

			// リストの末尾まで表示されている場合は直前の位置をずらしておく
			if ((firstVisibleItem + visibleItemCount) == totalItemCount)
			{
				if (visibleItemCount != totalItemCount && titlebarVisible)
				{
					lastFirstVisible = firstVisibleItem - 1;
				}
			}
		}

		@Override
		public void onScrollStateChanged(final AbsListView view, final int scrollState)
		{
			if (!titlebarVisible)
			{
				this.lastFirstVisible = 1;
			}
		}
	};

	@Override
	public final void onScrollFling()
	{
		super.onScrollFling();

		// クライアントに通知
		if (scrollListener != null)
		{
			scrollListener.onScrollStarted();
		}
	}

	@Override
	public final void onScrollIdle()
	{
		super.onScrollIdle();

		// クライアントに通知
		if (scrollListener != null)
		{
			scrollListener.onScrollEnded();
		}
	}

	@Override
	public void pauseView()
	{
		super.pauseView();

		// Only a selected page refreshes. Each skip below calls onLoadFailed, a no-op in
		// loadingListener2, and leaves nextUpdateTime as is, so a later pause retries.
		if (!pageSelected)
		{
			return;
		}

		// コンテンツの更新をサーバに要求する。
		ContentsListBaseView.ContentsLoadingListener loadingListener = loadingListener2;

		// 接続状態によっては更新しない
		if (MGConnectionManager.isOffline())
		{
			// 更新しないことを通知する
			if (null != loadingListener)
			{
				loadingListener.onLoadFailed();
			}
			return;
		}

		// 現在時刻が次回の更新時間を過ぎていない場合は更新しない
		if (System.currentTimeMillis() <= nextUpdateTime)
		{
			// 更新しないことを通知する
			if (null != loadingListener)
			{
				loadingListener.onLoadFailed();
			}
			return;
		}

		// 通信中の場合は何もしない
		if (getTopChildView() != AsyncTask.Status.FINISHED)
		{
			// 更新しないことを通知する
			if (null != loadingListener)
			{
				// Reached for PENDING or RUNNING, i.e. any status other than FINISHED.
				loadingListener.onLoadFailed();
			}
			return;
		}

		// 次回の更新時間をセットして更新を行う
		nextUpdateTime = System.currentTimeMillis() + 10 * 60 * 1000; // 10分後
		loadContents(loadingListener);
	}

	@Override
	public Parcelable onSaveInstanceState()
	{
		Parcelable parcelable = super.onSaveInstanceState();
		// The parent state is nested in a Bundle using this context's class loader so the nested
		// Parcelable can be read back on restore.
		Bundle state = new Bundle(getContext().getClassLoader());
		state.putParcelable(SAVED_STATE_KEY_PARENT, parcelable);
		// An absolute time is stored, so after restore the ten-minute window continues instead of
		// restarting.
		state.putLong(SAVED_STATE_KEY_NEXT_UPDATE_TIME, nextUpdateTime);
		return state;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		// A non-Bundle state did not come from onSaveInstanceState above, which always returns a
		// Bundle.
		if (!(state instanceof Bundle))
		{
			// 親クラスに処理を委譲する。
			super.onRestoreInstanceState(state);
			return;
		}
		Bundle s = (Bundle) state;
		Parcelable parcelable = s.getParcelable(SAVED_STATE_KEY_PARENT);
		super.onRestoreInstanceState(parcelable);
		nextUpdateTime = s.getLong(SAVED_STATE_KEY_NEXT_UPDATE_TIME, nextUpdateTime);
	}

	private static final String SAVED_STATE_KEY_PARENT = "SAVED_STATE_KEY_PARENT";

	private static final String SAVED_STATE_KEY_NEXT_UPDATE_TIME = "SAVED_STATE_KEY_NEXT_UPDATE_TIME";

	/*
	 * コンテンツの更新通知を受ける
	 */
	protected ContentsListBaseView.ContentsLoadingListener loadingListener2 = new ContentsListBaseView.ContentsLoadingListener()
	{

		@Override
		public final void onBeforeListUpdate()
		{
			// リストの項目をクリアする
			clearItems();
		}

		// Clears the cache instance returned by getInstance, which affects every other user of
		// that same instance.
		@Override
		public final void onLoadStart()
		{
			// カバー画像のキャッシュをクリアする
			CoverImageCache.getInstance().clear();
		}

		@Override
		public final void onAfterListUpdate()
		{
			// 先頭を表示する
			listView.setSelectionFromTop(0, 0);
		}

		@Override
		public final void onLoadEnd()
		{
		}

		@Override
		public final void onLoadFailed()
		{
			// 特に処理しない
		}
	};

	/**
	 * タブ表示用の ViewBuilder
	 */
	public static final StoreViewBuilder.ViewBuilder TAB_VIEW_BUILDER = new StoreViewBuilder.ViewBuilder()
	{
		@Override
		public final StoreConfig.StoreScreenType getScreenType()
		{
			return StoreConfig.StoreScreenType.PRODUCT_LIST_TAB_VIEW;
		}

		// Unlike PROGRESSIVE_VIEW_BUILDER it calls no loadContents; in this class loading starts
		// only from pauseView.
		@Override
		public final StoreScreenBaseView createView(StoreViewBuilder.BuildViewInfo buildViewInfo)
		{
			// 作成可能な ListCreateType かを判定する
			if (!StoreProductListView.isAcceptableType(buildViewInfo.listCreateType))
			{
				// 作成不可能な ListCreateType の場合
				Log.e("PUBLIS", "StoreProductListTabView::buildStoreScreen() unacceptable create type");
				return null;
			}

			// StoreScreenBaseView の生成
			StoreProductListTabView newView = new StoreProductListTabView(buildViewInfo);

			//ViewのInitialize
			newView.initViews();

			//コンテキストの適用
			newView.applyBuildInfo(buildViewInfo);

			newView.isTopChildAttached();
			return newView;
		}
	};
}
