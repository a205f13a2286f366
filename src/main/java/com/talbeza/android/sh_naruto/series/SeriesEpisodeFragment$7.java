package com.talbeza.android.sh_naruto.series;

import android.view.View;
import android.view.ViewTreeObserver;

import com.talbeza.android.sh_naruto.R;

/**
 * One-shot layout listener. It scrolls the screen fragment to a row once the list is laid out,
 * then removes itself.
 */
class SeriesEpisodeFragment$7 implements ViewTreeObserver.OnGlobalLayoutListener {
	final SeriesEpisodeFragment fragment;
	final int position;
	final boolean alignToTop;
	final SeriesScreenFragment screenFragment;
	final boolean boundaryReached;

	SeriesEpisodeFragment$7(SeriesEpisodeFragment fragment, int position, boolean alignToTop,
			SeriesScreenFragment screenFragment, boolean boundaryReached){
		this.fragment = fragment;
		this.position = position;
		this.alignToTop = alignToTop;
		this.screenFragment = screenFragment;
		this.boundaryReached = boundaryReached;
	}

	@Override
	public void onGlobalLayout() {
		// position is used as a child index. It matches the adapter position only while every row
		// has a child view.
		final View child = fragment.episodeView.getChildAt(position);
		final int offset = child.getTop()+ fragment.episodeView.getDividerHeight();
		if (alignToTop) {
			// 上詰め
			screenFragment.scrollToOffset(offset-fragment.getActivity().getResources().getDimensionPixelSize(R.dimen.series_episode_margin_vertical));
		} else if (fragment.descending || boundaryReached) {
			// 下詰め
			screenFragment.scrollToOffset(offset);
		} else {
			// スクロールの必要性が生じないギリギリの高さにする
			int baseHeight = fragment.getActivity().findViewById(android.R.id.content).getHeight();
			// Example: content 1000px tall and rows 180px plus a 2px divider give itemHeight 182,
			// loopCount 5 and margin 90. The scroll then ends 182 * 4 + 90 = 818px above the row's
			// offset.
			int itemHeight = child.getHeight()+ fragment.episodeView.getDividerHeight();
			// 画面内に余った隙間の高さが1つのアイテムの高さより小さい
			int margin = baseHeight % itemHeight;
			// アイテムが画面にちょうど収まりきる数
			int loopCount = baseHeight/itemHeight;
			// 隙間はコンテンツが画面に張り付かないように末尾のアイテムを少し押し上げる分に充てる
			screenFragment.scrollToOffset(offset-(itemHeight*(loopCount-1)+margin));
		}
		// isAlive is checked first because a dead ViewTreeObserver throws when it is used.
		if (fragment.episodeView.getViewTreeObserver().isAlive()) {
			fragment.episodeView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}
	}
}
