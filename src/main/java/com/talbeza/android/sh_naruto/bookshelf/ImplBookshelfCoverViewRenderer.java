/*
 * Renders one cover cell. It looks up the online item for the item code, then sets the cover image
 * and its opacity, then the download progress bar, then the check and tag icons. The cover image
 * is set even when no item is found, but each later step logs and stops when the item is null.
 * Opacity, progress and icons also depend on the current shelf type held globally by ShelfState:
 * the series shelf keeps the cover opaque and hides progress and icons.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;

public class ImplBookshelfCoverViewRenderer implements BookshelfCoverViewRenderer {

	@Override
	public final void renderCover(View coverParentView, Bitmap coverImage, String itemCode, ViewType viewType, int flags) {
		MGOnlineContentsListItem item = MGPurchaseContentsManager.getOnlineItem(itemCode);

		updateCoverView(coverParentView, coverImage, item, viewType, flags);
		updateProgressBar(coverParentView, item);
		updateIcon(coverParentView, item, viewType, flags);
	}

	/*
	 * カバーを更新します。
	 */
	private final void updateCoverView(final View coverParentView, Bitmap coverImage, final MGOnlineContentsListItem item, ViewType viewType, final int flags) {
		ImageView coverView = (ImageView) coverParentView.findViewById(R.id.cover);
		if (coverView == null) {
			Log.e("PUBLIS","ImplBookCoverViewStateListener:updateCoverView() coverView == null");
			return;
		}
		if (coverImage == null) {
			// 画像が読み込まれていないので仮のカバーを表示する
			coverView.setImageResource(R.drawable.loading);
		} else {
			coverView.setImageBitmap(coverImage);
		}
		if (item == null) {
			Log.e("PUBLIS","ImplBookCoverViewStateListener:updateCoverView() item == null");
			return;
		}

		// 状態が一致する場合かシリーズ本棚ではcoverViewを不透明に、それ以外では半透明に設定
		if (item.matchesStatusMask(192)
				|| ShelfState.getCurrentShelfType() == Bookshelf.ShelfType.SERIES_SHELF) {
			// Alpha 255 is fully opaque. Any other item is drawn at 120 of 255, about half
			// transparent, unless the current shelf is the series shelf.
			coverView.setAlpha(255);
		} else {
			coverView.setAlpha(120);
		}
	}

	/*
	 * プログレスバーを更新します。
	 */
	private final void updateProgressBar(final View coverParentView, final MGOnlineContentsListItem item) {
		if (item == null) {
			Log.e("PUBLIS","ImplBookCoverViewStateListener:updateProgressBar() item == null");
			return;
		}

		ProgressBar progressBar = (ProgressBar)coverParentView.findViewById(R.id.shelf_cover_progress_bar);
		if (progressBar == null) return;

		// シリーズ本棚ではプログレスバーを表示しない
		boolean canShowProgressBar = (!item.isProgressiveDownloading() && item.matchesStatusMask(31));
		if (canShowProgressBar && ShelfState.getCurrentShelfType() != Bookshelf.ShelfType.SERIES_SHELF) {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(item.getProgress());
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}

	/*
	 * 選択アイコンとタグアイコンを更新します。
	 */
	private final void updateIcon(final View coverParentView, final MGOnlineContentsListItem item, ViewType viewType, final int flags) {
		if (item == null) {
			Log.e("PUBLIS","ImplBookCoverViewStateListener:updateIcon() item == null");
			return;
		}

		ImageView checkIcon = null;
		// Only the grid layout is searched for a check icon. In other layouts it stays null, and
		// every later check-icon step is skipped.
		if(viewType == BookshelfCoverViewRenderer.ViewType.GRID) {
			 // グリッド表示でのみ選択アイコンを取得する
			checkIcon = (ImageView) coverParentView.findViewById(R.id.check_icon);		// 選択アイコン
		}

		ImageView tagIcon = (ImageView) coverParentView.findViewById(R.id.tag_icon);	// タグアイコン

		// 編集可能な場合は選択アイコンを表示する
		final boolean editable = ((flags & 4) == 4);

		int visibility = (editable) ? View.VISIBLE : View.GONE;
		if(checkIcon != null) {
			checkIcon.setVisibility(visibility);
			checkIcon.setImageResource(R.drawable.option_shelf_chk_filled);
		}

		// フラグに応じてタグアイコンを切り替える
		if (tagIcon != null && (flags & 2) == 2) {
			if(tagIcon.getVisibility() != View.VISIBLE) {
				tagIcon.setVisibility(View.VISIBLE);
			}
			tagIcon.setImageResource(R.drawable.common_tag_finish);
		} else if (tagIcon != null && (flags & 1) == 1) {
			if(tagIcon.getVisibility() != View.VISIBLE) {
				tagIcon.setVisibility(View.VISIBLE);
			}
			tagIcon.setImageResource(R.drawable.common_tag_bookmark);
		} else if (tagIcon != null && tagIcon.getVisibility() != View.INVISIBLE){
			tagIcon.setVisibility(View.INVISIBLE);
		}

		// シリーズ本棚の場合は選択アイコンとタグアイコンを隠す
		if (ShelfState.getCurrentShelfType() == Bookshelf.ShelfType.SERIES_SHELF) {
			if(checkIcon != null) checkIcon.setVisibility(View.GONE);
			if(tagIcon != null) tagIcon.setVisibility(View.INVISIBLE);
		}
	}

}
