/*
 * ListView that requests more items when scrolled to its last row and shows a footer progress bar
 * while they load. An internal scroll listener detects the bottom and forwards every scroll event
 * to up to two outside listeners. A loading flag blocks repeat requests until the
 * AddListItemListener reports back through addResultListener. When offline, addRequestPending
 * stops the error toast from repeating. Visibility changes and list refreshes are posted to the
 * main thread.
 */
package com.talbeza.android.sh_naruto.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;

/**
 * 一番下までスクロールすると、プログレスバーが表示され、新しいアイテムを追加して表示するListView <br>
 * 新しいアイテムの追加を、アプリ側で行う必要があります
 */
public class ProgressListView extends ListView {
	/** メインスレッドで表示の更新を行うHandler */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** リストのフッターに表示するプログレスバーのビュー */
	private View footerView = null;
	/**
	 * Progress view inside the footer, found through android.R.id.progress.
	 */
	private View progressBar = null;

	/**
	 * Last toast shown, kept so a new error cancels it instead of queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * True from the moment a request is sent until its result arrives.
	 */
	private boolean loading = false;
	private boolean useFooterProgressBar = true;
	private String errorMessage = null;

	/**
	 * Adapter as the caller passed it; it is used for isEmpty and for notifyDataSetChanged when it
	 * is a BaseAdapter.
	 */
	public ListAdapter adapter = null;

	private AddListItemListener addListItemListener = null;
	private AbsListView.OnScrollListener scrollListener = null;
	/** タイトルバー用の リスナーにスクロール情報を通知するために使用 */
	private AbsListView.OnScrollListener titlebarScrollListener = null;

	/**
	 * アイテムを追加できない状態のエラーメッセージを表示済みの場合は true
	 */
	private boolean addRequestPending = false;

	/**
	 * The result may arrive on any thread, so its handling is posted to the main looper. It clears
	 * loading, hides the bar, refreshes only on success, and on failure shows the error toast if
	 * one is set and the list already has items.
	 */
	private final NotifyAddListItemResultListener addResultListener = new NotifyAddListItemResultListener() {

		@Override
		public final void onAddListItemResult(final boolean result) {
			handler.post(new Runnable() {
				public void run() {
					loading = false;
					changeProgressBarVisible(false, result);
					if (!result) {
						// エラーメッセージが設定されていれば、アイテムが一つ以上あればToastにエラーメッセージを表示
						if (errorMessage != null && !adapter.isEmpty()) {
							if (toast != null) {
								toast.cancel();
								toast = null;
							}
							toast = Toast.makeText(getContext(), errorMessage,
									Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}
			});
		}
	};

	/**
	 * 内部的に ListView のスクロールの変化を受け取ります
	 */
	private final OnScrollListener internalScrollListener = new OnScrollListener() {

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (scrollListener != null) {
				scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
			if (titlebarScrollListener != null) {
				titlebarScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}

			// 一番下までスクロールしてた場合
			if (totalItemCount != 0
					&& (firstVisibleItem + visibleItemCount) >= totalItemCount) {
				if (ProgressListView.this.addListItemListener == null) {
					return;
				}
				if (ProgressListView.this.loading) {
					return;
				}
				// With nothing left to load, the bar is hidden without refreshing the list.
				if (!ProgressListView.this.addListItemListener.isNecessaryToAddListItem()) {
					changeProgressBarVisible(false, false);
					return;
				}
				if (MGConnectionManager.isOffline()) {
					if (!addRequestPending) {
						// アイテムを追加できない状態の場合、エラーメッセージを表示する
						if (errorMessage != null && !adapter.isEmpty()) {
							if (toast != null) {
								toast.cancel();
								toast = null;
							}
							toast = Toast.makeText(getContext(), errorMessage,
									Toast.LENGTH_LONG);
							toast.show();
						}
						// エラーメッセージを繰り返し表示しないようにします
						addRequestPending = true;
					}
				} else {
					// Loading is set before the request so further bottom scrolls are ignored
					// until the result callback clears it.
					ProgressListView.this.loading = true;
					changeProgressBarVisible(true, true);
					addListItemListener.requestAddListItem(addResultListener);
					// 次に追加できない状態になったときに、再びエラーメッセージを表示できるようにします
					addRequestPending = false;
				}
			}
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollListener != null) {
				scrollListener.onScrollStateChanged(view, scrollState);
			}
			if (titlebarScrollListener != null) {
				titlebarScrollListener.onScrollStateChanged(view, scrollState);
			}
		}

	};

	public ProgressListView(Context context) {
		super(context);
		initView(context);
	}

	public ProgressListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ProgressListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * The adapter is kept here because the ListView may wrap it once a footer is present.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		super.setAdapter(adapter);
	}

	/**
	 * Stores the caller's listener instead of replacing the internal one registered through super
	 * in initView.
	 */
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		scrollListener = l;
	}

	/**
	 * タイトルバーのスクロール処理を行うscrollListener の設定を行う
	 * 
	 * @param l
	 */
	public void setOnScrollListenerForTitlebar(OnScrollListener l) {
		titlebarScrollListener = l;
	}

	public void setAddListItemListener(AddListItemListener addListItemListener) {
		this.addListItemListener = addListItemListener;
	}

	/**
	 * 一番下までスクロールして、新アイテムを追加にいったが、追加できなかった場合 トーストで表示されるメッセージを設定します
	 * 
	 * @param message
	 */
	public void setErrorMessageForFailToAddItem(String message) {
		errorMessage = message;
	}

	/**
	 * 一番下までスクロールして、新アイテムが追加されるまでに プログレスバーを表示するかを設定します。デフォルトでは表示するようになります
	 * 
	 * @param flag
	 */
	public void setUseFooterProgressBar(boolean flag) {
		// Disabling hides the bar and refreshes at once; enabling shows it again only if a load is
		// in progress.
		useFooterProgressBar = flag;
		if (!useFooterProgressBar) {
			changeProgressBarVisible(false, true);
		} else {
			if (loading) {
				changeProgressBarVisible(true, true);
			}
		}
	}

	/**
	 * @param showPrgressBar
	 *            プログレスバーの表示/非表示
	 * @param forceRefresh
	 *            リストの表示を更新する場合は true
	 */
	private void changeProgressBarVisible(final boolean showPrgressBar,
			final boolean forceRefresh) {
		// Hiding always hides both views, even when the bar is disabled; showing is skipped when
		// the bar is disabled or the footer is already visible. A refresh calls
		// notifyDataSetChanged on a BaseAdapter and invalidateViews otherwise.
		handler.post(new Runnable() {
			public void run() {
				if (!showPrgressBar) {
					progressBar.setVisibility(View.GONE);
					footerView.setVisibility(View.GONE);
					if (forceRefresh) {
						// アダプターに変更を通知してリストの表示を更新する
						if (adapter == null || !(adapter instanceof BaseAdapter)) {
							invalidateViews();
						} else {
							((BaseAdapter) adapter).notifyDataSetChanged();
						}
					}
					return;
				}

				// プログレスバーを使用しない設定の場合は何もしない
				if (!useFooterProgressBar) {
					return;
				}
				if (footerView.getVisibility() == View.VISIBLE) {
					Log.w("PUBLIS",
							"ProgressListView:changeProgressBarVisible() has already been added to the footer progress.");
					return;
				}
				footerView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				if (forceRefresh) {
					// アダプターに変更を通知してリストの表示を更新する
					if (adapter == null || !(adapter instanceof BaseAdapter)) {
						invalidateViews();
					} else {
						((BaseAdapter) adapter).notifyDataSetChanged();
					}
				}
			}
		});
	}

	/**
	 * xml のアイテムをインフレートして、初期化
	 * 
	 * @param context
	 */
	private void initView(Context context) {
		// The footer is inflated with no parent, hidden, and added as a non-selectable row during
		// construction, before any adapter is set.
		LayoutInflater mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = mLayoutInflater.inflate(R.layout.center_progress_bar,
				null);
		progressBar = footerView.findViewById(android.R.id.progress);
		progressBar.setVisibility(View.GONE);
		footerView.setVisibility(View.GONE);
		this.addFooterView(footerView, null, false);
		super.setOnScrollListener(internalScrollListener);
	}

	/**
	 * ProgressListViewの新アイテムの追加を行うメソッドが実装する
	 */
	public interface AddListItemListener {

		/**
		 * 新アイテムの追加を行うメソッド.
		 * 
		 * @param notifyResultListener
		 *            新アイテム追加の成否を伝えるリスナー
		 */
		void requestAddListItem(NotifyAddListItemResultListener notifyResultListener);

		/**
		 * リストにアイテムを追加する必要があるかどうかを判断する
		 * 
		 * @return アイテムを追加する必要がある場合、true
		 */
		boolean isNecessaryToAddListItem();
	}

	/**
	 * ProgressListViewの新アイテムの追加結果を受け取る
	 */
	public interface NotifyAddListItemResultListener {

		/**
		 * 新アイテムの追加処理の完了を知らせる
		 * 
		 * @param result
		 *            新アイテム追加の成否
		 */
		void onAddListItemResult(boolean result);
	}
}
