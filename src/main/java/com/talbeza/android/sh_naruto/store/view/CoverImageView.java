/*
 * Shows the cover image of a content item, loaded asynchronously through CoverUtils. When the view
 * sits in a list with a scroll listener, it also goes through an in-memory CoverImageCache keyed
 * by content id and cover type. Callers set contentsItem and call refreshImage, or call
 * reloadImage to also set the view height from the bitmap's aspect ratio. Load results are posted
 * through the Handler and shown only when the list is not scrolling and the view still holds the
 * same content id, so a view reused for another item does not show the earlier cover.
 */
package com.talbeza.android.sh_naruto.store.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.util.CoverImageCache;
import com.talbeza.android.sh_naruto.util.CoverUtils;

public class CoverImageView extends ImageView {
	public MGOnlineContentsListItem contentsItem;
	private final CoverUtils.CoverType coverType;					// ImageViewに適用するCoverTypeをXMLで指定できるようにする(デフォルトはCOVER)
	private ListViewScrollListener scrollListener = null;
	private boolean animationEnabled = false;						// 画像表示時のアニメーションを有効にするか
	private Animator customAnimator = null;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the view.
	 */
	private final Handler handler = new Handler();	// UIスレッドにおけるRunnableの実行に用いる

	public CoverImageView(Context context) {
		this(context, null);
	}

	public CoverImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoverImageView);
		// Styleable index 0. A missing attribute, or any value other than the two custom names
		// (compared case-insensitively), gives COVER.
		String type = a.getString(0);
		if (CoverUtils.CoverType.CUSTOM_IMAGE1.toString().equalsIgnoreCase(type)) {
			coverType = CoverUtils.CoverType.CUSTOM_IMAGE1;
		} else if (CoverUtils.CoverType.CUSTOM_IMAGE2.toString().equalsIgnoreCase(type)) {
			coverType = CoverUtils.CoverType.CUSTOM_IMAGE2;
		} else {
			coverType = CoverUtils.CoverType.COVER;
		}
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);
		} catch (RuntimeException e) {
			// 描画時の例外に対する保険として、画像を設定し直す
			e.printStackTrace();
			refreshImage();
		}
	}

	/**
	 * マンガ(コンテンツ)を設定してから呼び出すとそのマンガの表紙画像を設定するメソッド
	 */
	public final void refreshImage() {
		if(contentsItem == null) {
			return;
		}
		// Clears the previous picture before the cached bitmap or the loading drawable is chosen.
		setImageDrawable(null);
		if (scrollListener != null) {
			// CoverImageViewがListView上に配置されている場合のみインメモリキャッシュを試みる
			Bitmap coverBitmap = CoverImageCache.getInstance().get(contentsItem.contentId, coverType);
			if (coverBitmap != null) {
				setImageBitmap(coverBitmap);
			} else {
				setImageDrawable(CoverUtils.getSelfLoadingDrawable(getContext()));
				// While scrolling nothing is loaded, and the loading drawable stays until
				// refreshImage is called again.
				if (!scrollListener.isScrolling()) {
					// スクロール中は画像のロードを行わない
					loadBitmap(true, false);
				}
			}
		} else {
			setImageDrawable(CoverUtils.getSelfLoadingDrawable(getContext()));
			// Outside a list the loaded bitmap is not put in the cache.
			loadBitmap(false, false);
		}
	}

	/**
	 * 表紙画像の再読み込みを行い、読み込んだ画像に合わせて高さを調整するメソッド
	 */
	public final void reloadImage() {
		if(contentsItem == null) {
			return;
		}
		setImageDrawable(CoverUtils.getSelfLoadingDrawable(getContext()));
		loadBitmap(false, true);
	}

	/**
	 * 表紙画像を非同期でロードし、ロード後にUIスレッドで表示する
	 *
	 * @param cacheBitmap ロードした画像をインメモリキャッシュに格納する場合はtrue
	 * @param animate 画像の縦横比に合わせて高さを調整する場合はtrue
	 */
	private void loadBitmap(final boolean cacheBitmap, final boolean animate) {
		// Both callbacks hand their view work to handler, so view changes run on the handler's
		// thread rather than on the calling thread.
		CoverUtils.loadBitmapAsync(contentsItem, coverType, new CoverUtils.OnLoadBitmapListener() {
			@Override
			public final void onBitmapLoaded(final String contentId, final Bitmap coverBitmap) {
				if (cacheBitmap) {
					// The bitmap is cached even when the posted step later skips showing it, so
					// the next refreshImage for this id can find it.
					CoverImageCache.getInstance().put(contentId, coverType, coverBitmap);
				}

				// UIスレッドで以下の処理を実行
				handler.post(new Runnable() {
					public void run() {
						// スクロール中は表示しない
						if (scrollListener != null) {
							// A result dropped here is not retried; the loading drawable remains
							// until the image is refreshed or reloaded.
							if (scrollListener.isScrolling()) {
								return;
							}
						}
						if (contentsItem.getContentsId().equals(contentId)) {
							if (animate) {
								// Example: a view 300 px wide with a 200x400 bitmap gives 300 *
								// 400 / 200 = 600 px height. The float math keeps the fraction
								// until the int cast truncates it.
								int height = (int) (CoverImageView.this.getWidth() * 1.0F * coverBitmap.getHeight() / coverBitmap.getWidth());
								ViewGroup.LayoutParams params = CoverImageView.this.getLayoutParams();
								params.height = height;
								CoverImageView.this.setLayoutParams(params);
							}
							setImageBitmap(coverBitmap);

							invalidate();
							if (animationEnabled) {
								// 画像表示時のアニメーション
								if (customAnimator != null) {
									customAnimator.start();
								} else {
									// Default fade from 20% to full opacity over 500 ms, used when
									// no custom animator is set.
									ObjectAnimator.ofFloat(CoverImageView.this, View.ALPHA, 0.2f, 1.0f).setDuration(500).start();
								}
							}
						}
					}
				});
			}

			@Override
			public final void onLoadFailed(final String contentId) {
				// UIスレッドで以下の処理を実行
				handler.post(new Runnable() {
					public void run() {
						// スクロール中は表示しない
						if (scrollListener != null) {
							if (scrollListener.isScrolling()) {
								return;
							}
						}

						if (CoverImageView.this.contentsItem != null && CoverImageView.this.contentsItem.contentId.equals(contentId)) {
							CoverImageView.this.setImageDrawable(null);
							CoverImageView.this.setImageDrawable(CoverUtils.getSelfLoadingDrawable(getContext()));
						}
					}
				});
			}
		});
	}

	// カスタムアニメーションを設定する場合
	public void setCustomAnimator(Animator animator) {
		customAnimator = animator;
	}

	// 画像表示時のアニメーションを有効にする場合
	public void setAnimationEnabled(boolean animationEnabled) {
		this.animationEnabled = animationEnabled;
	}

	/**
	 *  {@link CoverImageView}がBitmapをロードする契機を決めるための、ListViewのスクロールに関する情報を得るcallback
	 */
	public interface ListViewScrollListener {

		/**
		 * @return スクロール中の場合はtrue.
		 */
		boolean isScrolling();
	}

	/**
	 * {@link ListViewScrollListener}を設定する
	 */
	public void setListViewScrollListener(ListViewScrollListener listener) {
		scrollListener = listener;
	}
}
