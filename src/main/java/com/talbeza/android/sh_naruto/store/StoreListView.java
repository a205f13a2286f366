/*
 * A ListView that tracks its own scroll state and shares it with a StoreListViewBaseAdapter
 * through ListViewStatusListener. The view registers itself as its own scroll listener. onScroll
 * and onScrollStateChanged record the first visible position, the visible child count and whether
 * scrolling is under way, guarded by scrollLock, and statusListener hands these to the adapter.
 * Attaching, detaching and visibility changes resume or pause the adapter. When scrolling stops,
 * the adapter is told its data changed so it can rebind its rows.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 書店の、ListViewのベースクラスです。
 */
public class StoreListView extends ListView implements AbsListView.OnScrollListener {
	/**
	 * 書店ListViewのBaseAdapterです。
	 */
	public static abstract class StoreListViewBaseAdapter extends BaseAdapter {
		/**
		 * 動的コンテンツ情報の更新ロードを停止します。
		 */
		abstract public void pause();
		/**
		 * 動的コンテンツ情報の更新ロードを再開します。
		 */
		abstract public void resume();
		/**
		 * ListViewの状態取得インターフェイスを設定する。
		 * @param listener
		 */
		abstract public void setStatusListener(ListViewStatusListener listener);
	}
	
	/**
	 * {@link StoreListView}のスクロールリスナです。
	 * スクロールされたItemの情報をitemインデックスの番号として返すのみのリスナとする。
	 * 実際のスクロール位置ではなく、ListViewが持っているlist中のitemのインデックス番号である
	 */
	public interface StoreListOnScrollListener {
		/**
		 * Scrollした後のList中のFirstItemインデックスを保持する引数
		 * @param firstVisibleItem
		 */
		void onScrolled(int firstVisibleItem);
	}
	
	/**
	 * ListViewのAdapterがListViewの状態を確認するためのlistenerです。
	 */
	public interface ListViewStatusListener {
		/**
		 * スクロール中かを判定する
		 */
		public boolean isScrolling();
		/**
		 * 画面の一番上に表示されているViewのインデックスを返す
		 * @return 表示されているViewのインデックス
		 */
		public int getFirstVisiblePosition();
		/**
		 * ListView上の可視範囲の子View数を取得する。
		 * @return
		 */
		public int getVisibleChildCount();
	}
	
	/**
	 * volatile, so a read from another thread sees the latest reference. It stays null when the
	 * adapter set is not a StoreListViewBaseAdapter.
	 */
	private volatile StoreListViewBaseAdapter adapter = null;
	private boolean isScrolling = false;
	/**
	 * Guards isScrolling, firstVisiblePosition and visibleChildCount. The scroll callbacks write
	 * them and the statusListener getters read them under this same lock.
	 */
	private final Object scrollLock = new Object();
	private int firstVisiblePosition;
	private int visibleChildCount;
	private StoreListOnScrollListener scrollListener = null;

	public StoreListView(Context context) {
		super(context);
		// Calling setOnScrollListener from outside would replace this listener and stop the
		// tracking. Outside code receives positions through setStoreListViewOnScrollListener
		// instead.
		super.setOnScrollListener(this);
	}
	
	public StoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(this);
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		
		// The previous adapter's status listener is cleared first, so it no longer reads this
		// list's state. Afterwards this.adapter is null unless the new adapter is a
		// StoreListViewBaseAdapter; in that case pause, resume and the refresh on idle are all
		// skipped.
		if(this.adapter != null){
			this.adapter.setStatusListener(null);
			this.adapter = null;
		}
		//BaseAdapterではあるが、StoreListViewBaseAdapterでは無い場合もあるようなのでその場合は処理をしない
		if(adapter instanceof StoreListViewBaseAdapter){
			this.adapter = (StoreListViewBaseAdapter)adapter;
			this.adapter.setStatusListener(statusListener);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		if(adapter != null) {
			// Pausing before the base detach, and resuming before the base attach, ties the
			// adapter's loading to window attachment.
			adapter.pause();
		}
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onAttachedToWindow() {
		if (adapter != null) {
			adapter.resume();
		}
		super.onAttachedToWindow();
	}
	
	@Override
	public void setVisibility(int newVisibility) {
		super.setVisibility(newVisibility);
		
		if (adapter == null) {return;}
		// VISIBLE resumes the adapter; INVISIBLE and GONE both pause it.
		if (newVisibility == VISIBLE) {
			adapter.resume();
		} else {
			adapter.pause();
		}
	}
	
	/**
	 * 画面状態によらずAdapterを再開する。
	 */
	public final void resumeAdapter() {
		// Unlike setVisibility and the attach callbacks, these two act without looking at the
		// view's current state.
		if (adapter == null) {return;}
		adapter.resume();
	}
	
	/**
	 * 画面状態によらずAdapterを停止する。
	 */
	public final void pauseAdapter() {
		if (adapter == null) {return;}
		adapter.pause();
	}
	
	/**
	 * 現在の測定済みサイズで測定し直してからレイアウトを行う。
	 */
	@Override
	protected void layoutChildren() {
		int width  = getMeasuredWidth();
		int height = getMeasuredHeight();
		// Both specs are EXACTLY at the current measured size, so a list measured at 720x1280 is
		// re-measured at exactly 720x1280 before its children are laid out.
		onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		super.layoutChildren();
	}
	
	/** ListViewの状態をAdapterへ通知するListener */
	private final ListViewStatusListener statusListener = new ListViewStatusListener() {
		/**
		 * スクロール中かを判定する
		 */
		public boolean isScrolling() {
			synchronized(scrollLock) {
				return isScrolling;
			}
		}
		/**
		 * 画面の一番上に表示されているViewのインデックスを返す
		 * @return 表示されているViewのインデックス
		 */
		public int getFirstVisiblePosition() {
			synchronized(scrollLock) {
				return firstVisiblePosition;
			}
		}
		/**
		 * ListView上の可視範囲の子View数を取得する。
		 * @return
		 */
		public int getVisibleChildCount() {
			synchronized(scrollLock) {
				return visibleChildCount;
			}
		}
	};

	/**
	 * スクロール位置を記録し、スクロールリスナへ通知します。
	 */
	@Override
	public void onScroll(AbsListView view, final int firstVisibleItem,
			final int visibleItemCount, int totalItemCount) {
		
		synchronized(scrollLock) {
			// Updated on every scroll callback, so statusListener reports current values even
			// during a fling.
			this.firstVisiblePosition = firstVisibleItem;
			this.visibleChildCount = visibleItemCount;
		}
		
		// Only firstVisibleItem is passed on; it is an item index, not a pixel offset.
		if(scrollListener != null) {
			scrollListener.onScrolled(firstVisibleItem);
		}
	}
	
	/**
	 * スクロールイベントが完了された時に
	 * 動的コンテンツ情報の更新ロードを実行するメソッドです。
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			// スクロールがとまった
			synchronized(scrollLock) {
				isScrolling = false;
				// When scrolling stops, the flag is cleared and the position and count are re-read
				// from the view, all under the lock. notifyDataSetChanged is then called outside
				// the lock, so the adapter rebinds its rows with the settled state.
				firstVisiblePosition = view.getFirstVisiblePosition();
				visibleChildCount = view.getChildCount();
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged(); //Adapterに状態変化を通知する
			}
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			// Touchデスクロールがはじまった
			synchronized(scrollLock) {
				// Touch scrolling and fling both set the flag; only SCROLL_STATE_IDLE clears it.
				isScrolling = true;
			}
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			// Flingループがはじまった
			synchronized(scrollLock) {
				isScrolling = true;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Adapterを開放する。
	 */
	public final void releaseAdapter() {
		// Drops this class's links to the adapter and removes itself as scroll listener, so
		// positions stop updating. The adapter set on the ListView through super.setAdapter is
		// left in place.
		if(adapter != null) {
			adapter.setStatusListener(null);
			adapter = null;
		}
		super.setOnScrollListener(null);
		scrollListener = null;
	}

	/**
	 * StoreListViewにスクロールリスナをセットします。
	 * @param scrollListener
	 */
	public void setStoreListViewOnScrollListener(StoreListOnScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}
}
