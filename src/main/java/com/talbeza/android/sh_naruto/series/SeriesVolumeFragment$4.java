/*
 * Orders volumes by sortOrder, descending or ascending according to the fragment's descending
 * flag; for example, with descending set, 5 against 3 gives -2, so 5 comes first.
 */
package com.talbeza.android.sh_naruto.series;

import com.talbeza.android.sh_naruto.common.WorksInfo;

import java.util.Comparator;

class SeriesVolumeFragment$4 implements Comparator<WorksInfo.VolumeData> {
	SeriesVolumeFragment fragment;

	@Override
	public int compare(WorksInfo.VolumeData v1, WorksInfo.VolumeData v2) {
		if (fragment.descending) {
			return v2.sortOrder - v1.sortOrder;
		}
		return v1.sortOrder - v2.sortOrder;
	}
}
