/*
 * Shows the series list for one kana row, loaded page by page through WorksInfoConnect. The first
 * page is requested when the view is created. If the shared network connection is still
 * authenticating, it is requested instead when the observer later hears that the connection is up.
 * Further pages are requested when the list calls requestAddListItem, until a page returns fewer
 * than fifty items. mIsLoading keeps one request in flight, mCurrentPageNo counts the pages
 * loaded, and the error view is shown only while no page has loaded. Tapping a row opens the
 * series screen for that row's work token.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;
import com.talbeza.android.sh_naruto.common.connect.WorksInfoConnect;
import com.talbeza.android.sh_naruto.store.model.SeriesItem;
import com.talbeza.android.sh_naruto.widget.ProgressListView;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 作品名から検索(あ行・か行検索)画面で使用.
 * あ行・か行ごとのシリーズ一覧画面.
 */
public class SeriesBrowseListFragment extends Fragment implements AdapterView.OnItemClickListener, ProgressListView.AddListItemListener {

    /**
     * ARG_INDEX picks the request parameter. ARG_INDEX_TITLE only decides whether loading happens
     * at all.
     */
    public static final String ARG_INDEX = "index";
    public static final String ARG_INDEX_TITLE = "index_title";

    private static final String LOGTAG = "SeriesBrowseListFragment:";
    /**
     * A page shorter than this is taken to be the last one.
     */
    private static final int PER_PAGE = 50;

    /**
     * The entries follow the same row order as the browse fragment's titles. For example, index 1
     * sends "ka_gyou".
     */
    private final String[] mParameterStrings = {"a_gyou", "ka_gyou", "sa_gyou", "ta_gyou", "na_gyou", "ha_gyou", "ma_gyou", "ya_gyou", "ra_gyou", "wa_gyou"};

    private SeriesBrowseAdapter mAdapter;

    private int mIndex;
    private String mIndexTitle;
    private ProgressListView mListView;
    private View mErrorView;
    private ImageView mErrorImage;
    private TextView mErrorText;
    private View mProgressBar;

    /**
     * Zero means nothing has loaded yet. Requests ask for mCurrentPageNo + 1, so pages are
     * numbered from 1.
     */
    private int mCurrentPageNo = 0;
    private boolean mIsLoading = false;
    private boolean mIsMoreList = true;
    private ProgressListView.NotifyAddListItemResultListener mAddListListener;

    // connection
    private NetworkConnection mNetworkConnection;
    /**
     * While this is true, a connected notice starts a load. It is cleared as soon as a request
     * starts, or when the fragment has no title.
     */
    private boolean mWaitAuthReply = true;

    // ネットワーク接続の通知を受け、接続待ちであれば一覧を取得する
    private Observer mNetworkConnectionObserver = new Observer() {
        @Override
        public void update(Observable observable, Object arg) {
            // The connection object is shared, so notices of other types are ignored.
            ObserverNotificationInfo info = (ObserverNotificationInfo) arg;
            if (info.observerType != ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                return;
            }
            if (mWaitAuthReply &&
                    info.networkConnectionInfo.notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED) {
                // 接続完了後にリクエスト
                requestAddSeriesList(mCurrentPageNo + 1);
            }
        }
    };

    enum ErrorType {
        NO_CONTENT,
        NETWORK
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mIndex stays 0 and the title stays null, so the view shows the
        // no-content message.
        if (getArguments() != null) {
            mIndex = getArguments().getInt(ARG_INDEX);
            mIndexTitle = getArguments().getString(ARG_INDEX_TITLE);
        }

        PBApplication application = (PBApplication)getActivity().getApplication();
        mNetworkConnection = application.getNetworkConnection();
        // The observer is registered for the fragment's whole life and removed in onDestroy.
        mNetworkConnection.addObserver(mNetworkConnectionObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_series_browse_list, container, false);

        mListView = (ProgressListView)view.findViewById(R.id.list_view);
        mListView.setOnItemClickListener(this);
        mAdapter = new SeriesBrowseAdapter(getContext());
        // A recreated view gets a fresh, empty adapter, so the page count and the more-pages flag
        // start over with it.
        mCurrentPageNo = 0;
        mIsMoreList = true;
        mListView.setAdapter(mAdapter);
        mListView.setAddListItemListener(this);
        // The footer spinner stays off until the first page arrives, because the full-screen
        // progress bar covers the first load.
        mListView.setUseFooterProgressBar(false);
        mListView.setErrorMessageForFailToAddItem(getString(R.string.search_result_get_error));

        mErrorView = view.findViewById(R.id.store_error_view);
        mErrorView.setVisibility(View.GONE);
        mErrorText = (TextView)view.findViewById(R.id.error_text);
        mErrorImage = (ImageView)view.findViewById(R.id.error_image);
        mProgressBar = view.findViewById(R.id.progress_bar);

        if (mIndexTitle != null) {
            requestAddSeriesListIfNecessary();
        } else {
            // The wait flag is cleared so that a later connected notice does not start a load for
            // a row with no title.
            mWaitAuthReply = false;
            showErrorView(ErrorType.NO_CONTENT);
        }

        return view;
    }

    @Override
    public boolean isNecessaryToAddListItem() {
        // Once a short or empty page has arrived, this returns false and the list stops asking for
        // more.
        return mIsMoreList;
    }

    @Override
    public void requestAddListItem(ProgressListView.NotifyAddListItemResultListener listener) {
        // The listener is kept so that this request, and later ones, can report success or failure
        // back to the list.
        mAddListListener = listener;
        requestAddSeriesList(mCurrentPageNo + 1);
    }

    /**
     * シリーズ一覧を取得する必要があれば行う
     */
    private void requestAddSeriesListIfNecessary() {
        mProgressBar.setVisibility(View.VISIBLE);
        // While authenticating, no request is sent. The observer starts the load once the
        // connection is reported.
        if (mNetworkConnection.isAuthenticating) {
            mWaitAuthReply = true;
            // ここでその他動作は抜ける。接続完了時にコールバックがくるのでそこでリクエストを行う
        } else {
            // authenticatingではないので一覧更新のリクエストへ
            requestAddSeriesList(mCurrentPageNo + 1);
        }
    }

    /**
     * シリーズ一覧を取得する
     *
     * @param pageNo ページ NO
     */
    private void requestAddSeriesList(int pageNo) {
        // A call made while a request is running is ignored, so the same page is never requested
        // twice at once.
        if (mIsLoading) return;

        mIsLoading = true;
        // Clearing the flag keeps a later connected notice from starting a second load.
        mWaitAuthReply = false;

        // 1ページ目の取得時のみ表示
        if (mCurrentPageNo == 0) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        WorksInfoConnect worksInfoConnect = WorksInfoConnect.getInstance();
        worksInfoConnect.requestGetSeriesListForSearch(null, mParameterStrings[mIndex], pageNo, new WorksInfoConnect.GetSeriesListForSearchListener() {
            @Override
            public void onSeriesListForSearchLoaded(List<SeriesItem> list) {
                // Results that arrive after the fragment has left its activity are dropped without
                // touching any views.
                if (getActivity() == null) {
                    return;
                }
                mIsLoading = false;
                mProgressBar.setVisibility(View.GONE);
                mAdapter.addSeriesItems(list);
                // The counter moves up only on success. After the first page it is 1, and the next
                // request asks for page 2.
                mCurrentPageNo++;

                // For example, a page of 50 items lets loading continue, while a page of 37 items,
                // or an empty one, ends it.
                if (list.size() < PER_PAGE) {
                    mIsMoreList = false;
                }
                if (mAddListListener != null) {
                    mAddListListener.onAddListItemResult(true);
                }
                mListView.setUseFooterProgressBar(true);
            }

            @Override
            public void onSeriesListForSearchFailed(WorksInfoConnect.WorksInfoConnectResult result) {
                if (getActivity() == null) {
                    return;
                }
                mIsLoading = false;
                mProgressBar.setVisibility(View.GONE);

                // レスポンスエラー処理
                switch (result) {
                    // No data for the row stops paging, removes the list's failure message, and
                    // shows the no-content view if nothing has loaded yet.
                    case RESULT_FAILED_NO_WORK_DATA:
                        mIsMoreList = false;
                        mListView.setErrorMessageForFailToAddItem(null);
                        showErrorView(ErrorType.NO_CONTENT);
                        Log.w("PUBLIS", LOGTAG + "requestAddSeriesList no work error.");
                        break;
                    case RESULT_FAILED_OFFLINE:
                        // オフラインでの通信失敗
                        showErrorView(ErrorType.NETWORK);
                        Log.w("PUBLIS", LOGTAG + "requestAddSeriesList offline error.");
                        break;
                    case RESULT_FAILED_HTTP_ERROR:
                        // 失敗(Http失敗)
                        showErrorView(ErrorType.NETWORK);
                        Log.w("PUBLIS", LOGTAG + "requestAddSeriesList connect error.");
                        break;
                    default:
                        // その他のエラー
                        showErrorView(ErrorType.NETWORK);
                        Log.e("PUBLIS", LOGTAG + "requestAddSeriesList unexpected error.");
                        break;
                }

                // The list is told the load failed so it can show its failure message or stop its
                // footer progress.
                if (mAddListListener != null) {
                    mAddListListener.onAddListItemResult(false);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        mNetworkConnection.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        mNetworkConnection.resume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 画面が破棄されたときAdapterを解除する
        mListView.setAdapter(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This matches the registration in onCreate, so the shared connection no longer calls back
        // into this fragment.
        mNetworkConnection.deleteObserver(mNetworkConnectionObserver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SeriesItem item = mAdapter.getSeriesItem(position);
        Intent intent = new Intent(getContext(), SeriesActivity.class);
        // The tapped series' work token goes to SeriesActivity under this literal key.
        intent.putExtra("KEY_WORK_ID_TOKEN", item.workIdToken);
        startActivity(intent);
    }

    /**
     * The progress bar is always hidden. If a page has already loaded, the method returns early so
     * the rows stay visible and only the list's own failure handling applies. A network error
     * shows the image and the fetch-error text, while no content hides the image.
     */
    private void showErrorView(ErrorType type) {
        if (getActivity() == null) {
            return;
        }
        mProgressBar.setVisibility(View.GONE);

        if (mCurrentPageNo != 0) {
            // 2ページ目以降はエラーUIを表示しない
            return;
        }

        switch (type) {
            case NETWORK:
                mErrorImage.setImageResource(-1);
                mErrorImage.setVisibility(View.VISIBLE);
                mErrorText.setText(R.string.search_result_get_error);
                break;
            case NO_CONTENT:
                mErrorImage.setImageResource(-1);
                mErrorImage.setVisibility(View.GONE);
                mErrorText.setText(R.string.no_item_found);
                break;
            default:
                // 何もしない
                break;
        }
        mErrorView.setVisibility(View.VISIBLE);
    }

    private void hideErrorView() {
        mErrorView.setVisibility(View.GONE);
    }
}
