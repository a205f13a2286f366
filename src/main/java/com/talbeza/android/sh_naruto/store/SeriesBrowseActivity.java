/*
 * Hosts the series browse screen. On first creation it reads intent extras for whether to show the
 * search bar and an optional row initial, turns the initial into a row title, and adds one browse
 * fragment under a fixed tag. Search text from the browse page or from a search page takes one
 * path: a new search page is stacked on the same container with a back stack entry, so Back
 * returns to the previous page. The activity sets itself as listener again in onCreate and
 * onResume because the fragments keep it only in a field set by a setter, so a fragment restored
 * by the fragment manager has none.
 */
package com.talbeza.android.sh_naruto.store;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talbeza.android.sh_naruto.R;

/**
 * 作品名から検索(あ行・か行検索)画面.
 */
public class SeriesBrowseActivity extends FragmentActivity implements SeriesBrowseFragment.OnSearchBrowseListener,
        SeriesSearchFragment.OnSearchListener {

    /**
     * The tag lets onCreate find the fragment the fragment manager restored after recreation,
     * instead of adding a second browse page on top of it.
     */
    private static final String FRAGMENT_TAG_SERIES_BROWSE = "series_browse";

    public static final String ARG_SHOW_SEARCH_BAR = "show_search_bar";
    public static final String ARG_SERIES_INITIAL = "series_initial";

    /**
     * The default of true matches the default used when the intent carries no extra.
     */
    private boolean mShowSearchBar = true;

    /**
     * Maps each row's short search key, as passed in ARG_SERIES_INITIAL, to the string resource of
     * that row's title. For example, "k" gives the ka-row title. The browse fragment builds its
     * page titles from the same resources and finds the start page by equal text, so the two must
     * stay in step.
     */
    static enum SeriesInitialType {
        A_GYOU("a", R.string.search_index_a_gyou),
        KA_GYOU("k", R.string.search_index_ka_gyou),
        SA_GYOU("s", R.string.search_index_sa_gyou),
        TA_GYOU("t", R.string.search_index_ta_gyou),
        NA_GYOU("n", R.string.search_index_na_gyou),
        HA_GYOU("h", R.string.search_index_ha_gyou),
        MA_GYOU("m", R.string.search_index_ma_gyou),
        YA_GYOU("y", R.string.search_index_ya_gyou),
        RA_GYOU("r", R.string.search_index_ra_gyou),
        WA_GYOU("w", R.string.search_index_wa_gyou);

        private final String searchKey;
        private final int titleRes;

        SeriesInitialType(String searchKey, int titleRes) {
            this.searchKey = searchKey;
            this.titleRes = titleRes;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_series_browse);

        String initial = null;
        // Without an intent, the defaults stand: search bar shown and no start row.
        if (getIntent() != null) {
            mShowSearchBar = getIntent().getBooleanExtra(ARG_SHOW_SEARCH_BAR, true);
            initial = getIntent().getStringExtra(ARG_SERIES_INITIAL);
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // When the fragment is restored, it already has its arguments, so only the listener is
        // attached again.
        SeriesBrowseFragment fragment = (SeriesBrowseFragment) fm.findFragmentByTag(FRAGMENT_TAG_SERIES_BROWSE);
        if (fragment == null) {
            fragment = new SeriesBrowseFragment();
            fragment.setOnSearchBrowseListener(this);

            Bundle args = new Bundle();
            args.putBoolean(SeriesBrowseFragment.ARG_SHOW_SEARCH_BAR, mShowSearchBar);
            // This is null for a missing or unknown initial, and the browse fragment then skips
            // setting a start page.
            args.putString(SeriesBrowseFragment.ARG_BROWSE_START_INDEX, convertSeriesInitialToStartIndex(initial));
            fragment.setArguments(args);

            ft.add(R.id.series_browse_fragment_container, fragment, FRAGMENT_TAG_SERIES_BROWSE);
        } else {
            fragment.setOnSearchBrowseListener(this);
        }

        ft.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This takes the topmost fragment in the container, which is the search page once a search
        // has been stacked.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.series_browse_fragment_container);
        if (fragment == null) {
            return;
        }

        if (fragment instanceof SeriesBrowseFragment) {
            ((SeriesBrowseFragment) fragment).setOnSearchBrowseListener(this);
        } else if (fragment instanceof SeriesSearchFragment) {
            ((SeriesSearchFragment) fragment).setOnSearchListener(this);
        }
    }

    @Override
    public void onSearchBrowse(String searchText) {
        onSearchQuery(searchText);
    }

    @Override
    public void onSearch(String searchText) {
        onSearchQuery(searchText);
    }

    /**
     * Both listener callbacks end here. Each query is added over the current page rather than
     * replacing it, so earlier pages keep their state beneath and come back on Back.
     */
    private void onSearchQuery(String searchText) {
        SeriesSearchFragment fragment = new SeriesSearchFragment();
        fragment.setOnSearchListener(this);

        Bundle args = new Bundle();
        args.putString("search_query", searchText);
        fragment.setArguments(args);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.series_browse_fragment_container, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * バックスタックを一番下まで戻す
     */
    public void backToBrowseTop() {
        FragmentManager fm = getSupportFragmentManager();
        // Popping inclusively with a null name removes every back stack entry. That leaves only
        // the browse fragment added in onCreate, which was never on the back stack.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * SeriesBrowseFragmentの開始タブ"インデックス"検索文字列から行タイトルに変換
     *
     * @param seriesInitial インデックス検索文字列
     * @return 行タイトル a 行="あ行" など
     */
    private String convertSeriesInitialToStartIndex(String seriesInitial) {
        // The match ignores case, so "K" and "k" both give the ka-row title. Null, empty or
        // unmatched input returns null.
        String startIndex = null;
        if (seriesInitial == null || seriesInitial.isEmpty()) {
            return startIndex;
        }

        for (SeriesInitialType type : SeriesInitialType.values()) {
            if (type.searchKey.equalsIgnoreCase(seriesInitial)) {
                startIndex = getString(type.titleRes);
                break;
            }
        }
        return startIndex;
    }
}
