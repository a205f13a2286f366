/*
 * Display values for one series row, filled by SeriesListFragment.populateItems.
 */
package com.talbeza.android.sh_naruto.episode;

class SeriesListItem {
    String seriesId;
    String workIdToken;
    String title;
    String imageUrl;
    String totalEpisodeText;
}
