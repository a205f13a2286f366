/*
 * Shows episodes in a RecyclerView, optionally headed by one ad row. The ad row is a null entry at
 * index 0 of mChapterItems, while its data sits in mAdstirItem. getItemViewType picks the ad
 * layout only when both are present, and onBindViewHolder fills either an episode row or the ad
 * row. Read state comes from hasAlreadyRead, which combines the free-order settings
 * (lastFreeOrder, isMono) with the list given to setAlreadyReadList. Those setters don't redraw,
 * so set them before binding or pruning. Clicks from both row kinds go to the one OnClickItem
 * listener with the list entry and its position.
 */
package com.talbeza.android.sh_naruto.store.topscreen.chapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.store.model.AdstirItem;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class EpisodeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    /**
     * Rows in display order. A null element marks the ad slot, which addData and addAdstir only
     * ever place at index 0.
     */
    private List<MGLightContentsListItem> mChapterItems = new ArrayList<>();
    public OnClickItem mOnClickItem;
    private AdstirItem mAdstirItem;
    /**
     * A value of 0 makes ReadingChapter.isFreeChapter return false, so by default only
     * mAlreadyReadList decides read state.
     */
    private int lastFreeOrder = 0;
    private boolean isMono = true;
    private boolean isVisibleAdstirItem = true;
    /**
     * Content IDs counted as read. When null or empty, no ID matches.
     */
    private List<String> mAlreadyReadList;

    public EpisodeListAdapter(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Replaces every row; data must not be null. With a non-null adstirItem a placeholder goes
     * first. With null, any earlier mAdstirItem stays but no placeholder is added, so every row
     * gets type 1.
     */
    public void addData(List<MGLightContentsListItem> data, AdstirItem adstirItem){
        mChapterItems.clear();
        if (adstirItem != null){
            mChapterItems.add(null);
            this.mAdstirItem = adstirItem;
        }
        mChapterItems.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Adds the placeholder only for the first ad. If an ad is already held, or the argument is
     * null, the list is left as is and just redrawn, and the new argument is not stored.
     */
    public void addAdstir(AdstirItem adstirItem){
        if (mAdstirItem == null && adstirItem != null){
            mAdstirItem = adstirItem;
            mChapterItems.add(0,null);
            notifyItemInserted(0);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Swaps the ad data without touching the placeholder. A null here leaves the ad row unbound,
     * since onBindViewHolder checks mAdstirItem.
     */
    public void updateAdstir(AdstirItem adstirItem){
        this.mAdstirItem = adstirItem;
        notifyDataSetChanged();
    }

    public void setLastFreeOrder(int lastFreeOrder) {
        this.lastFreeOrder = lastFreeOrder;
    }

    public void setMonoColor(boolean isMono) {
        this.isMono = isMono;
    }

    public void setVisibleAdstirItem(boolean isVisibleAdstirItem) {
        this.isVisibleAdstirItem = isVisibleAdstirItem;
        // Only position 0 is refreshed, because that is the only place the ad row can be.
        notifyItemChanged(0);
    }

    /**
     * Prunes read episodes first, so the list shrinks as a side effect. For example, an ad plus
     * three read episodes ends empty, and the method returns true.
     */
    public boolean isReadingStatus(){
        deleteAlreadyReadItems();
        return getItemCount() == 0;
    }

    public void deleteAlreadyReadItems(){
        // Walks backwards so removing index i doesn't shift the indices still to be visited.
        for (int i = mChapterItems.size() - 1; i >= 0; i--) {
            if (mChapterItems.get(i) != null && hasAlreadyRead(mAlreadyReadList,mChapterItems.get(i).getContentsId(),mChapterItems.get(i).volumeNumber)){
                notifyItemRemoved(i);
                mChapterItems.remove(i);
            }
        }

        // Once only the ad placeholder remains, it is dropped too, so an ad never stands over an
        // empty list.
        if (mChapterItems.size() == 1 && mChapterItems.get(0) == null){
            notifyItemRemoved(0);
            mChapterItems.remove(0);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_adstir, viewGroup, false);
            return new AdstirViewHolder(view);
        }
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_episode, viewGroup, false);
        return new MangaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Null for the ad slot, which makes the type checks below choose the ad branch.
        MGLightContentsListItem manga = mChapterItems.get(position);

        if (viewHolder instanceof MangaViewHolder && manga != null){
            MangaViewHolder holder = (MangaViewHolder) viewHolder;
            holder.title.setText(manga.getName());

            // getName splits on every space, so "Vol 1 Title" gives three parts and only the first
            // two are shown.
            String[] strings = getName(manga.getName());
            if (strings != null && strings.length > 1){
                holder.title.setText(strings[0]);
                holder.name.setText(strings[1]);
            } else {
                holder.title.setText(manga.getName());
                holder.name.setText("");
            }


            // Any price other than null or the exact text "0" counts as paid; "0.0", for example,
            // shows the buy button.
            if (manga.getPrice() != null && !manga.getPrice().equals("0")){
                holder.btnFree.setVisibility(View.GONE);
                holder.btnBuy.setVisibility(View.VISIBLE);
            } else {
                holder.btnFree.setVisibility(View.VISIBLE);
                holder.btnBuy.setVisibility(View.GONE);
            }

            // Concatenating with "" turns a null price into the text "null".
            holder.tvPrice.setText(manga.getPrice()+"");
            Glide.with(mContext).load(manga.titleKey).into(holder.imgEpisode);

            // hasAlreadyRead also counts episodes inside the free order as read, so those get the
            // read background too.
            if (hasAlreadyRead(mAlreadyReadList,manga.getContentsId(),manga.volumeNumber)){
                holder.rlBackground.setBackgroundResource(R.drawable.series_screen_already_read_episode_selector);
            } else {

                holder.rlBackground.setBackgroundColor(Color.WHITE);
            }
        } else if (viewHolder instanceof AdstirViewHolder && mAdstirItem != null) {
            AdstirViewHolder holder = (AdstirViewHolder) viewHolder;
            holder.title.setText(mAdstirItem.title);
            holder.name.setText(mAdstirItem.description);
            if (!TextUtils.isEmpty(mAdstirItem.imageUrl)){
                Glide.with(mContext).load(mAdstirItem.imageUrl).into(holder.imgAdstir);
            }
            // The row is bound even while hidden, so setVisibleAdstirItem only needs to refresh
            // position 0.
            holder.rlBackground.setVisibility(isVisibleAdstirItem ? View.VISIBLE : View.GONE);
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 needs position 0, a held ad item and the null ad entry at that position.
        if (position == 0 && mAdstirItem != null && mChapterItems.get(position) == null){
            return 0;
        }
        return 1;
    }

    @Override
    public int getItemCount() {
        return mChapterItems.size();
    }

    public void notifyDataSet(){
        notifyDataSetChanged();
    }

    /**
     * Returns null for empty text or text without a space, which onBindViewHolder treats as a
     * title with no name.
     */
    public String[] getName(String name){
        if (!TextUtils.isEmpty(name)){
            if (name.contains(" ")){
                return name.split(" ");
            }
        }
        return null;
    }

    public class MangaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView title;
        private ImageView imgEpisode;
        private TextView name;
        private LinearLayout btnFree, btnBuy;
        private RelativeLayout rlBackground;
        private TextView tvPrice;
        public MangaViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_title);
            imgEpisode = itemView.findViewById(R.id.img_episode);
            name = itemView.findViewById(R.id.tv_name);
            btnBuy = itemView.findViewById(R.id.btn_buy);
            btnFree = itemView.findViewById(R.id.btn_free);
            tvPrice = itemView.findViewById(R.id.tv_price);
            rlBackground = itemView.findViewById(R.id.rl_bg_item);

            btnFree.setOnClickListener(this);
            btnBuy.setOnClickListener(this);
            rlBackground.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION shows up while a row is being removed or laid out; clicks then are
            // ignored.
            int position = getAdapterPosition();
            if (mOnClickItem != null && position != RecyclerView.NO_POSITION) {
                mOnClickItem.onItemClick(mChapterItems.get(position), position);
            }
        }
    }

    public class AdstirViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView title;
        private ImageView imgAdstir;
        private TextView name;
        private RelativeLayout rlBackground;
        public AdstirViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_title);
            imgAdstir = itemView.findViewById(R.id.img_adstir);
            name = itemView.findViewById(R.id.tv_name);
            rlBackground = itemView.findViewById(R.id.rl_bg_item);

            rlBackground.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The ad row's list entry is the null placeholder, so the listener receives a null
            // item here.
            int position = getAdapterPosition();
            if (mOnClickItem != null && position != RecyclerView.NO_POSITION) {
                mOnClickItem.onItemClick(mChapterItems.get(position), position);
            }
        }
    }

    public interface OnClickItem{
        void onItemClick(MGLightContentsListItem item, int index);
    }

    public void setOnClickItem(OnClickItem mOnClickItem) {
        this.mOnClickItem = mOnClickItem;
    }

    /**
     * contentFreeOrder is the episode's volume number. An episode inside the free order counts as
     * read whatever the list holds. Otherwise ceid is compared with equals against each listed ID.
     */
    private boolean hasAlreadyRead(List<String> alreadyReadList, String ceid, int contentFreeOrder) {
        if (ReadingChapter.isFreeChapter(lastFreeOrder,contentFreeOrder,isMono)) {
            return true;
        }

        if (alreadyReadList != null && alreadyReadList.size() > 0) {
            for (String ceidElema : alreadyReadList) {
                if (ceidElema.equals(ceid)) {
                    return true;
                }
            }

            return false;
        }

        return false;
    }

    /**
     * Stores the list without redrawing; follow with notifyDataSet or deleteAlreadyReadItems to
     * apply it.
     */
    void setAlreadyReadList(List<String> mAlreadyReadList) {
        this.mAlreadyReadList = mAlreadyReadList;
    }
}
