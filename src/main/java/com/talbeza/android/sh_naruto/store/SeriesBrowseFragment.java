/*
 * Builds the browse screen: an optional search bar, ten row labels, and a looping pager with one
 * list page per kana row. The ten titles built in onCreate set the page order, act as the pager
 * adapter's cache keys, and are the lookup target for a requested start title. The label views are
 * collected in the same order, so index i means the same row in both. Selecting a page highlights
 * its label, and tapping a label moves the pager. Submitted search text goes to the registered
 * listener, and the field is then cleared.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talbeza.android.sh_naruto.R;
import com.uphyca.android.loopviewpager.FragmentPagerAdapter;
import com.uphyca.android.loopviewpager.LoopViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 作品名から検索(あ行・か行検索)画面.
 */
public class SeriesBrowseFragment extends Fragment {

    /**
     * This has the same value as the activity's constant, but it is read from fragment arguments,
     * not from the intent.
     */
    public static final String ARG_SHOW_SEARCH_BAR = "show_search_bar";
    public static final String ARG_BROWSE_START_INDEX = "browse_start_index";

    private OnSearchBrowseListener mOnSearchBrowseListener;
    private View mClearButton;
    private EditText mEditText;
    private String[] mIndexTitles;
    private LoopViewPager mLoopViewPager;
    /**
     * Row labels are kept in page order, so the label at position i belongs to page i.
     */
    private List<View> mIndexTitleViews = new ArrayList<View>();

    private boolean mShowSearchBar = true;
    private String mBrowseStartIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order of this array is the page order. It must match the order of the labels in
        // initIndexBar and of the request parameters in the list fragment.
        mIndexTitles = new String[] {
                getString(R.string.search_index_a_gyou),
                getString(R.string.search_index_ka_gyou),
                getString(R.string.search_index_sa_gyou),
                getString(R.string.search_index_ta_gyou),
                getString(R.string.search_index_na_gyou),
                getString(R.string.search_index_ha_gyou),
                getString(R.string.search_index_ma_gyou),
                getString(R.string.search_index_ya_gyou),
                getString(R.string.search_index_ra_gyou),
                getString(R.string.search_index_wa_gyou)
        };

        if (getArguments() != null) {
            // If there are no arguments, the search bar is shown and no start row is set.
            mShowSearchBar = getArguments().getBoolean(ARG_SHOW_SEARCH_BAR, true);
            mBrowseStartIndex = getArguments().getString(ARG_BROWSE_START_INDEX);
        }

        // The keyboard stays hidden when the screen opens, even though the layout has a text
        // field.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_series_browse, container, false);

        if (mShowSearchBar) {
            ((TextView) view.findViewById(R.id.title)).setText(R.string.browse_search_series_title);
        } else {
            ((TextView) view.findViewById(R.id.title)).setText(R.string.browse_series_title);
        }

        initSearchBar(view);
        initIndexBar(view);

        mLoopViewPager = (LoopViewPager) view.findViewById(R.id.view_pager);
        mLoopViewPager.setOnPageChangeListener(new LoopViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Positions without a matching label are ignored, so the highlight never goes past
                // the ten labels.
                if (position < 0 || mIndexTitleViews.size() <= position) {
                    return;
                }
                setCurrentIndex(position);
            }
        });

        mLoopViewPager.setAdapter(new PagerAdapter(getChildFragmentManager()));
        // The offscreen limit equals the page count of ten. This keeps every row page alive
        // instead of rebuilding it, and reloading its list, on each swipe.
        mLoopViewPager.setOffscreenPageLimit(mLoopViewPager.getAdapter().getCount());
        if (mBrowseStartIndex != null) {
            // 最初に表示する開始行タイトルが指定された場合、その行を初期表示にする
            mLoopViewPager.setCurrentItem(Arrays.asList(mIndexTitles).indexOf(mBrowseStartIndex), false);
        }

        return view;
    }

    public void setOnSearchBrowseListener(OnSearchBrowseListener listener) {
        mOnSearchBrowseListener = listener;
    }

    private void initSearchBar(View view) {
        // When the bar is hidden, the text field and clear button are never looked up, so their
        // fields stay null.
        if (!mShowSearchBar) {
            View searchBar = view.findViewById(R.id.search_bar);
            searchBar.setVisibility(View.GONE);
        } else {
            mEditText = (EditText) view.findViewById(R.id.edit_text);
            mClearButton = view.findViewById(R.id.clear_button);
            mEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The clear button appears only while there is text to clear.
                    if (s.length() > 0) {
                        mClearButton.setVisibility(View.VISIBLE);
                    } else {
                        mClearButton.setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (event != null && event.getAction() != KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.KEYCODE_ENTER)
                        return false;
                    // Only the search action is handled. With empty text it returns false, so
                    // nothing is sent and the key is left to default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        if (v.getText() == null || v.getText().length() == 0) {
                            // 検索文字列が空の場合は何もしない
                            return false;
                        } else {
                            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            // The keyboard is closed before the listener is told, so it does not
                            // stay open over the next page.
                            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            // Activityに検索文字列を通知して、Activity側で検索画面に遷移
                            if (mOnSearchBrowseListener != null) {
                                // The field is cleared and loses focus only when a listener
                                // exists. Without one, the keyboard closes but the text stays.
                                mOnSearchBrowseListener.onSearchBrowse(v.getText().toString());
                                mEditText.setText("");
                                mEditText.clearFocus();
                            }
                            return true;
                        }
                    }
                    return false;
                }
            });
            mClearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEditText.setText("");
                }
            });
        }
    }

    private void initIndexBar(View view) {
        // The list is cleared because onCreateView can run again for the same fragment instance.
        // Without this, labels from an old view would pile up past ten.
        mIndexTitleViews.clear();
        mIndexTitleViews.add(view.findViewById(R.id.browse_index_title_a));
        mIndexTitleViews.add(view.findViewById(R.id.browse_index_title_ka));
        mIndexTitleViews.add(view.findViewById(R.id.browse_index_title_sa));
        mIndexTitleViews.add(view.findViewById(R.id.browse_index_title_ta));
        mIndexTitleViews.add(view.findViewById(R.id.browse_index_title_na));
        mIndexTitleViews.add(view.findViewById(R.id.browse_index_title_ha));
        mIndexTitleViews.add(view.findViewById(R.id.browse_index_title_ma));
        mIndexTitleViews.add(view.findViewById(R.id.browse_index_title_ya));
        mIndexTitleViews.add(view.findViewById(R.id.browse_index_title_ra));
        mIndexTitleViews.add(view.findViewById(R.id.browse_index_title_wa));

        for (final View indexView : mIndexTitleViews) {
            indexView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The label's own place in the list is its page index.
                    mLoopViewPager.setCurrentItem(mIndexTitleViews.indexOf(indexView));
                }
            });
        }
        // The first row is highlighted at the start. onPageSelected moves the highlight when the
        // pager changes page.
        setCurrentIndex(0);
    }

    /**
     * Each label is a ViewGroup whose first child is the text. The selected label gets 16dp text
     * and the rest get 14dp. A position outside 0 to 9 leaves every label unselected.
     */
    private void setCurrentIndex(int position) {
        for (int i = 0; i < mIndexTitleViews.size(); i++) {
            ViewGroup viewGroup = (ViewGroup) mIndexTitleViews.get(i);
            TextView textView = (TextView) viewGroup.getChildAt(0);
            if (i == position) {
                textView.setSelected(true);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            } else {
                textView.setSelected(false);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            }
        }
    }

    class PagerAdapter extends FragmentPagerAdapter {

        /**
         * The cache is keyed by row title, so each row gets one page instance for the life of this
         * adapter.
         */
        private Map<String, Fragment> fragmentCache = new HashMap<String, Fragment>();

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            return mIndexTitles.length;
        }

        @Override
        public final Fragment getItem(int position) {
            String indexTitle = mIndexTitles[position];
            Fragment fragment = fragmentCache.get(indexTitle);

            if (fragment != null) {
                return fragment;
            } else if (indexTitle == null) {
                return null;
            }

            // A new page gets both its position, which picks the request parameter, and its title,
            // which decides whether it loads anything.
            fragment = new SeriesBrowseListFragment();
            Bundle args = new Bundle();
            args.putInt(SeriesBrowseListFragment.ARG_INDEX, position);
            args.putString(SeriesBrowseListFragment.ARG_INDEX_TITLE, indexTitle);
            fragment.setArguments(args);

            fragmentCache.put(indexTitle, fragment);
            return fragment;
        }
    }

    /**
     * Implemented by the hosting activity to receive submitted search text.
     */
    public interface OnSearchBrowseListener {
        void onSearchBrowse(String searchText);
    }
}
