/*
 * Shows a work's episode list inside a series screen, fetching it page by page from the server and
 * sending a chosen item to the viewer or to a purchase flow. onCreateView starts loadEpisodes,
 * whose listener sorts each response by serial volume and stores it in episodes. It then either
 * rebuilds the adapter through showEpisodeList or appends the rows and resizes the list.
 * loadRequestId is bumped before each request and captured by that request's listener, so older
 * responses leave the list alone. With a focused episode, every page is fetched in turn before
 * scrollToEpisode asks the enclosing screen fragment to scroll. The nested callbacks and
 * startViewer route an item to requestEpisodeOpen, prepareViewer or prepareBillingConfirm on the
 * host activity.
 */
package com.talbeza.android.sh_naruto.series;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.ChapterUtils;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;
import com.talbeza.android.sh_naruto.common.WorksInfo;
import com.talbeza.android.sh_naruto.common.connect.WorksInfoConnect;
import com.talbeza.android.sh_naruto.viewer.common.ViewerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class SeriesEpisodeFragment extends Fragment {

	public SeriesEpisodeFragment() {
	}

	/**
	 * Rows shown by the adapter. A fresh load replaces this list and an appended page extends it,
	 * so its size drives getLoadedPageCount.
	 */
	private List<WorksInfo.EpisodeData> episodes = new ArrayList<WorksInfo.EpisodeData>();
	/**
	 * Total number of server pages, taken from totalPages of the first row after each load;
	 * loadNextPage stops once the loaded page count reaches it.
	 */
	private int pageCount;
	private View rootView;
	private String workId;
	/**
	 * Serial volume to scroll to, or -1 when none was passed. It also switches the page size from
	 * 50 to 200.
	 */
	private int focusedEpisode;
	private FrameLayout whiteLayout;
	SeriesEpisodeView episodeView;
	SeriesEpisodeAdapter adapter;
	private ProgressBar progressBar;

	/**
	 * Sort direction shared by the server request, the local sort in loadEpisodes and the row
	 * choice in scrollToEpisode; it starts as descending.
	 */
	boolean descending = true;

    /**
     * Server item lookup started by startViewer. While it is set a second lookup is refused, and
     * its listener clears it.
     */
    GetItemFromServerTask pendingTask;

	/**
	 * StartFromBeginningCallback dismisses and nulls this dialog on success, on an empty result
	 * and on failure.
	 */
	Dialog dialog;

	/*
	 * 各種インスタンス
	 */
	// データベース周り
	MGDatabaseManager databaseManager;

	MGPurchaseContentsManager purchaseManager;

	// アイテムダウンロード確認用コンテンツID一覧
	List<String> downloadableIds;

	GetItemFromServerTask itemTask;

	// 古いリクエストの結果を無視するためのリクエスト番号
	int loadRequestId = 0;
	/**
	 * Set when onAttach removes the fragment, so onActivityCreated and onCreateView return before
	 * touching views or managers.
	 */
	private boolean detached = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity decides whether the list is shown; when it is not, the fragment
		// removes itself right after attaching.
		if (!((SeriesScreenActivity) getActivity()).episodeListEnabled) {
			getFragmentManager().beginTransaction().remove(this).commit();
			detached = true;
			return;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (detached) {
			return;
		}
		databaseManager = ((SeriesScreenActivity) getActivity()).databaseManager;
		purchaseManager = ((SeriesScreenActivity) getActivity()).contentsManager;
		// Read once here. startViewerIfNecessary and StartFromBeginningCallback check content IDs
		// against this snapshot to choose between the viewer and billing.
		downloadableIds = databaseManager.getCurrentDownloadableEpisodes();

		// "true" or "false", depending on whether workId is in ignoredStrings; this is the value
		// written under MONO_COLOR.
		String flag = String.valueOf(SLIM_CONFIG.ignoredStrings
				.contains(workId));

		// The preference is rewritten and ChapterUtils locked only for a work in one of the two
		// lists whose stored value differs. For example, a work only in allowedStrings with "true"
		// stored gets "false" written.
		if (!TextUtils.isEmpty(workId)
				&& databaseManager != null
				&& (SLIM_CONFIG.ignoredStrings.contains(workId) || SLIM_CONFIG.allowedStrings
						.contains(workId))
				&& !flag.equals(databaseManager.getStringPreference("MONO_COLOR"))) {
			// MONO_COLORを上書きする
			ChapterUtils.setLocked(true);
			databaseManager.putStringPreference("MONO_COLOR", flag);
		} else {
			// 対象外または変更なしなので無効にしておく
			ChapterUtils.setLocked(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		if (detached) {
			return null;
		}
		// get args
		Bundle args = getArguments();
		// The fragment lifecycle runs onCreateView before onActivityCreated, so workId is already
		// set when the MONO_COLOR check reads it.
		workId = args.getString("KEY_WORK_ID_TOKEN");
		// -1 means no focused episode.
		focusedEpisode = args.getInt("KEY_FOCUSED_EPISODE",
				-1);

		rootView = inflater.inflate(R.layout.series_episode_list, container,
				false);
		whiteLayout = (FrameLayout) rootView
				.findViewById(R.id.series_episode_white);
		progressBar = (ProgressBar) rootView
				.findViewById(R.id.series_episode_progressbar);
		progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#febb0b"), PorterDuff.Mode.SRC_ATOP);

		// アイテム一覧を更新
		if (episodes.size() > 0) {
			// A non-empty list gets a new adapter without a request. Otherwise page 1 is fetched,
			// with 200 rows when a focused episode must be found and 50 otherwise.
			showEpisodeList();
		} else {
			if (focusedEpisode != -1) {
				// 指定巻を表示
				loadRequestId++;
				this.loadEpisodes(false, 1, 200);
			} else {
				// 現在のソート順の1ページ目を表示
				loadRequestId++;
				this.loadEpisodes(false, 1, 50);
			}
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// アダプターに反映
		if (adapter != null) {
			// Read state is reloaded on every resume, so rows read in the meantime show as read.
			adapter.readIds = databaseManager.getAlreadyReadContentIds();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (adapter != null) {
			adapter.clear();
		}
	}


	/**
	 * Passes workId and false along with the paging arguments; the listener receives either the
	 * page or a failure.
	 */
	final void requestEpisodes(boolean descending, int page, int num,
	                           WorksInfoConnect.GetWorksEpisodeListListener listener) {
		// エピソード一覧を取得
		WorksInfoConnect.getInstance().requestGetWorksEpisodeList(descending,
				workId, page, num, false, listener);
	}

	// 受信したエピソードリストを元にエピソードアダプタを構築し、エピソードリストにセットする
	private void showEpisodeList() {
		// The listener may fire after the fragment has left its activity; no adapter is built
		// then.
		if (getActivity() == null) {
			return;
		}
		adapter = new SeriesEpisodeAdapter(getActivity(), episodes,
				downloadableIds);
		// Gives the adapter the focused episode and the sort direction.
		adapter.setScrollState(focusedEpisode, descending);
		episodeView = (SeriesEpisodeView) rootView
				.findViewById(R.id.episode_list_view);
		adapter.readingId = PBApplication.getLastFreeOrder();
		adapter.readingFlag = SLIM_CONFIG.ignoredStrings.contains(workId);
		episodeView.setAdapter(adapter);
		// アダプターに反映
		adapter.readIds = databaseManager.getAlreadyReadContentIds();

		// リサイズ
		resizeListView();
	}

	// 未取得のページがあれば次ページを取得する
	final void loadNextPage() {

		// adapterがnullの場合返す
		if (adapter == null) {
			return;
		}
		if (episodeView == null) {
			return;
		}

		// Pages are derived from the row count: for example, 120 rows at 50 per page count as 3
		// pages, so page 4 is requested if pageCount is larger.
		int loadedPageCount = this.getLoadedPageCount();
		if (loadedPageCount >= pageCount) {
			return;
		}

		// Bumping the id makes the result of any earlier request stale.
		loadRequestId++;
		if (focusedEpisode != -1) {
			// 指定巻を表示している場合、全ページ取得
			this.loadEpisodes(true, loadedPageCount + 1, 200);
		} else {
			// 現在のソート順の逐次取得の場合
			this.loadEpisodes(true, loadedPageCount + 1, 50);
		}
	}

	/**
	 * Rounds the adapter's row count up by the page size in use, so a partly filled last page
	 * counts as loaded; for example, 201 rows at 200 per page give 2.
	 */
	private int getLoadedPageCount() {

		// 読込済みページ数
		if (focusedEpisode != -1) {
			return (int) Math.ceil(Double.valueOf(adapter.getCount()) / 200.0);
		} else {
			return (int) Math.ceil(Double.valueOf(adapter.getCount()) / 50.0);
		}
	}

	// 巻リストデータの取得・画面更新
	final void loadEpisodes(final boolean append, final int page, final int num) {
		// The white overlay and the spinner cover the list until the response arrives;
		// hideErrorMessage clears an earlier "no item" text.
		whiteLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		hideErrorMessage();
		this.requestEpisodes(descending, page, num,
				new WorksInfoConnect.GetWorksEpisodeListListener() {
					// Snapshot of loadRequestId taken when the request is made, compared once the
					// data arrives.
					final int requestId = loadRequestId;

					@Override
					public final void onEpisodeListLoaded(
							List<WorksInfo.EpisodeData> episodeDataList) {
						// A null result, an empty result or a fragment without an activity all end
						// in the "no item found" message instead of the list.
						if (episodeDataList == null || episodeDataList.size() <= 0
								|| getActivity() == null) {
							Log.e("PUBLIS", "SeriesEpisodeFragment::updateLayout() episodeDataList is null.");
							progressBar.setVisibility(View.GONE);
							TextView tv = (TextView) rootView
									.findViewById(R.id.error_message);
							tv.setText(R.string.no_item_found);
							tv.setVisibility(View.VISIBLE);
							whiteLayout.setVisibility(View.GONE);
							return;
						} else {


							// 購入リストをアップデートする。
							for (WorksInfo.EpisodeData episodeData : episodeDataList) {
								MGOnlineContentsListItem onlineItem = MGPurchaseContentsManager.getCachedItemLocked(episodeData.contentId
								);
								if (onlineItem != null) {
									onlineItem.setFreeFlag(String
											.valueOf(episodeData.isFree));
									MGContentsManager.replaceCachedItem(onlineItem);
								}
							}
							// A newer request was issued after this one, so these rows are
							// dropped.
							if (requestId != loadRequestId) {
								return;
							}

							// 表示するリストを更新。
							Collections.sort(episodeDataList,
									new Comparator<WorksInfo.EpisodeData>() {
										@Override
										public int compare(WorksInfo.EpisodeData lhs, WorksInfo.EpisodeData rhs) {
											return descending ? rhs.serialVolume - lhs.serialVolume
													: lhs.serialVolume - rhs.serialVolume;
										}
									});
							// Appending adds the page to the existing list and resizes the list
							// height; otherwise the list is replaced and the adapter rebuilt.
							if (append) {
								episodes.addAll(episodeDataList);
								adapter.notifyDataSetChanged();
								resizeListView();
							} else {
								episodes = episodeDataList;
								showEpisodeList();
							}
							// The first row's totalPages is used as the page count that
							// getLoadedPageCount is compared against.
							pageCount = episodes.get(0).totalPages;

							// In focused mode the remaining pages are fetched one after another
							// with the overlay still up. Only after the last page does the list
							// scroll to the episode and become visible.
							if (focusedEpisode != -1) {
								// 特定の巻を表示する場合
								if (getLoadedPageCount() < pageCount) {
									// 残りのページを全部取得する
									loadRequestId++;
									// loadNextPage bumps the id again and requests the next page
									// with append set.
									loadNextPage();
									return;
								}
								// 巻位置までスクロール
								scrollToEpisode(SeriesEpisodeFragment.this,
										focusedEpisode);
							}
							whiteLayout.setVisibility(View.GONE);
							progressBar.setVisibility(View.GONE);
						}
					}

					// A failure shows the same "no item found" message as an empty result but does
					// not check the request id.
					@Override
					public final void onEpisodeListFailed() {
						// 通信失敗時
						progressBar.setVisibility(View.GONE);
						TextView tv = (TextView) rootView
								.findViewById(R.id.error_message);
						tv.setText(R.string.no_item_found);
						tv.setVisibility(View.VISIBLE);
						whiteLayout.setVisibility(View.GONE);
					}
				});
	}

    /**
     * If a cancelled pay-per-view content id is stored, the episode is reopened through
     * requestEpisodeOpen with the stored rights id parsed as an int. Otherwise the item goes to
     * startViewerIfNecessary, after a server lookup when it has keywords.
     */
    final void startViewer(MGOnlineContentsListItem item) {
        String passw = ViewerUtil.getCanceledPpvContentId(databaseManager);

        if(null != passw) {
            String last = ViewerUtil.getCanceledPpvRightsId(databaseManager);
            int rights = Integer.valueOf(last);
            // Resolved from the first keyword, or the item's own contentId when it has no
            // keywords; this local workId hides the field.
            String workId = (item.getKeywords().length > 0) ? SeriesUtils.resolveWorkId(databaseManager.getCurrentDownloadableEpisodes(), item.getKeywords()[0]) :
                    item.contentId;
            WorksInfo.EpisodeData episodeData = null;
            for (Iterator<WorksInfo.EpisodeData> iterator = episodes.iterator(); iterator.hasNext(); ) {
                WorksInfo.EpisodeData data = iterator.next();
                if (data.contentId.equals(workId)) {
                    episodeData = data;
                    break;
                }
            }
            // Only an episode already in the loaded list can be reopened this way.
            if (episodeData == null) {
                Log.e("PUBLIS", "SeriesEpisodeFragment::EpisodeData not exists.");
                return;
            }
            ((SeriesScreenActivity) getActivity()).requestEpisodeOpen(passw, workId, null, rights, episodeData, null);
        }else{
            if (item.getKeywords().length > 0) {
                // Only one lookup runs at a time; a tap made during a lookup is logged and
                // dropped.
                if (pendingTask != null) {
                    Log.e("PUBLIS", "SeriesEpisodeFragment::prepareToStartViewer() mDoTask is exist.");
                    return;
                }
                // リストに無い本の場合、先にアイテム情報を取得
                String workId = SeriesUtils.resolveWorkId(databaseManager.getCurrentDownloadableEpisodes(), item.getKeywords()[0]);
                // Keeps the tapped item so that the callback can fall back to it when the lookup
                // returns null.
                final MGOnlineContentsListItem requestedItem = item;
                // Same page number as the direct path below.
                final int pageNo = -2;
                pendingTask = new GetItemFromServerTask(getActivity(), workId, purchaseManager, new GetItemFromServerListener() {
                    @Override
                    public final void onItemLoaded(MGOnlineContentsListItem item) {
                        pendingTask = null;
                        // 取得できなかった場合は元のアイテムで起動する
                        if (item == null) {
                            startViewerIfNecessary(requestedItem, pageNo);
                        } else {
                            startViewerIfNecessary(item, pageNo);
                        }
                    }
                });
                // The viewer is started from the listener, so this path returns without calling
                // startViewerIfNecessary directly.
                pendingTask.execute();
                return;
            }
            startViewerIfNecessary(item, -2);
        }
    }

	// リストビューの高さを調整
	private void resizeListView() {
		// adapter.viewを生成
		View listItem = adapter.newItemView();

		// Below KitKat the sample row is given layout params before it is measured with
		// unspecified specs.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			listItem.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
		}

		// サイズを計測
		listItem.measure(0, 0);

		// viewのheightを取得
		int height = listItem.getMeasuredHeight();

		// Every row is taken to be as tall as one sample row. For example, 3 rows of 100 px with a
		// 2 px divider give 300 + 2 × 2 = 304 px, so the list shows every row.
		int totalHeight = 0;
		// アイテムサイズ分足し合わせする
		for (int i = 0; i < adapter.getCount(); i++) {
			// 縦幅分足し合わせる
			totalHeight += height;
		}

		ViewGroup.LayoutParams listLayoutParams = episodeView.getLayoutParams();

		listLayoutParams.height = totalHeight
				+ episodeView.getDividerHeight() * (adapter.getCount() - 1);
		episodeView.setLayoutParams(listLayoutParams);
	}

	/**
	 * An item whose contentId is in downloadableIds opens the viewer with its free-work id and the
	 * given page; any other item goes to purchase confirmation. A null item is logged and ignored.
	 */
	final void startViewerIfNecessary(MGOnlineContentsListItem item, int pageNo) {
		if (item == null) {
			Log.e("PUBLIS", "SeriesEpisodeFragment::startViewerIfNecessary() item is null.");
			return;
		}
		String contentId = item.getContentsId();
		String ff = item.getFreeFlagText();
		int state = 0;
		if (ff != null)
			state = Integer.parseInt(ff);

		String sampleId = SeriesUtils.toFreeWorkId(contentId);

		if (!SeriesUtils.isInList(downloadableIds, contentId)) {
			// 本体未購入
			((SeriesScreenActivity)getActivity()).prepareBillingConfirm(contentId, null, null);
		} else {
			((SeriesScreenActivity)getActivity()).prepareViewer(sampleId, pageNo);
		}
	}

	private void hideErrorMessage() {
		((TextView) rootView.findViewById(R.id.error_message))
				.setVisibility(View.GONE);
	}


	/**
	 * Finds the row whose serialVolume matches, chooses a neighbouring row to align, and asks the
	 * SeriesScreenFragment tagged by its simple class name to scroll after the next layout.
	 * Descending: a match at row 4 aligns row 3, and a match at row 0 aligns row 0 to the top.
	 * Ascending: a match at row 4 of 10 aligns row 5, and a match at the last row aligns that row.
	 */
	static void scrollToEpisode(final SeriesEpisodeFragment seriesEpisodeFragment,
			final int fromEpisodeNumber) {
		final SeriesScreenFragment activityFragment = (SeriesScreenFragment) seriesEpisodeFragment
				.getFragmentManager().findFragmentByTag(
						SeriesScreenFragment.class.getSimpleName());
		if (activityFragment == null) {
			return;
		}

		// "遷移元の巻を対象の位置へスクロール"開始

		// 対象項目のindexを取得
        int index = -1;
        boolean isTarget = false;
        for(int i=0; i < seriesEpisodeFragment.adapter.getCount(); i++) {
            WorksInfo.EpisodeData item = seriesEpisodeFragment.adapter.getItem(i);
            // A null row ends the search, leaving index at -1.
            if(item == null){
                break;
            }
            if (fromEpisodeNumber == item.serialVolume){
                if(seriesEpisodeFragment.descending && i != 0) {
                    index = i - 1;
                } else if(seriesEpisodeFragment.descending || i == (seriesEpisodeFragment.adapter.getCount()-1)) {
                    // 対象の巻がリストの端にある
                    index = i;
                    isTarget = true;
                } else {
                    index = i + 1;
                }
                break;
            }
        }

		// Nothing scrolls when the volume is not in the adapter.
		if (index == -1) {
			Log.e("PUBLIS",
					"SeriesEpisodeFragment::couldn't find episode that the target of scroll.");
			return;
		}

		// 降順で対象の巻が先頭にあるかどうか
		final boolean isAllLoaded = isTarget
				&& seriesEpisodeFragment.descending;

		// 昇順で対象の巻が末尾にあるかどうか
		final boolean isAllLoaded2 = isTarget
                && !seriesEpisodeFragment.descending;

		final int position = index;
		// Waits for layout so the chosen child's top is known.
		seriesEpisodeFragment.episodeView.getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					// One-shot: scrolls the screen fragment to the row once the list is laid out,
					// then removes itself.
					@Override
					public void onGlobalLayout() {
						final View child = seriesEpisodeFragment.episodeView.getChildAt(position);
						final int offset = child.getTop()+ seriesEpisodeFragment.episodeView.getDividerHeight();
						// Descending rows and a last row in ascending order use the offset as it
						// is. Other ascending rows are placed near the bottom of the screen.
						if (isAllLoaded) {
							// 上詰め
							activityFragment.scrollToOffset(offset-seriesEpisodeFragment.getActivity().getResources().getDimensionPixelSize(R.dimen.series_episode_margin_vertical));
						} else if (seriesEpisodeFragment.descending || isAllLoaded2) {
							// 下詰め
							activityFragment.scrollToOffset(offset);
						} else {
							// スクロールの必要性が生じないギリギリの高さにする
							int baseHeight = seriesEpisodeFragment.getActivity().findViewById(android.R.id.content).getHeight();
							// For example, with 1000 px of content height and rows 300 px tall,
							// margin is 100 and loopCount is 3. The scroll goes to offset − 700,
							// so the row's top sits 700 px down and it ends at the bottom edge.
							int itemHeight = child.getHeight()+ seriesEpisodeFragment.episodeView.getDividerHeight();
							// 画面内に余った隙間の高さが1つのアイテムの高さより小さい
							int margin = baseHeight % itemHeight;
							// アイテムが画面にちょうど収まりきる数
							int loopCount = baseHeight/itemHeight;
							// 隙間はコンテンツが画面に張り付かないように末尾のアイテムを少し押し上げる分に充てる
							activityFragment.scrollToOffset(offset-(itemHeight*(loopCount-1)+margin));
						}
						// Removed after the first run so that later layouts do not scroll again.
						if (seriesEpisodeFragment.episodeView.getViewTreeObserver().isAlive()) {
							seriesEpisodeFragment.episodeView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					}
				});
	}

	/**
	 * Handles a list request made to start from the beginning, using the first row returned. It
	 * dismisses the dialog and calls verifyViewingRights. It then reopens stored cancelled
	 * pay-per-view content, or chooses the viewer or billing the same way startViewerIfNecessary
	 * does. An empty result or a failure shows a connection error alert.
	 */
	class StartFromBeginningCallback implements WorksInfoConnect.GetWorksEpisodeListListener {
        final SeriesEpisodeFragment fragment = SeriesEpisodeFragment.this;

		/**
		 * エピソード情報の取得に成功した際の処理を実行します. 処理完了後、通常のリーダー起動処理を実行します.
		 */
		@Override
		public final void onEpisodeListLoaded(List<WorksInfo.EpisodeData> episodeDataList) {
			if (episodeDataList != null && episodeDataList.size() > 0) {
				if (fragment.dialog != null) {
					fragment.dialog.dismiss();
					fragment.dialog = null;
				}
                WorksInfo.EpisodeData episodeData = episodeDataList.get(0);
				((SeriesScreenActivity) fragment.getActivity()).verifyViewingRights();
				String passw = ViewerUtil.getCanceledPpvContentId(fragment.databaseManager);

                String sample = SeriesUtils.toFreeWorkId(episodeData.contentId);

				// With a stored cancelled content id, the episode opens through
				// requestEpisodeOpen; downloadable episodes use their free-work id.
				if(null != passw){
					int rights = Integer.valueOf(ViewerUtil.getCanceledPpvRightsId(fragment.databaseManager));
					String workId = episodeData.contentId;

                    if(SeriesUtils.isInList(fragment.downloadableIds, episodeData.contentId)) {
						workId = sample;
					}

                    ((SeriesScreenActivity) fragment.getActivity()).requestEpisodeOpen(passw, workId, null, rights, episodeData, null);
				} else {
                    if (SeriesUtils.isInList(fragment.downloadableIds, episodeData.contentId)){
                        ((SeriesScreenActivity) fragment.getActivity()).prepareViewer(sample, -2);
					}else
                        ((SeriesScreenActivity) fragment.getActivity()).prepareBillingConfirm(null,
                                episodeData, null);
                }
			} else {
				if (fragment.dialog != null) {
					fragment.dialog.dismiss();
					fragment.dialog = null;
				}
				// The OK listener does nothing; the alert only informs.
				MGDialogManager
						.showSingleBtnAlertSimple(
								fragment.getActivity(),
								fragment.getResources().getString(
										R.string.connect_error_msg),
								fragment.getResources().getString(
										R.string.dialog_ok),
                                new MGDialogManager.SingleBtnAlertDlgListener() {
                                    @Override
                                    public final void onConfirm() {
                                    }
                                });
			}
		}

		/**
		 * エピソード情報の取得に失敗した際の処理を実行します.
		 */
		@Override
		public final void onEpisodeListFailed() {
			if (fragment.dialog != null) {
				fragment.dialog.dismiss();
				fragment.dialog = null;
			}
			MGDialogManager
					.showSingleBtnAlertSimple(
							fragment.getActivity(),
							fragment.getResources().getString(
									R.string.connect_error_msg),
							fragment.getResources()
									.getString(R.string.dialog_ok),
                            new MGDialogManager.SingleBtnAlertDlgListener() {
                                    @Override
                                    public final void onConfirm() {
                                    }
                                });
		}
	}

	/**
	 * Hands an item fetched from the server to startViewer to continue reading; a null item is
	 * logged and dropped.
	 */
	class StartFromContinuationCallback implements GetItemFromServerListener {
	final SeriesEpisodeFragment fragment = SeriesEpisodeFragment.this;

	@Override
	public final void onItemLoaded(MGOnlineContentsListItem item) {
		if (item == null) {
			Log.e("PUBLIS", "SeriesEpisodeFragment::startViewerFromContinuation() item is null.");
			return;
		}
		fragment.startViewer(item);
	}
}
}
