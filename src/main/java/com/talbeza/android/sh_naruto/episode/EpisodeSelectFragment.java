/*
 * Shows one series' episodes in a paged list, lets the user pick one, and submits that pick as the
 * daily-episode setting. Pages are fetched on minimum-priority background threads, the first from
 * onCreateView and later ones when scrolling stops at the bottom. The scroll listener,
 * loadEpisodes and addEpisodes share pageNumber, totalPages, bottomReached and isLoading, and rows
 * are added to the list only on the UI thread. A tapped row sets selectedContentId, and the
 * complete button sends it through DailyEpisodeConnect while a progress dialog is shown. On
 * success the returned settings replace the local table, a close broadcast is sent and the
 * activity finishes; on error a dialog chosen by the error code is shown.
 */
package com.talbeza.android.sh_naruto.episode;

import android.animation.Animator;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_naruto.common.DailyEpisodeSettingInfo;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.connect.DailyEpisodeConnect;
import com.talbeza.android.sh_naruto.common.connect.GetLightContentsListOfDeliveryIdExecutor;
import com.talbeza.android.sh_naruto.series.LoadImageTask;
import com.talbeza.android.sh_naruto.store.topscreen.TopUtils;
import com.talbeza.android.sh_naruto.util.AnimationUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * あるシリーズのエピソード一覧を表示し、連載巻読みセットするエピソードを選択させるためのフラグメント。
 *
 */
public class EpisodeSelectFragment extends Fragment {
    /**
     * Rows handed to the adapter's constructor; addEpisodes changes this list only inside
     * UI-thread runnables, each followed by notifyDataSetChanged.
     */
    private List<EpisodeListItem>       episodeItems       = new ArrayList<EpisodeListItem>();
    private DailyEpisodeSelectActivity  activity;
    private MGDatabaseManager           databaseManager;
    private EpisodeSelectAdapter        episodeAdapter;
    private ImageView                   episodeImage;
    /**
     * Display width in pixels, read in onCreate and passed to createSlideAnimator to size the
     * slide transition.
     */
    private int                         screenWidth;
    private MGAccountManager            accountManager;
    private Dialog                      progressDialog;
    /**
     * Holds the activity's deviceId; it becomes the second argument of
     * requestSetDailyEpisodeSetting.
     */
    private String                      seriesKey;
    private String                      seriesId;
    private String                      seriesWorkIdToken;
    private String                      seriesTitle;
    private String                      totalEpisodeCount;
    private TextView                    selectedLabel;
    /* 次に取得するページ番号（1始まり）。読み込みのたびに1進む。 */
    private int                         pageNumber         = 1;
    /**
     * Replaced by list.totalEntries after each non-empty page; loadEpisodes stops fetching once
     * pageNumber is greater than it. With totalPages 3, loading page 3 moves pageNumber to 4, and
     * since 3 < 4 no further request is made.
     */
    private int                         totalPages         = 1;
    /**
     * Prevents overlapping loads. It is cleared when loadEpisodes returns early, when a page fails
     * or comes back empty, and at the end of addEpisodes' UI runnable.
     */
    private boolean                     isLoading          = false;
    /**
     * Set by onScroll when the last row is visible, then reset by the worker thread that loads the
     * next page.
     */
    private boolean                     bottomReached      = false;
    private TextView                    episodeTitle;
    private TextView                    totalEpisodeLabel;
    /**
     * Disabled on click and when a page fails to load. It is re-enabled by a row tap and by the
     * confirm button of each error dialog.
     */
    TextView                            completeButton;

    TextView                            errorMessageView;
    ProgressBar                         progressBar;
    /**
     * Stays -1 until a row is tapped; after that it holds the tapped item's content.serialVolume,
     * which submitDailyEpisode sends as the chosen episode.
     */
    private int                         selectedContentId  = -1;

    /**
     * Result callback for the setting request. onSuccess posts only the dialog dismissal to the UI
     * thread and does its storage work on the thread that calls it; onError does all of its work
     * on the UI thread.
     */
    private DailyEpisodeConnect.SetDailyEpisodeSettingListener setDailyEpisodeSettingListener = new DailyEpisodeConnect.SetDailyEpisodeSettingListener() {
        @Override
        public void onSuccess(List<DailyEpisodeSettingInfo> settings) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                }
            });


            sendCloseMyPageBroadcast();

            // ホームをローカルモードに変更にする
            TopUtils.setLocalMode(true);

            // 連載巻読みセットしていることを示すフラグを書き込む
            databaseManager.putStringPreference("ALREADY_SET_DAILY_EPISODE", Boolean.TRUE.toString());
            // The table is cleared before the loop, so afterwards it holds only the settings in
            // this response; an empty list leaves it empty.
            databaseManager.clearDailyEpisodeTable("DAILY_EPISODE_SETTING");
            for (DailyEpisodeSettingInfo dailyEpisode : settings) {
                databaseManager.saveDailyEpisodeSetting(dailyEpisode.workIdToken, dailyEpisode.startDate, dailyEpisode.startVolume, dailyEpisode.state, dailyEpisode.currentDownloadableContents);
            }
            // Runs only after every returned setting has been saved.
            activity.finish();
        }

        @Override
        public void onError(final int errorCode) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // For -39, -19, -4 and -5, confirming the dialog only re-enables the complete
                    // button so the user can choose again. For -24 and any unlisted code,
                    // confirming also sends the close broadcast and finishes the activity.
                    switch (errorCode) {
                        // 有効でないエピソードの場合のエラー
                        case -39:
                            dismissProgressDialog();
                            MGDialogManager.showSingleBtnAlertSimple(activity,
                                getString(R.string.invalid_episode_is_set),
                                getString(R.string.MGV_DLG_LABEL_OK),
                                new MGDialogManager.SingleBtnAlertDlgListener() {
                                    @Override
                                    public void onConfirm() {
                                        completeButton.setEnabled(true);
                                    }
                                }
                            );
                            break;

                        // そのユーザの設定可能回数の上限に達している場合のエラー
                        case -19:
                            dismissProgressDialog();
                            MGDialogManager.showSingleBtnAlertSimple(activity,
                                getString(R.string.reached_limit_of_changing_series),
                                getString(R.string.MGV_DLG_LABEL_OK),
                                new MGDialogManager.SingleBtnAlertDlgListener() {
                                    @Override
                                    public void onConfirm() {
                                        completeButton.setEnabled(true);
                                    }
                                }
                            );
                            break;

                        // メンテナンス中の場合のエラー
                        case -24:
                            dismissProgressDialog();
                            MGDialogManager.showMaintenanceDialog(activity,
                                new MGDialogManager.SingleBtnAlertDlgListener() {
                                    @Override
                                    public void onConfirm() {
                                        completeButton.setEnabled(true);
                                        sendCloseMyPageBroadcast();
                                        activity.finish();
                                    }
                                }
                            );
                            break;

                        // Both codes fall through to the shared connection-error dialog.
                        case -5:
                        case -4:
                            dismissProgressDialog();
                            showConnectError();
                            break;

                        // 上記以外のエラー
                        default:
                            dismissProgressDialog();
                            // An unlisted code is turned into text by MGConnectionManager and
                            // inserted into the general-failure message with String.format.
                            final String to = MGConnectionManager.codeToErrorString(errorCode);
                            MGDialogManager.showSingleBtnAlertSimple(activity,
                                String.format(getString(R.string.daily_episode_connection_general_failure), to),
                                getString(R.string.MGV_DLG_LABEL_OK),
                                new MGDialogManager.SingleBtnAlertDlgListener() {
                                    @Override
                                    public void onConfirm() {
                                        completeButton.setEnabled(true);
                                        sendCloseMyPageBroadcast();
                                        activity.finish();
                                    }
                                }
                            );
                            break;
                    }
                }
            });
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The hosting activity must be a DailyEpisodeSelectActivity, or the cast fails. The
        // database manager, the account manager and the device id all come from it.
        activity = (DailyEpisodeSelectActivity)getActivity();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);
        screenWidth = size.x;
        databaseManager = activity.databaseManager;
        accountManager  = activity.accountManager;
        seriesKey       = activity.deviceId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.episode_select_list, container, false);
        // The series id, work id token, title and total count are read without null checks. The
        // image URL is optional.
        Bundle args = getArguments();
        // 引数からシリーズの情報を取り出して保持
        seriesId    = args.getString("KEY_SELECTED_SERIES_ID");
        seriesWorkIdToken = args.getString("KEY_SELECTED_SERIES_WORK_ID_TOKEN");
        seriesTitle = args.getString("KEY_SELECTED_SERIES_TITLE");
        totalEpisodeCount   = args.getString("KEY_TOTAL_EPISODE");

        episodeAdapter = new EpisodeSelectAdapter(activity, episodeItems);

        selectedLabel = (TextView) view.findViewById(R.id.selected_label);

        // The "selected" label is shown only when this series' work id token equals the one stored
        // for the current daily episode.
        if (seriesWorkIdToken.equals(databaseManager.getDailyEpisodeWorkIdToken())) {
            int currentEpisode = ((Double)databaseManager.querySettingValue(
                    "START_EPISODE",
                    "DAILY_EPISODE_SETTING", false)
                    ).intValue();

            selectedLabel.setVisibility(View.VISIBLE);
        } else {
            selectedLabel.setVisibility(View.INVISIBLE);
        }

        episodeImage        = (ImageView)view.findViewById(R.id.episode_image);
        String imageUrl     = args.getString("KEY_SERIES_IMAGE_URL");
        if (imageUrl != null && episodeImage != null) {
            // The header image loads asynchronously. It is skipped when no URL was passed or when
            // the layout has no image view.
            LoadImageTask loadImageTask = new LoadImageTask(episodeImage, null, null);
            loadImageTask.execute(imageUrl);
        }

        final EpisodeSelectView episodeList = (EpisodeSelectView)view.findViewById(R.id.episode_list_view);
        completeButton              = (TextView)view.findViewById(R.id.complete);
        Button backButton           = (Button)view.findViewById(R.id.back_btn);
        episodeTitle                = (TextView)view.findViewById(R.id.episode_title);
        episodeTitle.setText(seriesTitle);
        totalEpisodeLabel           = (TextView)view.findViewById(R.id.total_episode);
        totalEpisodeLabel.setText(totalEpisodeCount);

        errorMessageView = (TextView) view.findViewById(R.id.error_message_view);
        errorMessageView.setVisibility(View.GONE);

        episodeList.setAdapter(episodeAdapter);

        // Selection is tracked by hand in the adapter's selectedPosition and selectedView. The
        // previous view is unchecked and given the default background, and the tapped one is
        // checked and given the highlight color.
        episodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                /* 連載巻読みセットボタンを有効化 */
                completeButton.setEnabled(true);
                EpisodeListAdapter adapter = episodeAdapter;
                /* 選択位置が変わった場合、前の選択を解除して新しい項目を選択状態にする */
                if (adapter.selectedPosition != position) {
                    adapter.selectedPosition = position;
                    if (adapter.selectedView != null) {
                        adapter.selectedView.setChecked(false);
                        adapter.selectedView.setBackgroundColor(adapter.selectedView.getContext().getResources()
                                .getColor(R.color.default_background));
                    }
                    if (view != null) {
                        adapter.selectedView = (EpisodeListItemView) view;
                        adapter.selectedView.setChecked(true);
                        adapter.selectedView.setBackgroundColor(adapter.selectedView.getContext().getResources()
                                .getColor(R.color.list_selected));
                    }
                }
                // Runs even when the same row is tapped again, so selectedContentId always matches
                // the latest tap.
                EpisodeListItem selected = (EpisodeListItem) episodeAdapter.getItem(position);
                selectedContentId = selected.content.serialVolume;
            }
        });
        // Paging trigger. onScroll notes that the last row is visible, and when scrolling then
        // comes to rest with no load running, the next page is fetched on a new thread.
        episodeList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (bottomReached && scrollState == SCROLL_STATE_IDLE && !isLoading) {
                    // Set on the UI thread before the thread starts, so a second idle event cannot
                    // start another load while this one is running.
                    isLoading = true;
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            bottomReached = false;
                            loadEpisodes();
                        }
                    });
                    /* スレッドの優先度をLOWEST(1)に設定 */
                    thread.setPriority(Thread.MIN_PRIORITY);
                    thread.start();
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // An empty list gives 0 + 0 == 0, which would otherwise count as reaching the
                // bottom.
                if (totalItemCount == 0) {
                    return;
                }
                // For example, with rows 15 to 19 visible in a list of 20, 15 + 5 == 20, so the
                // bottom has been reached.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    bottomReached = true;
                }
            }
        });

        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so repeated taps cannot send more requests; the error callbacks
                // re-enable it.
                completeButton.setEnabled(false);

                // The request runs asynchronously. The analytics events below are sent straight
                // away, whatever the server answers, and they read the item at
                // adapter.selectedPosition.
                submitDailyEpisode(seriesWorkIdToken, selectedContentId);
                int position = episodeAdapter.selectedPosition;
                EpisodeListItem selected = (EpisodeListItem) episodeAdapter.getItem(position);
                String content_id = selected.content.getContentsId();

                //解析タグ送信
                AnalyticsConfig.getAnalyticsAction().sendEventWithScreen("daily_episode_first_episode", "daily_episode", "complete_set_daily_episode", content_id, selected.content.getName(), null, null);
                MGAFInAppEventManager.getInstance((Context) getActivity()).trackEventWithParam("change_comic", "content_id", content_id);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.episode_select_progressbar);

        // The first page is fetched off the UI thread because loadEpisodes makes a blocking server
        // call.
        Thread firstLoadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                loadEpisodes();
            }
        });
        /* スレッドの優先度をLOWEST(1)に設定 (初回取得) */
        firstLoadThread.setPriority(Thread.MIN_PRIORITY);
        firstLoadThread.start();

        AnalyticsConfig.getAnalyticsAction().sendScreenViewWithPage("daily_episode_first_episode", "[" + seriesWorkIdToken + "]" + seriesTitle, null);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (null != episodeImage) {
            // Any bitmap stored under the image-data tag is recycled, and both tags are cleared so
            // the recycled bitmap is not found there again.
            Bitmap bitmap = (Bitmap) episodeImage.getTag(R.id.hadanan_image_data);
            if (bitmap != null) {
                bitmap.recycle();
                episodeImage.setTag(R.id.hadanan_image_data, null);
                episodeImage.setTag(R.id.hadanan_image_url, null);
            }
            episodeImage.setImageDrawable(null);
            episodeImage = null;
        }

        if(null != episodeAdapter){
            // Empties the rows, so a recreated view starts from an empty list.
            episodeAdapter.clear();
            // Paging starts again from the first page when the view is recreated.
            pageNumber = 1;
        }
    }


    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator animator = AnimationUtils.createSlideAnimator(transit, enter, getView(), screenWidth);
        // createSlideAnimator may return null; in that case the default fragment animator is used.
        return animator != null ? animator : super.onCreateAnimator(transit, enter, nextAnim);
    }

    /**
     * エピソードの情報を取得して表示します。
     * スレッドからの呼び出し前提なので、UIの操作はrunOnUiThreadで行います。
     */
    private void loadEpisodes() {
        // 全ページを読み込み済みなら何もしない
        if (pageNumber != 1 && totalPages < pageNumber) {
            // The first page always loads, even while totalPages still holds its initial 1. After
            // that, loading stops once pageNumber is greater than totalPages.
            isLoading = false;
            return;
        }

        //「読み込み中画面」を表示する処理は、処理に時間のかかる可能性のある処理の直前に入れる
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                }
            });

            /* 表示する情報を取得 */
            LinkedHashMap<String, String> sortParamsLong = new LinkedHashMap<String, String>();
            // Asks the server to sort by serial_volume in ascending order; sortParamsLong is
            // passed empty.
            String sort = "serial_volume asc";
            MGContentsManager.LightContentsList list = null;
            List<MGLightContentsListItem> temps = null;

            // シリーズのエピソード一覧を取得
            MGPurchaseContentsManager cm = ((PBApplication)activity.getApplication()).getContentsManager();
            GetLightContentsListOfDeliveryIdExecutor executor = new GetLightContentsListOfDeliveryIdExecutor();
            executor.setManagers(cm, cm.accountManager);
            /* 取得条件（シリーズID、ソート順、ページ番号）を設定 */
            executor.configure(sortParamsLong, seriesId, sort, pageNumber);
            // A synchronous server call, which is why this method must run on a worker thread.
            list = cm.serverConnector.loadLightContentsList(executor);

            // Checked again after the call because the activity may have started finishing while
            // the request ran; in that case nothing is posted to the UI.
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                // A null list counts as failure: the error message is shown and the complete
                // button is disabled. pageNumber is left unchanged, so a later scroll asks for the
                // same page again.
                if (list == null) {
                    Log.w("PUBLIS", "EpisodeSelectFragment::requestSeriesContents() list is null.");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            errorMessageView.setVisibility(View.VISIBLE);
                            completeButton.setEnabled(false);
                        }
                    });
                    isLoading = false;
                    return;
                }
                temps = new ArrayList<MGLightContentsListItem>();
                temps = list.items;
                // An empty page leaves pageNumber and totalPages unchanged, so the next scroll to
                // the bottom requests the same page again.
                if (temps.size() > 0) {
                    totalPages = list.totalEntries;
                    addEpisodes(temps);
                } else {
                    isLoading = false;
                }
            }
        }
    }

    /**
     * 表示用のエピソード一覧のAdapterにエピソードを追加する。
     * ページ送りの設定もここで行う。スレッドからの呼び出し前提なのでその旨を明記。
     * @param items Adapterに描画させるエピソード一覧
     */
    private void addEpisodes(List<MGLightContentsListItem> items) {
        // Read before the increment so the UI runnable knows whether to drop the old rows. Only
        // page 1 replaces the list, for example after onDestroyView has reset pageNumber.
        final boolean firstPage = (pageNumber == 1);
        // ページ番号を1進め、初回読み込み時に決まった総ページ数と照らし合わせる。
        pageNumber++;
        final List<EpisodeListItem> newItems = new ArrayList<EpisodeListItem>();
        // 読み込んだエピソードをAdapterに追加する。
        // このとき該当のエピソードの巻数および詳細からなる配列も作っておき、後の処理に備える。
        for (MGLightContentsListItem content : items) {
            EpisodeListItem item = new EpisodeListItem();
            // The text inside the brackets becomes the volume and the rest becomes the intro.
            String[] divided = divideSubtitle(content.getName());
            item.volume = divided[0];
            item.intro = divided[1];
            item.content = content;
            // The new items are collected on the worker thread. The adapter's list is changed
            // and notified only on the UI thread.
            newItems.add(item);
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (firstPage) {
                    episodeItems.clear();
                }
                episodeItems.addAll(newItems);
                episodeAdapter.notifyDataSetChanged();
                // Cleared only after the rows are in the adapter, so a scroll cannot request the
                // next page before this one is shown.
                isLoading = false;
            }
        });
    }

    /**
     * 巻数とエピソード情報が部分文字列になった一つの文字列を巻数とエピソード情報に分けます。
     * 巻数とエピソード情報に分けるときに[]は消します。
     * @param divide 解析対象の文字列
     * @return 巻数とエピソード情報に分けれられた2文字列の配列
     */
    private static String[] divideSubtitle(String divide) {
        // "A[3]Title" gives ["3", "Title"], and text before the bracket is dropped. "Title" gives
        // ["Title", ""]. When "]" comes before "[", as in "a]b[c", substring throws; the exception
        // is caught and both entries stay null.
        String[] result = new String[2];
        final boolean needsDivide = divide.contains("[") && divide.contains("]");
        if (needsDivide) {
            try {
                int startIndex = divide.indexOf("[");
                int endIndex = divide.indexOf("]");
                result[0] = divide.substring(startIndex + 1, endIndex);
                result[1] = divide.substring(endIndex + 1);
            } catch (IndexOutOfBoundsException e) {
                Log.e("PUBLIS", "EpisodeSelectFragment::divideSubtitleIfNecessary() divide error.");
            }
        } else {
            result[0] = divide;
            result[1] = "";
        }
        return result;
    }

    private void submitDailyEpisode(String workIdToken, int selectedContentId) {
        // A request is sent only when no progress dialog is showing, so a call made while one is
        // pending does nothing.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = MGDialogManager.createSeriesProgressDialog(activity);
            progressDialog.show();
            DailyEpisodeConnect connect = DailyEpisodeConnect.getInstance();
            connect.requestSetDailyEpisodeSetting(accountManager, seriesKey,
                workIdToken, selectedContentId, setDailyEpisodeSettingListener);
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Nulling the field lets the next submitDailyEpisode create a new dialog and send
            // another request.
            progressDialog = null;
        }
    }

    private void sendCloseMyPageBroadcast() {
        Intent intent = new Intent("ACTION_CLOSE_MY_PAGE_WITH_DAILY_EPISODE_CHANGE");
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(activity.getPackageName());
        activity.sendBroadcast(intent);
    }

    private void showConnectError() {
        String errMsg = getString(R.string.connect_error_msg);

        MGDialogManager.showSingleBtnAlertSimple(activity, errMsg,
                getString(R.string.MGV_DLG_LABEL_OK),
                new MGDialogManager.SingleBtnAlertDlgListener() {
                    @Override
                    public void onConfirm() {
                        completeButton.setEnabled(true);
                    }
                }
        );
    }
}
