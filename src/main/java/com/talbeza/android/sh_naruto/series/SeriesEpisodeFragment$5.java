/*
 * Orders episodes by episodeNumber. The order is newest first while the owning fragment's
 * descending flag is set, and oldest first otherwise, and the flag is read again on each
 * comparison.
 */
package com.talbeza.android.sh_naruto.series;

import com.talbeza.android.sh_naruto.common.WorksInfo;

import java.util.Comparator;

class SeriesEpisodeFragment$5 implements Comparator<WorksInfo.EpisodeData> {
	final SeriesEpisodeFragment fragment;

	SeriesEpisodeFragment$5(SeriesEpisodeFragment fragment) {
		this.fragment = fragment;
	}

	public int compare(WorksInfo.EpisodeData lhs, WorksInfo.EpisodeData rhs) {
		// エピソード番号順
		return fragment.descending ? rhs.episodeNumber
				- lhs.episodeNumber : lhs.episodeNumber
				- rhs.episodeNumber;
	}
}
