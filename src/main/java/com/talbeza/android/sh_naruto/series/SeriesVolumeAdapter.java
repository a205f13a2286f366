/*
 * Supplies the cover grid of a series: each volume becomes a row view inflated from
 * series_volume_item, and its title and cover are filled in the first time its content ID is
 * requested. Covers load only while their view lies wholly on screen, and they lose their decoded
 * bitmap once they leave it; the static updateCoverImage handles both sides and takes the screen
 * rectangle and width as arguments, so it can be called from outside the adapter. Every inflated
 * cover view is kept so that clear() can recycle the bitmaps when the list is dropped.
 */
package com.talbeza.android.sh_naruto.series;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.WorksInfo;
import com.talbeza.android.sh_naruto.store.view.CoverImageView;

import java.util.ArrayList;
import java.util.List;

public class SeriesVolumeAdapter extends ArrayAdapter<WorksInfo.VolumeData> {
	private LayoutInflater inflater;

	private int layoutResId;
	/* package */ List<CoverImageView> coverImages;
	/**
	 * Content IDs already requested by getView; only the first request for an ID fills the row.
	 */
	private List<String> seenWorkIds;
	// 画面のサイズ
	Rect screenRect = null;
	/**
	 * Target cover width in pixels for image loads, derived from 89dp at the device density.
	 */
	final int coverWidth;

	public SeriesVolumeAdapter(Context context, List<WorksInfo.VolumeData> volumes) {
		super(context, R.layout.series_volume_item, volumes);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutResId = R.layout.series_volume_item;
		coverImages = new ArrayList<CoverImageView>();
		seenWorkIds = new ArrayList<String>();
		Point displaySize = new Point();
		// The context must be an Activity, because the screen size is read from its window
		// manager; any other Context fails this cast.
		Activity activity = (Activity) context;
		Display display = activity.getWindowManager().getDefaultDisplay();
		display.getSize(displaySize);
		screenRect = new Rect();
		// The rectangle spans the whole display from the origin; a cover counts as on screen only
		// if its global visible rectangle lies inside it.
		screenRect.set(0, 0, displaySize.x, displaySize.y);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Adding 0.5 rounds to the nearest pixel: at density 1.5, 89 × 1.5 + 0.5 = 134.0 gives
		// 134, and at density 2.0, 178.5 truncates to 178.
		coverWidth = (int) (89 * metrics.density + 0.5f); // 89dp をピクセルに換算
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WorksInfo.VolumeData volumeData = getItem(position);
		// isSeen is computed before the ID is added, so it is false only on the first request for
		// this content ID; later requests return the row without touching its title or cover.
		boolean isSeen = seenWorkIds.contains(volumeData.contentId);
		seenWorkIds.add(volumeData.contentId);

		VolumeListItemView rowView;
		MGOnlineContentsListItem item;
		if (null == convertView) {
			rowView = (VolumeListItemView) inflater.inflate(layoutResId, null);
			if(volumeData != null) {
				// Only freshly inflated rows are recorded, so each cover view enters coverImages
				// once, even when it is later reused for other positions.
				coverImages.add(rowView.coverImage);
			}
		} else {
			rowView = (VolumeListItemView) convertView;
			if(volumeData != null) {
				// A reused row keeps its previous contents, but freeIcon is still made visible
				// here when the item is purchased.
				item = MGContentsManager.getOnlineItem(volumeData.contentId);
				if (null != item && item.isPurchased()) {
					rowView.freeIcon.setVisibility(View.VISIBLE);
				}
			}
		}
		if(!isSeen) {
			// 分冊タイトルのレイアウト設定
			final VolumeListItemView itemView = rowView;
			itemView.titleView.setText(volumeData.name);
			itemView.secondTitleView.setText(volumeData.name);
			itemView.titleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener removes itself first so that it runs once, after the title's
					// first layout pass, when getLayout() can report a line count.
					itemView.titleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					// レイアウト完了後にタイトルが2行を超える場合は1行に制限して2つ目のタイトルを表示
					if(itemView.titleView.getLayout().getLineCount() > 2){
						itemView.titleView.setLines(1);
						itemView.secondTitleView.setVisibility(View.VISIBLE);
					}
				}}
			);

			// 画像入れ替えアニメーションを抑止
			item = MGContentsManager.getOnlineItem(volumeData.contentId);
			if(item != null) {
				rowView.coverImage.setAnimationEnabled(false);
				// When the online item is known, the cover view is given the item and reloads
				// through it; otherwise the cover URL is stored in a tag for updateCoverImage to
				// fetch.
				rowView.coverImage.contentsItem = item;
			} else {
				// 後で画像を読み込むために、画像のURLをタイルに記録しておく
				rowView.coverImage.setTag(R.id.hadanan_image_url, volumeData.coverUrl);
			}

			if (null != item && item.isPurchased()) {
				rowView.freeIcon.setVisibility(View.VISIBLE);
			}

			// 画面に含まれている場合のみ画像を設定する（残りの部分は updateCoverImage() で設定）
			updateCoverImage(rowView.coverImage, screenRect, coverWidth);
		}
		return rowView;
	}

	@Override
	public void clear() {
		// ArrayAdapter empties the list it was constructed with, which here is the fragment's
		// volume list.
		super.clear();
		for(ImageView image : coverImages) {
			// Tags are cleared only when a bitmap was found, but every view loses its drawable.
			Bitmap bitmap = (Bitmap) image.getTag(R.id.hadanan_image_data);
			if(bitmap != null) {
				bitmap.recycle();
				image.setTag(R.id.hadanan_image_data, null);
				image.setTag(R.id.hadanan_image_url, null);
			}
			image.setImageDrawable(null);
		}
		coverImages.clear();
	}

	/**
	 * 指定されたImageViewが表示範囲内の場合はcoverImageを設定し、範囲外の場合はデコードされたBitmapを消去する
	 */
	static void updateCoverImage(CoverImageView imageView, Rect screenRect, int coverWidth) {
		Rect rect = new Rect();
		imageView.getGlobalVisibleRect(rect);

		// Both branches need the whole visible rectangle inside the screen, so a cover that is
		// only partly visible is treated as off screen and has its image removed.
		if (screenRect.contains(rect) && imageView.getDrawable() == null) {
			if (imageView.contentsItem != null) {
				// すでにcontentsItemが存在する場合は画像を読み込む
				imageView.reloadImage();
			} else {
				// 表示範囲内であれば保存しておいた画像URLから画像を読み込む
				String coverUrl = (String) imageView.getTag(R.id.hadanan_image_url);
				if (coverUrl != null) {
					// The URL tag is cleared before the task starts, so a repeated call while the
					// load is pending finds no URL and starts no second load.
					imageView.setTag(R.id.hadanan_image_url, null);
					new LoadImageTask(imageView, coverWidth, null).execute(coverUrl);
				}
			}
		} else if (!screenRect.contains(rect) && imageView.getDrawable() != null) {
			// ImageViewに表示範囲外であるがデコード済みの画像が設定されていればBitmapを消去する
			Bitmap bitmap = (Bitmap)imageView.getTag(R.id.hadanan_image_data);
			if(bitmap != null) {
				bitmap.recycle();
				imageView.setTag(R.id.hadanan_image_data, null);
			}
			imageView.setImageBitmap(null);
			imageView.setImageDrawable(null);
		}
	}
}
