/*
 * Shows the volume list of one work as a grid of three per row, loaded from the server in pages of
 * 50 in the current sort order. onCreateView either reuses volumes already held or starts a first
 * load. loadVolumes shows a white overlay with a progress bar, requests a page through
 * fetchVolumes, then either replaces the list and builds a new adapter or appends to the existing
 * one and refreshes it. Each request captures loadGeneration, and replies arriving after it
 * changed are dropped. Two inner callbacks choose between the viewer and the store page for
 * read-from-start and continue requests.
 */
package com.talbeza.android.sh_naruto.series;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.WorksInfo;
import com.talbeza.android.sh_naruto.common.connect.WorksInfoConnect;

import java.util.ArrayList;
import java.util.List;

/*
 * 分冊一覧表示画面のFragment
 */
public class SeriesVolumeFragment extends Fragment {
	private String workId;
	/**
	 * The list handed to the adapter; appends mutate it in place, while a non-append load replaces
	 * it with the server's list and a new adapter.
	 */
	private List<WorksInfo.VolumeData> volumes = new ArrayList<WorksInfo.VolumeData>();
	private View rootView = null;
	private FrameLayout whiteLayout;
	private ProgressBar progressBar;
	SeriesVolumeAdapter adapter;
	SeriesVolumeView volumeView;
	/**
	 * Holds the serialVolume of the first entry in volumes after each successful load.
	 */
	int firstVolumeNumber;
	/**
	 * Sort direction passed to the server and read by the comparator; true means descending.
	 */
	boolean descending = true;
	/**
	 * Bumped before a fresh load; a load callback whose captured value no longer matches discards
	 * its result.
	 */
	int loadGeneration = 0;
	GetItemFromServerTask getItemTask;
	/**
	 * StartFromBeginningCallback dismisses and nulls this dialog in every outcome.
	 */
	Dialog dialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle args = getArguments();
		// The arguments must carry the work ID under this key, and every later fetch uses it.
		workId = args.getString("KEY_WORK_ID_TOKEN");

		rootView = inflater.inflate(R.layout.series_volume, container, false);
		whiteLayout = (FrameLayout)rootView.findViewById(R.id.series_volume_white);
		progressBar = (ProgressBar)rootView.findViewById(R.id.series_volume_progressbar);

		if(volumes.size() > 0) {
			// 取得済みの分冊があればそのまま表示する
			setupVolumeGrid();
		} else {
			loadGeneration++;
			loadVolumes(false, 1);
		}

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		if(adapter != null) {
			// Recycles the cover bitmaps; through ArrayAdapter.clear this also empties volumes, so
			// the next onCreateView loads again.
			adapter.clear();
		}
	}

	final void fetchVolumes(boolean descending, int page, int volumeCount, WorksInfoConnect.GetWorksVolumeListListener listener) {
		WorksInfoConnect infoConnect = WorksInfoConnect.getInstance();
		infoConnect.requestGetWorksVolumeList(descending, workId, page, volumeCount, listener);
	}

	private void setupVolumeGrid() {
		// Returns when the fragment is detached, because the adapter needs an Activity context.
		if(getActivity() == null) {
			return;
		}
		adapter = new SeriesVolumeAdapter(getActivity(), volumes);
		volumeView = (SeriesVolumeView) rootView.findViewById(R.id.volume_grid_view);
		volumeView.setAdapter(adapter);
		// 分冊リストのクリックリスナーを設定（作品ストアのページを開く）
		volumeView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				WorksInfo.VolumeData volumeData = (WorksInfo.VolumeData) parent.getItemAtPosition(pos);
				SeriesInfoTemporaryCache cache = SeriesInfoTemporaryCache.getInstance();
				// The price is stored as a string under the content ID before the store page
				// opens, and the activity must be a SeriesScreenActivity.
				cache.cache.put(volumeData.contentId, String.valueOf(volumeData.priceInCoin));
				((SeriesScreenActivity) getActivity()).openStoreWork(volumeData.contentId);
			}
		});

		adjustGridHeight();
	}

	final void loadVolumes(boolean addToExisting, int page) {
		// Skips only an append request while a load is already showing its overlay; a non-append
		// load always proceeds, and the generation check discards any earlier reply.
		if (whiteLayout.getVisibility() == View.VISIBLE && progressBar.getVisibility() == View.VISIBLE && addToExisting) {
			return; // 必要もなく二重に分冊一覧取得が行われるのを避ける
		}
		whiteLayout.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);

		hideErrorMessage();

		final boolean append = addToExisting;
		final int generation = loadGeneration;
		// The page size is fixed at 50; the first load asks for page 1.
		fetchVolumes(descending, page, 50, new WorksInfoConnect.GetWorksVolumeListListener(){
			@Override
			public final void onVolumeListLoaded(List<WorksInfo.VolumeData> volumeDataList) {
				// A null or empty reply, or a detached fragment, shows the no-item message; this
				// check runs before the generation check, so it applies to replies from any
				// generation.
				if (volumeDataList == null || volumeDataList.size() <= 0 || getActivity() == null) {
					Log.e("PUBLIS", "SeriesVolumeFragment::updateLayout() volumeDataList is null.");
					progressBar.setVisibility(View.GONE);
					TextView errMsgView = (TextView)rootView.findViewById(R.id.error_message);
					errMsgView.setText(R.string.no_item_found);
					errMsgView.setVisibility(View.VISIBLE);
					whiteLayout.setVisibility(View.GONE);
					return;
				}

				if (generation != loadGeneration) {
					return; // 分冊リストの並べ方がすでに変わっているので、取得した分冊リストは破棄する
				}

				if(append) {
					// Appends to the list the adapter already holds; the adapter is told of the
					// change and the height recalculated.
					volumes.addAll(volumeDataList);
					adapter.notifyDataSetChanged();
					adjustGridHeight();
				} else {
					volumes = volumeDataList;
					setupVolumeGrid();
				}
				// volumes is non-empty here, because empty replies returned above.
				firstVolumeNumber = volumes.get(0).serialVolume;

				progressBar.setVisibility(View.GONE);
				whiteLayout.setVisibility(View.GONE);
			}

			@Override
			public final void onVolumeListFailed() {
				progressBar.setVisibility(View.GONE);
				TextView errMsgView = (TextView)rootView.findViewById(R.id.error_message);
				errMsgView.setText(R.string.no_item_found);
				errMsgView.setVisibility(View.VISIBLE);
				whiteLayout.setVisibility(View.GONE);
			}
		});
	}

	private void adjustGridHeight() {
		int viewNumber = adapter.getCount();
		int viewHeight;
		int totalHeight;
		int rows;
		// Three items per row: 7 volumes give ceil(7 / 3.0) = 3 rows, so the grid height becomes 3
		// × the item height.
		rows = (int) Math.ceil((double) viewNumber / 3.0);
		int itemHeight = getResources().getDimensionPixelSize(R.dimen.series_volume_grid_view_item_height);
		viewHeight = itemHeight * rows;
		ViewGroup.LayoutParams layoutParams = volumeView.getLayoutParams();
		totalHeight = viewHeight;
		layoutParams.height = totalHeight;
		volumeView.setLayoutParams(layoutParams);
	}

	final void startViewer(String workId, int startPage) {
		MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(workId);
		// Without a known online item, nothing opens and only a log line is written.
		if (item == null) {
			Log.e("PUBLIS", "SeriesVolumeFragment::startViewerIfNecessary() " +
					"item is null. ");
			return;
		}
		if (!item.isPurchased() && !item.isFree()) {
			// 購読済み、あるいは、無料の場合のみビューアを起動する
			((SeriesScreenActivity)getActivity()).openStoreWork(workId);
		} else {
			((SeriesScreenActivity)getActivity()).prepareViewer(workId, startPage);
		}
	}

	private void hideErrorMessage() {
		((TextView)rootView.findViewById(R.id.error_message)).setVisibility(View.GONE);
	}

	/**
	 * Handles the list fetched to read from the start and uses only its first volume, dismissing
	 * the dialog whatever the result.
	 */
	class StartFromBeginningCallback implements WorksInfoConnect.GetWorksVolumeListListener {
		final SeriesVolumeFragment fragment = SeriesVolumeFragment.this;

		@Override
		public final void onVolumeListLoaded(List<WorksInfo.VolumeData> volumeDataList) {
			if (volumeDataList != null && volumeDataList.size() > 0) {
				WorksInfo.VolumeData firstVolumeData = volumeDataList.get(0);
				MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(firstVolumeData.contentId);
				// && binds tighter than ||, so a purchased item starts reading even with a
				// positive price, and a null item starts reading only when the price is zero or
				// less.
				boolean startReading = firstVolumeData.priceInCoin <= 0 || null != item && item.isPurchased();
				if (startReading) {
					((SeriesScreenActivity) fragment.getActivity()).prepareViewer(firstVolumeData.contentId, 1);
				} else {
					((SeriesScreenActivity) fragment.getActivity()).openStoreWork(firstVolumeData.contentId);
				}
				// ダイアログを消す
				if (fragment.dialog != null) {
					fragment.dialog.dismiss();
					fragment.dialog = null;
				}
				return;
			}
			// An empty or null list ends here: the dialog is dismissed and a connection error
			// alert with a no-op OK button is shown.
			if (fragment.dialog != null) {
				fragment.dialog.dismiss();
				fragment.dialog = null;
			}
			// 分冊情報が取得できなかった場合はエラーダイアログを表示する
			MGDialogManager.showSingleBtnAlertSimple(
				fragment.getActivity(),
				fragment.getResources().getString(R.string.connect_error_msg),
				fragment.getResources().getString(R.string.dialog_ok),
				new MGDialogManager.SingleBtnAlertDlgListener() {
					@Override
					public final void onConfirm() {}
				}
			);
		}

		@Override
		public final void onVolumeListFailed() {
			if (fragment.dialog != null) {
				fragment.dialog.dismiss();
				fragment.dialog = null;
			}
			// 分冊情報が取得できなかった場合はエラーダイアログを表示する
			MGDialogManager.showSingleBtnAlertSimple(
				fragment.getActivity(),
				fragment.getResources().getString(R.string.connect_error_msg),
				fragment.getResources().getString(R.string.dialog_ok),
				new MGDialogManager.SingleBtnAlertDlgListener() {
					@Override
					public final void onConfirm() {}
				}
			);
		}
	}

	/**
	 * Opens the item fetched for "continue": the fetched item from page 1, or the requested one when the fetch failed.
	 */
	class StartFromContinuationCallback implements GetItemFromServerListener {
		final SeriesVolumeFragment fragment = SeriesVolumeFragment.this;
		final MGOnlineContentsListItem requestedItem;
		final int page;

		/**
		 * The page is always 1, so a fetched item opens at its first page.
		 */
		StartFromContinuationCallback(MGOnlineContentsListItem item) {
			requestedItem = item;
			page = 1;
		}

		@Override
		public final void onItemLoaded(MGOnlineContentsListItem item) {
			// Drops the reference to the finished task before acting on the result.
			fragment.getItemTask = null;
			if (item == null) {
				// アイテム情報の取得に失敗した場合は要求時のアイテムを渡す
				((SeriesScreenActivity) fragment.getActivity()).startEpisodeViewer(requestedItem, 0);
			} else {
				fragment.startViewer(item.getContentsId(), page);
			}
		}
	}
}
