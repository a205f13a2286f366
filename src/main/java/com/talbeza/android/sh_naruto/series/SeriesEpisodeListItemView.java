/*
 * Row view for one episode list entry. After inflation it binds its volume and intro texts, cover
 * image, free icon and background layout by id, so those fields stay null until onFinishInflate.
 * It also holds a list of downloadable ids set from outside and a helper that splits
 * space-separated text.
 */
package com.talbeza.android.sh_naruto.series;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.store.view.CoverImageView;

import java.util.List;

public class SeriesEpisodeListItemView extends RelativeLayout {

	TextView volumeView;
	TextView introView;
	CoverImageView coverView;
	ImageView freeIcon;
	LinearLayout backgroundLayout;

	List<String> downloadableList;

	public SeriesEpisodeListItemView(Context context) {
		super(context);
	}

	public SeriesEpisodeListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SeriesEpisodeListItemView(Context context, AttributeSet attrs,
	                                 int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		volumeView = (TextView) findViewById(R.id.episode_volume);
		introView = (TextView) findViewById(R.id.episode_intro);
		coverView = (CoverImageView) findViewById(R.id.episode_image);
		freeIcon = (ImageView) findViewById(R.id.episode_free_icon);
		backgroundLayout = (LinearLayout) findViewById(R.id.episode_list_item_bg);
	}

	public void setDownloadableList(List<String> downloadableList) {
		this.downloadableList = downloadableList;
	}

	// スペースで区切られた文字列を解体
	static String[] splitBySpace(String target) {
		if(!TextUtils.isEmpty(target) && target.contains(" ")) {
			return target.split(" ");
		}
		return null;
	}

}
