/*
 * Feeds a RecyclerView with chapter items and picks a layout for each row: volume rows, episode
 * rows, or a loading spinner for null entries. The host fills the list through addData, setData,
 * addBottomData or addTopData, and supplies the read ids, last free order and mono flag.
 * hasAlreadyRead uses these while volume rows are bound. Volume rows show a split title, an image
 * loaded by Glide, a group divider chosen by sortOrder, and a marker for the current content id;
 * episode rows show a marker driven by isSelected. Tapping a non-null item clears every isSelected
 * flag, redraws the whole list and hands the item to the registered listener.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.store.topscreen.chapter.ReadingChapter;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * チャプター一覧用RecyclerAdapter
 *
 */
public class MGChapterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	//データ
	private List<MGLightContentsListItem> mListDataChapter = new ArrayList<>();

	/**
	 * OnClickItemContentAdapter listener
	 */
	private OnClickItemContentAdapter mOnClickItemContentAdapter;

	//コンテキスト
	private Context mContext;
	// trueの場合は巻一覧、falseの場合は全話一覧のViewTypeを使う
	private boolean isEpisode;
	//該当コンテンツID(チャプター別一覧)
	private String mContentId;
	/**
	 * Ids of contents already read; when this is null or empty, hasAlreadyRead can return true
	 * only for free chapters.
	 */
	private List<String> mAlreadyReadList;

	//ViewType
	private final int VIEW_TYPE_ITEM_VOLUMES = 0;
	private final int VIEW_TYPE_ITEM_EPISODE = 1;
	private final int VIEW_TYPE_LOADING = 2;
	/**
	 * Both values are passed to ReadingChapter.isFreeChapter; they stay 0 and true until the
	 * setters are called, so set them before the list is bound.
	 */
	private int lastFreeOrder = 0;
	private boolean isMono = true;

	public MGChapterAdapter(Context context, boolean isEpisode, String contentId) {
		mContext = context;
		this.isEpisode = isEpisode;
		mContentId = contentId;
	}

	/**
	 * Replaces the whole list but announces only the tail as inserted, so the new list must begin
	 * with the items already shown; e.g. with 20 shown and 30 passed, positions 20 to 29 are
	 * reported as inserted.
	 */
	public void addBottomData(List<MGLightContentsListItem> listDataChapter) {
		int size = mListDataChapter.size();
		mListDataChapter.clear();
		mListDataChapter.addAll(listDataChapter);
		//追加したアイテムだけを更新する
		notifyItemRangeInserted(size, mListDataChapter.size() - size);
	}

	/**
	 * Passing null here puts a loading row at the top, because getItemViewType maps null entries
	 * to the spinner.
	 */
	public void addTopData(MGLightContentsListItem lightContentsListItem) {
		mListDataChapter.add(0, lightContentsListItem);
		//アイテムの一番上に追加する
		notifyItemInserted(0);
	}

	/**
	 * Clears the list before copying, unlike setData below, which appends to the current contents;
	 * both redraw every row.
	 */
	public void addData(List<MGLightContentsListItem> listDataChapter) {
		mListDataChapter.clear();
		mListDataChapter.addAll(listDataChapter);
		notifyDataSetChanged();
	}

	public void setData(List<MGLightContentsListItem> listDataChapter) {
		mListDataChapter.addAll(listDataChapter);
		notifyDataSetChanged();
	}

	public void setAlreadyReadList(List<String> alreadyReadList) {
		mAlreadyReadList = alreadyReadList;
	}

	public void setLastFreeOrder(int lastFreeOrder) {
		this.lastFreeOrder = lastFreeOrder;
	}

	public void setMonoColor(boolean isMono) {
		this.isMono = isMono;
	}

	/**
	 * Free chapters count as read before the list is checked. Otherwise the ids are scanned one by
	 * one with equals; e.g. id "b" with list ["a","b"] stops at the second entry and returns true.
	 */
	public boolean hasAlreadyRead(List<String> alreadyReadList, String id, int chapterOrder) {
		// 無料カラーからの判定
		if (ReadingChapter.isFreeChapter(lastFreeOrder, chapterOrder, isMono)) {
			return true;
		}

		// 既読リストがない場合
		if (alreadyReadList == null || alreadyReadList.size() <= 0) {
			return false;
		}

		boolean isAlreadyRead = false;
		for (String alreadyReadId : alreadyReadList) {
			if (alreadyReadId.equals(id)) {
				isAlreadyRead = true;
				break;
			}
		}
		return isAlreadyRead;
	}

	/**
	 * ローディング
	 */
	public class LoadingViewHolder extends RecyclerView.ViewHolder {
		public ProgressBar progressBar;

		public LoadingViewHolder(View itemView) {
			super(itemView);
			progressBar = itemView.findViewById(R.id.progressBar);
		}
	}

	/**
	 * 巻一覧
	 */
	public class ViewStubMenu extends RecyclerView.ViewHolder {
		public TextView mTitle;
		public TextView mName;
		public ImageView mLine;
		public View mDividerLeft;
		public ImageView mAvatarChapter;

		public ViewStubMenu(View itemView) {
			super(itemView);
			mTitle = itemView.findViewById(R.id.tv_title);
			mName = itemView.findViewById(R.id.tv_name);
			mLine = itemView.findViewById(R.id.divider);
			mDividerLeft = itemView.findViewById(R.id.view_divider_left);
			mAvatarChapter = itemView.findViewById(R.id.iv_icon_chapter);
		}
	}

	/**
	 * 全話一覧
	 */
	public class ViewStubMenuEpisode extends RecyclerView.ViewHolder {
		public View mEpisodeDividerLeft;
		public TextView mTitleEpisode;
		public View mViewSelect;

		public ViewStubMenuEpisode(View itemView) {
			super(itemView);
			mEpisodeDividerLeft = itemView.findViewById(R.id.view_episode_divider_left);
			mTitleEpisode = itemView.findViewById(R.id.tv_title_episode);
			mViewSelect = itemView.findViewById(R.id.view_selected);
		}
	}

	/**
	 * ViewTypeに応じたレイアウト(巻一覧・全話一覧・ローディング)から
	 * ViewHolderを作って返す
	 *
	 * @param parent
	 * @param viewType 判断するViewType
	 * @return RecyclerView.ViewHolder
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// getItemViewType only yields the three codes handled here, so the switch always returns a
		// holder for them.
		View itemView;
		switch (viewType) {

			//巻一覧
			case VIEW_TYPE_ITEM_VOLUMES:
				itemView = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.item_stub_menu_volumes, parent, false);
				return new ViewStubMenu(itemView);

			//全話一覧
			case VIEW_TYPE_ITEM_EPISODE:
				itemView = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.item_stub_menu_episode, parent, false);
				return new ViewStubMenuEpisode(itemView);

			//ローディング
			case VIEW_TYPE_LOADING:
				itemView = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.item_loading, parent, false);
				return new LoadingViewHolder(itemView);
		}
		return null;
	}

	/**
	 * ViewHolderにデータをセットする
	 *
	 * @param holder
	 * @param position
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

		//一覧表示に必要なデータ取得
		if (holder instanceof ViewStubMenu) {

			//それぞれのコンポーネントを取得する
			ViewStubMenu viewStubMenu = (ViewStubMenu) holder;

			if (!(mListDataChapter == null || mListDataChapter.size() <= 0)) {
				final MGLightContentsListItem item = mListDataChapter.get(position);

				if (item != null) {
					// A name with spaces is split on each space and only the first two pieces are
					// shown; e.g. "Vol 3 extra" gives title "Vol" and name "3". A name with no
					// space goes whole into the title.
					String name[] = getName(item.getName());
					if (name !=  null && name.length > 1) {
						viewStubMenu.mTitle.setText(name[0]);
						viewStubMenu.mName.setText(name[1]);
					} else {
						viewStubMenu.mTitle.setText(item.getName());
						viewStubMenu.mName.setText("");
					}
					Glide.with(mContext)
							.load(item.titleKey)
							.centerCrop()
							.into(viewStubMenu.mAvatarChapter);

					// The drawable draws the row's part of the vertical line that groups rows with
					// equal sortOrder; see getDividerLeft.
					viewStubMenu.mLine.setBackgroundResource(getDividerLeft(position));
					// The left bar marks the row whose contents id equals the id given to the
					// constructor.
					viewStubMenu.mDividerLeft.setVisibility(item.getContentsId().equals(mContentId)
							? View.VISIBLE : View.INVISIBLE);
				}

				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (item != null) {
							// Every flag is cleared and every row is rebound before the listener
							// runs, so the listener sees a list with nothing selected.
							resetSelectedItem();
							notifyDataSetChanged();
							if (mOnClickItemContentAdapter != null) {
								mOnClickItemContentAdapter.onItemClick(item);
							}
						}
					}
				});

				// isChecked is recomputed on every bind, using volumeNumber as the chapter order
				// for the free check.
				item.isChecked = hasAlreadyRead(mAlreadyReadList, item.getContentsId(), item.volumeNumber);
			}
		} else if (holder instanceof ViewStubMenuEpisode) {
			ViewStubMenuEpisode viewStubMenuEpisode = (ViewStubMenuEpisode) holder;
			final MGLightContentsListItem item = mListDataChapter.get(position);
			if (item != null) {

				// This adapter only ever clears isSelected, so the marker shows only for items
				// flagged true by the data supplier or the click listener.
				viewStubMenuEpisode.mEpisodeDividerLeft.setVisibility(item.isSelected ? View.VISIBLE : View.INVISIBLE);
				viewStubMenuEpisode.mViewSelect.setVisibility(item.isSelected ? View.VISIBLE : View.INVISIBLE);
				viewStubMenuEpisode.mTitleEpisode.setText(item.getName());

				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						resetSelectedItem();
						notifyDataSetChanged();
						if (mOnClickItemContentAdapter != null) {
							mOnClickItemContentAdapter.onItemClick(item);
						}
					}
				});
			}
		} else if (holder instanceof LoadingViewHolder) {
			((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
		}
	}

	/**
	 * 各ViewのViewTypeを返す
	 * 一覧表示
	 *
	 * @param position
	 * @return ViewType
	 */
	@Override
	public int getItemViewType(int position) {
		// A null entry is a placeholder for data still loading.
		if (mListDataChapter.get(position) == null) {
			return VIEW_TYPE_LOADING;
		} else {
			return !isEpisode  ? VIEW_TYPE_ITEM_EPISODE : VIEW_TYPE_ITEM_VOLUMES;
		}
	}

	private void resetSelectedItem() {
		for (MGLightContentsListItem ite:mListDataChapter) {
			if (ite != null) {
				ite.isSelected = false;
			}
		}
	}

	/**
	 * The first row always gets ic_begin and the last row always gets ic_end. A middle row gets
	 * ic_nomarl if its sortOrder equals both neighbours, ic_begin if it differs from the previous
	 * row, and ic_end otherwise. E.g. sortOrders 1,1,1,2 give begin, normal, end, end. A position
	 * outside the list returns 0.
	 */
	private int getDividerLeft(int position) {
		int path = 0;
		if (!(mListDataChapter == null || mListDataChapter.size() <= 0) && position < mListDataChapter.size()) {
			path = R.drawable.ic_end;
			if (position == 0) {
				path = R.drawable.ic_begin;
			} else if (position < getItemCount() - 1) {
				MGLightContentsListItem item = mListDataChapter.get(position);
				MGLightContentsListItem beforeItem = mListDataChapter.get(position - 1);
				MGLightContentsListItem afterItem = mListDataChapter.get(position + 1);
				// A null next row (loading placeholder) fails the afterItem check, so the row
				// falls through to ic_begin or ic_end.
				if (item.sortOrder == beforeItem.sortOrder && afterItem != null && item.sortOrder == afterItem.sortOrder) {
					path = R.drawable.ic_nomarl;
				} else if (item.sortOrder != beforeItem.sortOrder) {
					path = R.drawable.ic_begin;
				}
			}
			return path;
		} else {
			return path;
		}
	}

	/**
	 * Returns null for positions outside the list and also for loading placeholders.
	 */
	public MGLightContentsListItem getItemObject(int position) {
		if (!(mListDataChapter == null || mListDataChapter.size() <= 0) && position >= 0 && position < mListDataChapter.size()) {
			return mListDataChapter.get(position);
		}
		return null;
	}

	/**
	 * Returns null for empty names and for names without a space; onBindViewHolder then shows the
	 * raw name.
	 */
	public String[] getName(String name) {
		if (!TextUtils.isEmpty(name) && name.contains(" ")) {
			return name.split(" ");
		}
		return null;
	}

	/**
	 * データを読み込んだ個数
	 *
	 * @return データの個数（全話・チャプター別）
	 */
	@Override
	public int getItemCount() {

		// データがなければ0を返す
		if (mListDataChapter == null) {
			return 0;
		}

		return mListDataChapter.size();
	}

	/**
	 * This is the live backing list, so changes made through it bypass the RecyclerView
	 * notifications.
	 */
	public List<MGLightContentsListItem> getListData() {
		return mListDataChapter;
	}

	/**
	 * 章リスト用
	 */
	public void setOnClickItemContentAdapter(OnClickItemContentAdapter onClickItemContentAdapter) {
		mOnClickItemContentAdapter = onClickItemContentAdapter;
	}

	public interface OnClickItemContentAdapter {
		void onItemClick(MGLightContentsListItem item);
	}
}
