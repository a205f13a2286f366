/*
 * Shows a paged list of series that match a search query passed in as a fragment argument, with a
 * search bar for submitting a new query. Pages are fetched through WorksInfoConnect and appended
 * to the adapter, either right after the view is built or whenever the ProgressListView asks for
 * more. A network-connection observer sends the first request if the connection was still being
 * set up when the view appeared. The page counter and the loading and more-pages flags are shared
 * by the request path and its callbacks. Failures show an error view only while no page has loaded
 * yet.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;
import com.talbeza.android.sh_naruto.common.connect.WorksInfoConnect;
import com.talbeza.android.sh_naruto.store.model.SeriesItem;
import com.talbeza.android.sh_naruto.util.StringUtils;
import com.talbeza.android.sh_naruto.widget.ProgressListView;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SeriesSearchFragment extends Fragment
        implements AdapterView.OnItemClickListener, ProgressListView.AddListItemListener {
    private static final String LOGTAG = "SeriesSearchFragment:";
    /**
     * A reply shorter than this ends paging. For example, 50 items leaves mIsMoreList true so
     * another page can be asked for, while 49 sets it false.
     */
    private static final int PER_PAGE = 50; // 1ページあたりの取得要求数

    /**
     * Gets the typed text when the search action fires; this fragment does not run the new query
     * itself.
     */
    public interface OnSearchListener {
        void onSearch(String query);
    }

    private ProgressListView mListView;
    private SeriesBrowseAdapter mAdapter;
    /**
     * Set only when the list view asks for more items, so it stays null during the first load and
     * that result is not reported to the list.
     */
    private ProgressListView.NotifyAddListItemResultListener mAddListListener;

    private View mProgressBar;
    /**
     * Number of pages loaded so far; each request asks for this plus one, so the first request is
     * page 1. While it is 0, the full-screen progress bar and the error view are used.
     */
    private int mCurrentPageNo = 0;
    private boolean mIsLoading = false; // 通信中は新たな通信要求を行わない
    private boolean mIsMoreList = true; // まだ続きのリストがあるか

    private NetworkConnection mNetworkConnection;
    /**
     * While true and a query exists, a NETWORK_CONNECTED notification triggers the next page
     * request; sending any request clears it.
     */
    private boolean mWaitAuthReply = true;
    private Observer mNetworkConnectionObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            ObserverNotificationInfo info = (ObserverNotificationInfo) arg;
            // The observable can send other kinds of notifications; only network-connection ones
            // matter here.
            if (info.observerType != ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                return;
            }
            if (mWaitAuthReply && mSearchQuery != null) {
                if (info.networkConnectionInfo.notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED) {
                    requestAddSeriesList(mCurrentPageNo + 1);
                }
            }
        }
    };

    public static final String ARG_SEARCH_QUERY = "search_query";
    private String mSearchQuery;

    private EditText mEditText;
    private View mClearButton;
    private OnSearchListener mOnSearchListener;

    private View mErrorView;
    private TextView mErrorText;
    private ImageView mErrorImage;
    enum ErrorType {NO_CONTENT, NETWORK}

    public SeriesSearchFragment() {
    }

    public void setOnSearchListener(OnSearchListener onSearchListener) {
        mOnSearchListener = onSearchListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a query nothing is ever requested and the view shows the no-content message.
        if (getArguments() != null) {
            mSearchQuery = getArguments().getString(ARG_SEARCH_QUERY);
        }

        mNetworkConnection = ((PBApplication) getActivity().getApplication()).getNetworkConnection();
        // Registered here and removed in onDestroy, so the observer outlives any view recreation
        // in between.
        mNetworkConnection.addObserver(mNetworkConnectionObserver);
        // 起動時のキーボード表示を抑制
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_series_search, parent, false);

        // タイトルバー設定
        ((TextView) v.findViewById(R.id.title)).setText(R.string.search_series_title);

        // ProgressBar設定
        mProgressBar = v.findViewById(R.id.progress_bar);

        // 検索バー設定
        initSearchBar(v);

        // ListView設定
        mListView = (ProgressListView) v.findViewById(R.id.list_view);
        mListView.setOnItemClickListener(this);
        // The adapter is kept across view recreation, so already loaded items are shown again
        // without refetching.
        if (mAdapter == null) {
            mAdapter = new SeriesBrowseAdapter(getContext());
        }
        mListView.setAdapter(mAdapter);
        mListView.setAddListItemListener(this);
        // Off for the first page, which uses the full-screen progress bar instead; it is turned on
        // after the first successful load.
        mListView.setUseFooterProgressBar(false);
        mListView.setErrorMessageForFailToAddItem(getString(R.string.search_result_get_error));

        mErrorView = v.findViewById(R.id.store_error_view);
        mErrorView.setVisibility(View.GONE);
        mErrorText = (TextView) v.findViewById(R.id.error_text);
        mErrorImage = (ImageView) v.findViewById(R.id.error_image);

        if(mSearchQuery!=null) {
            requestAddSeriesListIfNecessary();
        }else{
            showErrorView(ErrorType.NO_CONTENT);
        }

        return v;
    }

    private void initSearchBar(View v) {
        mEditText = (EditText) v.findViewById(R.id.edit_text);
        mClearButton = v.findViewById(R.id.clear_button);

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The clear button is shown only while the field has text.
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

        // 検索アクション
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Key-up events are passed on unhandled, so a hardware Enter press does not fire a
                // second search; a null event comes from the soft keyboard action.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.KEYCODE_ENTER) {
                    return false;
                }

                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                // Empty or missing text is not handled, so no empty query is ever handed over.
                if (v.getText() == null) {
                    return false;
                }
                if (v.getText().length() == 0) {
                    return false;
                }

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                if (mOnSearchListener != null) {
                    mOnSearchListener.onSearch(v.getText().toString());
                    // The field is put back to this fragment's own query; the listener decides how
                    // the new query's results are shown.
                    mEditText.setText(mSearchQuery);
                    mEditText.clearFocus();
                }
                return true;
            }
        });

        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditText.setText("");
            }
        });

        if (mSearchQuery != null) {
            mEditText.setText(mSearchQuery);
        }
    }

    @Override
    public boolean isNecessaryToAddListItem() {
        return mIsMoreList;
    }

    @Override
    public void requestAddListItem(ProgressListView.NotifyAddListItemResultListener listener) {
        mAddListListener = listener;
        requestAddSeriesList(mCurrentPageNo + 1);
    }

    /**
     * If the connection is still being set up, the request waits for the observer's
     * NETWORK_CONNECTED notice; otherwise it goes out now.
     */
    private void requestAddSeriesListIfNecessary() {
        mProgressBar.setVisibility(View.VISIBLE);
        if (mNetworkConnection.isConnecting) {
            mWaitAuthReply = true;
        } else {
            requestAddSeriesList(mCurrentPageNo + 1);
        }
    }

    private void requestAddSeriesList(int pageNo) {
        // Overlapping requests are dropped, not queued, so at most one page fetch is in flight.
        if (mIsLoading) {
            // 通信中は新たな通信要求を行わない
            return;
        }

        String query = null;
        try {
            query = StringUtils.encodeUrl(mSearchQuery);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "SeriesSearchFragment:requestAddSeriesList() The search query conversion failed");
            return;
        }

        mIsLoading = true;
        mWaitAuthReply = false;

        if (mCurrentPageNo == 0) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        WorksInfoConnect.getInstance().requestGetSeriesListForSearch(query, null, pageNo, new WorksInfoConnect.GetSeriesListForSearchListener() {
            @Override
            public final void onSeriesListForSearchLoaded(List<SeriesItem> items) {
                // The reply can arrive after the fragment has left its activity; then it is
                // ignored.
                if (getActivity() == null) return;

                mIsLoading = false;
                mProgressBar.setVisibility(View.GONE);

                mAdapter.addSeriesItems(items);
                // The counter advances only on success, so after a failure the next request asks
                // for the same page again.
                ++mCurrentPageNo;
                if (items.size() < PER_PAGE) {
                    // PER_PAGEに満たない取得件数だった場合、次の要求を行う必要はない
                    mIsMoreList = false;
                }

                if (mAddListListener != null) {
                    // Tells the list view that the add it asked for succeeded.
                    mAddListListener.onAddListItemResult(true);
                }
                // From now on, further pages show their progress in the list footer.
                mListView.setUseFooterProgressBar(true);
            }

            @Override
            public final void onSeriesListForSearchFailed(WorksInfoConnect.WorksInfoConnectResult result) {
                if (getActivity() == null) return;

                mIsLoading = false;
                mProgressBar.setVisibility(View.GONE);

                // Offline, HTTP and unexpected failures all show the network error; only the
                // no-data result also stops paging.
                switch (result) {
                    case RESULT_FAILED_OFFLINE:
                        showErrorView(ErrorType.NETWORK);
                        Log.w("PUBLIS", "SeriesSearchFragment:requestAddSeriesList offline error.");
                        break;

                    case RESULT_FAILED_HTTP_ERROR:
                        showErrorView(ErrorType.NETWORK);
                        Log.w("PUBLIS", "SeriesSearchFragment:requestAddSeriesList connect error.");
                        break;

                    case RESULT_FAILED_NO_WORK_DATA:
                        // 取得対象データなし
                        // 以降の要求は行わない
                        mIsMoreList = false;
                        // With paging stopped, the list is told to show no failure message.
                        mListView.setErrorMessageForFailToAddItem(null);
                        showErrorView(ErrorType.NO_CONTENT);
                        Log.w("PUBLIS", "SeriesSearchFragment:requestAddSeriesList no work error.");
                        break;

                    default:
                        showErrorView(ErrorType.NETWORK);
                        Log.e("PUBLIS", "SeriesSearchFragment:requestAddSeriesList unexpected error.");
                        break;
                }

                if (mAddListListener != null) {
                    // Tells the list view that the add it asked for failed.
                    mAddListListener.onAddListItemResult(false);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resume is called from both onStart and onResume.
        mNetworkConnection.resume();
    }

    @Override
    public void onResume() {
        super.onResume();
        mNetworkConnection.resume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // ListViewとAdapterの紐付けを解除する
        mListView.setAdapter(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so no notifications reach this fragment after it
        // is destroyed.
        mNetworkConnection.deleteObserver(mNetworkConnectionObserver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked position is taken as an index into the adapter, and the item's workIdToken
        // is passed to SeriesActivity under this key.
        SeriesItem seriesItem = mAdapter.getSeriesItem(position);
        Intent intent = new Intent(getContext(), SeriesActivity.class);
        intent.putExtra("KEY_WORK_ID_TOKEN", seriesItem.workIdToken);
        startActivity(intent);
    }

    private void showErrorView(ErrorType type) {
        // Like the request callbacks, this does nothing once the fragment is no longer attached.
        if (getActivity() == null) return;

        mProgressBar.setVisibility(View.GONE);

        // Once any page has loaded, existing results stay on screen; the list view shows its own
        // failure message through onAddListItemResult(false) instead.
        if (mCurrentPageNo != 0) {
            return;
        }

        switch (type) {
            case NO_CONTENT:
                mErrorImage.setImageResource(-1);
                // The no-content case shows text only, while the network case also shows the
                // image.
                mErrorImage.setVisibility(View.GONE);
                mErrorText.setText(R.string.no_item_found);
                break;
            case NETWORK:
                mErrorImage.setImageResource(-1);
                mErrorImage.setVisibility(View.VISIBLE);
                mErrorText.setText(R.string.search_result_get_error);
                break;
        }

        mErrorView.setVisibility(View.VISIBLE);
    }

    private void hideErrorView() {
        mErrorView.setVisibility(View.GONE);
    }
}
