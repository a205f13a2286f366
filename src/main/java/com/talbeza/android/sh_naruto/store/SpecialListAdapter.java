/*
 * Feeds a RecyclerView with up to three kinds of row: an optional header built from a
 * SpecialCollection at position 0, one row per chapter item, and an optional error row at the end.
 * getItemCount and getItemViewType work out this layout from whether mSpecialCollection and
 * mErrorMessage are non-null, so chapter lookups subtract one whenever the header exists. The
 * header loads its image with Glide, resizes the view to the image's aspect ratio, and opens a
 * share dialog whose choice goes to ShareUtils. Chapter rows show a title and name split from the
 * item name, a free or buy button chosen by price, and a read-state background, and taps on them
 * reach the OnClickItem listener.
 */
package com.talbeza.android.sh_naruto.store;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.store.model.SpecialCollection;
import com.talbeza.android.sh_naruto.util.ShareUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public class SpecialListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes. TYPE_HEADER's value 0 is also compared with the row position in
     * getItemViewType, so a header is recognised only at position 0.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_CONTENT = 1;
    private static final int TYPE_ERROR = 2;

    /**
     * Chapter rows in display order. The list object itself is never replaced; addData, updateData
     * and clearData change its contents in place.
     */
    private List<MGLightContentsListItem> mChapterItems = new ArrayList<>();
    /**
     * Product ids of chapters already read, kept by reference and read at bind time. While it is
     * null or empty, every row is drawn as unread.
     */
    private List<String> mAlreadyReadList;
    private Context mContext;
    /**
     * Non-null once addSpecialCollection has run, which adds the header row and shifts every
     * chapter row down by one.
     */
    private SpecialCollection mSpecialCollection;
    /**
     * Non-null while an error row is shown as the last row.
     */
    private String mErrorMessage;
    /**
     * When non-empty, this goes before the app store URL in the Twitter and Line share text.
     */
    private String mShareMessage;
    /**
     * Receives chapter taps. Taps do nothing while it is null.
     */
    private OnClickItem mOnClickItem;

    public SpecialListAdapter(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Replaces every chapter row and redraws the list. The header and error rows depend on their
     * own fields, so they stay as they are. A null list throws from ArrayList.addAll.
     */
    public void addData(List<MGLightContentsListItem> chapterItems) {
        mChapterItems.clear();
        mChapterItems.addAll(chapterItems);
        notifyDataSetChanged();
    }

    public void addSpecialCollection(SpecialCollection specialCollection) {
        // The old state is read before assigning, so the notify call matches whether the header
        // row already existed.
        boolean hadHeader = mSpecialCollection != null;
        mSpecialCollection = specialCollection;
        // The first collection inserts the header row at 0 above the chapters; a later one only
        // changes it.
        if (hadHeader) {
            // The payload true is delivered only to the three-argument onBindViewHolder, which
            // this adapter does not override, so the whole header rebinds.
            notifyItemChanged(0, true);
        } else {
            notifyItemInserted(0);
        }
    }

    public void addErrorMessage(String errorMessage) {
        // getItemCount is read after the assignment, so it already counts the error row and
        // getItemCount() - 1 is that row's position. For example, 5 chapters plus a header give 7
        // rows, and the error row is inserted at 6.
        boolean hadError = mErrorMessage != null;
        mErrorMessage = errorMessage;
        // The first message inserts the error row at the end; a later one only changes it.
        if (hadError) {
            notifyItemChanged(getItemCount() - 1);
        } else {
            notifyItemInserted(getItemCount() - 1);
        }
    }

    public void removeErrorMessage() {
        boolean hadError = mErrorMessage != null;
        // Once the field is cleared, getItemCount() is one smaller, which equals the position the
        // error row had. For example, 7 rows become 6, and row 6 is reported removed.
        mErrorMessage = null;
        if (hadError) {
            notifyItemRemoved(getItemCount());
        }
    }

    /**
     * Appends to the existing chapters instead of replacing them. A null list is ignored here,
     * while addData would throw.
     */
    public void updateData(List<MGLightContentsListItem> chapterItems) {
        if (chapterItems == null) {
            return;
        }
        mChapterItems.addAll(chapterItems);
        notifyDataSetChanged();
    }

    /**
     * Triggers no redraw; call notifyDataSet afterwards for visible rows to pick up the new read
     * state.
     */
    void setAlreadyReadList(List<String> alreadyReadList) {
        mAlreadyReadList = alreadyReadList;
    }

    /**
     * Removes only the chapter rows. The header and error rows are still counted afterwards.
     */
    public void clearData() {
        mChapterItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_header_special_collection, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == TYPE_CONTENT) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_special, parent, false);
            return new ContentViewHolder(view);
        } else {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_special_collection_error,parent,false);
            return new ErrorViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == TYPE_HEADER) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTopTitle.setText(mSpecialCollection.title);
            headerHolder.tvDescription.setText(mSpecialCollection.description);
            // Clears the previous image and restores wrap-content height, so a rebind starts from
            // an empty view that the new load then sizes.
            headerHolder.imgHeader.setImageDrawable(null);
            headerHolder.imgHeader.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            Glide.with(mContext)
                    .load(mSpecialCollection.mainImageUrl)
                    .listener(new RequestListener() {
                        @Override
                        public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                            // Returning false lets Glide go on with its own failure handling after
                            // the view is hidden.
                            headerHolder.imgHeader.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public final boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // The casts rely on into(ImageView) producing a
                            // GlideDrawableImageViewTarget that delivers GlideDrawable resources.
                            GlideDrawable drawable = (GlideDrawable) resource;
                            headerHolder.imgHeader.setVisibility(View.VISIBLE);
                            GlideDrawableImageViewTarget imageViewTarget = (GlideDrawableImageViewTarget) target;
                            ImageView thumbnailImageView = (ImageView) imageViewTarget.getView();

                            int width = thumbnailImageView.getMeasuredWidth();
                            // Keeps the image's aspect ratio at the view's measured width, with
                            // integer division. For example, a width of 1080 and a 600x400 image
                            // give 1080*400/600 = 720.
                            int height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();

                            // A layout pass is requested only when the height actually changes.
                            if (thumbnailImageView.getLayoutParams().height != height) {
                                thumbnailImageView.getLayoutParams().height = height;
                                thumbnailImageView.requestLayout();
                            }
                            // Returning false lets Glide put the drawable into the target itself.
                            return false;
                        }

                    }).diskCacheStrategy(DiskCacheStrategy.ALL).into(headerHolder.imgHeader);
            headerHolder.btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String appStoreUrl = mContext.getString(R.string.share_app_store_url);
                    // Twitter and Line get the share message, a newline and the URL, or the URL
                    // alone when the message is null or empty. Facebook gets only the URL.
                    String twitterShareMessage = Strings.isNullOrEmpty(mShareMessage) ?
                            appStoreUrl : mShareMessage + "\n" + appStoreUrl;
                    Bitmap imageToShare = null;

                    // Only a bitmap-backed drawable can be attached. While the image is loading or
                    // after a failed load, the share goes out without an image.
                    Drawable drawable = headerHolder.imgHeader.getDrawable();
                    if (null != drawable && drawable instanceof GlideBitmapDrawable) {
                        GlideBitmapDrawable glideBitmapDrawable = (GlideBitmapDrawable) drawable;
                        imageToShare = glideBitmapDrawable.getBitmap();
                    }

                    showShareDialog(twitterShareMessage, appStoreUrl, imageToShare);
                }
            });
        } else if (holder.getItemViewType() == TYPE_CONTENT) {
            MGLightContentsListItem mgLightContentsListItem = null;

            // With a header, row positions are one ahead of list indexes, so position 3 reads
            // chapter 2.
            if (mSpecialCollection == null) {
                mgLightContentsListItem = mChapterItems.get(position);
            } else {
                mgLightContentsListItem = mChapterItems.get(position - 1);
            }
            ContentViewHolder holder1 = (ContentViewHolder) holder;
            holder1.title.setText(mgLightContentsListItem.getName());
            holder1.tvWorkTitle.setText(mgLightContentsListItem.extraInfo);

            // A name containing a space is split at its first space. For example, "Vol 3 Start"
            // shows "Vol" as the title and "3 Start" as the name. Otherwise the whole name is the
            // title and the name line is cleared.
            String[] name = getName(mgLightContentsListItem.getName());
            if (name != null) {
                holder1.title.setText(name[0]);
                holder1.name.setText(name[1]);
            } else {
                holder1.title.setText(mgLightContentsListItem.getName());
                holder1.name.setText("");
            }

            // The item's isChecked flag is refreshed from the read list each time the row binds.
            mgLightContentsListItem.isChecked = hasAlreadyRead(mAlreadyReadList, mgLightContentsListItem.getShortId(), mgLightContentsListItem.volumeNumber);

            // Any price other than null or "0" shows the buy button; null or "0" shows the free
            // button.
            if (mgLightContentsListItem.getPrice() != null &&
                    !mgLightContentsListItem.getPrice().equals("0")) {
                holder1.btnFree.setVisibility(View.GONE);
                holder1.btnBuy.setVisibility(View.VISIBLE);
            } else {
                holder1.btnFree.setVisibility(View.VISIBLE);
                holder1.btnBuy.setVisibility(View.GONE);
            }
            holder1.tvPrice.setText("" + mgLightContentsListItem.getPrice());

            Glide.with(mContext).load(mgLightContentsListItem.titleKey).into(holder1.imgEpisode);

            // Both branches set the background on every bind, so a recycled holder never keeps the
            // previous row's read style.
            if (hasAlreadyRead(mAlreadyReadList, mgLightContentsListItem.getShortId(), mgLightContentsListItem.volumeNumber)) {
                holder1.rlBackground.setBackgroundResource(R.drawable.series_screen_already_read_episode_selector);
            } else {
                holder1.rlBackground.setBackgroundColor(Color.WHITE);
            }

        } else {
            ErrorViewHolder errorViewHolder = (ErrorViewHolder) holder;
            if (mErrorMessage != null) {
                errorViewHolder.tvMessError.setText(mErrorMessage);
                errorViewHolder.tvMessError.setVisibility(View.VISIBLE);
            } else {
                errorViewHolder.tvMessError.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a list dialog from R.array.default_share_sns, whose entry order must match the
     * switch. Index 0 shares text and image to Twitter, 1 shares the URL to Facebook, 2 shares the
     * text to Line, and any other index does nothing.
     */
    private void showShareDialog(final String messageForTwitter,
                                 final String messageForFacebook,
                                 final Bitmap imageToShare) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        TextView title = new TextView(mContext);
        title.setText(mContext.getString(R.string.series_share_dialog_title_text));
        title.setTextColor(mContext.getResources().getColor(R.color.default_listview_divider));
        // Padding values are in raw pixels.
        title.setPadding(50, 30, 0, 30);
        builder.setCustomTitle(title);
        builder.setItems(R.array.default_share_sns, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case 0:
                        ShareUtils.shareToTwitter(mContext,messageForTwitter, imageToShare);
                        break;
                    case 1:
                        ShareUtils.shareToFacebook(mContext,messageForFacebook);
                        break;
                    case 2:
                        ShareUtils.shareToLine(mContext,messageForTwitter);
                        break;
                }
            }
        });
        // The dialog has to be shown before findViewById, because its views exist only after
        // show().
        AlertDialog shareDialog = builder.show();
        // Finds the platform title divider by its resource name, then makes it transparent and 1
        // pixel high. The cast assumes its parent is a LinearLayout.
        View lineAboveTitle = shareDialog.findViewById(shareDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
        lineAboveTitle.setBackgroundColor(mContext.getResources().getColor(R.color.clear));
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lineAboveTitle.getLayoutParams();
        layoutParams.height = 1;
        lineAboveTitle.setLayoutParams(layoutParams);

        MGDialogManager.setBackKeyListener(shareDialog);
        MGDialogManager.registerDialogContext(shareDialog, mContext);
    }


    @Override
    public int getItemCount() {
        int size = mChapterItems.size();
        if(mSpecialCollection != null) {
            size++;
        }
        if(mErrorMessage != null) {
            size++;
        }
        return size;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == TYPE_HEADER && mSpecialCollection != null) {
            return TYPE_HEADER;
        } else if(position == getItemCount()-1 && mErrorMessage != null) {
            return TYPE_ERROR;
        } else {
            return TYPE_CONTENT;
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTopTitle;
        private TextView tvDescription;
        private ImageView imgHeader;
        private Button btnShare;
        public HeaderViewHolder(View itemView) {
            super(itemView);
            tvTopTitle = itemView.findViewById(R.id.top_title);
            imgHeader = itemView.findViewById(R.id.image);
            btnShare = itemView.findViewById(R.id.btn_share);
            tvDescription = itemView.findViewById(R.id.description);
        }
    }

    /**
     * One click handler serves the free button, the buy button and the row background.
     */
    public class ContentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView title;
        private ImageView imgEpisode;
        private TextView name;
        private TextView tvFree;
        private TextView tvPrice;
        private LinearLayout btnFree;
        private LinearLayout btnBuy;
        private RelativeLayout rlBackground;
        private TextView tvWorkTitle;

        public ContentViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_title);
            imgEpisode = itemView.findViewById(R.id.img_episode);
            name = itemView.findViewById(R.id.tv_name);
            btnBuy = itemView.findViewById(R.id.btn_buy);
            btnFree = itemView.findViewById(R.id.btn_free);
            tvPrice = itemView.findViewById(R.id.tv_price);
            rlBackground = itemView.findViewById(R.id.rl_bg_item);
            tvFree = itemView.findViewById(R.id.tv_free);
            tvWorkTitle = itemView.findViewById(R.id.tv_work_title);

            btnFree.setOnClickListener(this);
            btnBuy.setOnClickListener(this);
            rlBackground.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mOnClickItem != null) {
                // the header row only shifts positions when it is shown
                int position = mSpecialCollection == null ? getAdapterPosition() : getAdapterPosition() - 1;
                // The position is read at click time, so a row that moved after binding still
                // reports its current chapter.
                mOnClickItem.onItemClick(mChapterItems.get(position));
            }
        }
    }

    public class ErrorViewHolder extends RecyclerView.ViewHolder {
        private TextView tvMessError;

        public ErrorViewHolder(View itemView) {
            super(itemView);
            tvMessError = itemView.findViewById(R.id.error_message_view);
        }
    }

    /**
     * Redraws every row after a change that sends no notification of its own, such as
     * setAlreadyReadList.
     */
    public void notifyDataSet() {
        notifyDataSetChanged();
    }

    /**
     * split with limit 2 yields at most two parts, so "a b c" gives "a" and "b c". Null or empty
     * titles, and titles without a space, give null.
     */
    public String[] getName(String title) {
        if (!TextUtils.isEmpty(title) && title.contains(" ")) {
            return title.split(" ", 2);
        } else {
            return null;
        }
    }

    public void setOnClickItem(OnClickItem onClickItem) {
        this.mOnClickItem = onClickItem;
    }

    /**
     * Receives the chapter item behind a tapped free button, buy button or row background.
     */
    public interface OnClickItem {

        /**
         * Called when user clicks an item
         */
        void onItemClick(MGLightContentsListItem mgLightContentsListItem);
    }

    /**
     * True when any entry equals productId. A null or empty list gives false.
     */
    private boolean hasAlreadyRead(List<String> readEpisodeList, String productId, int readDate){
        if (readEpisodeList == null || readEpisodeList.size() <= 0){
            return false;
        }
        for (String readEpisode: readEpisodeList) {
            if (readEpisode.equals(productId)) {
                return true;
            }
        }
        return false;
    }
}
