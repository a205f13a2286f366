/*
 * Backs the episode list of the series screen with one mixed item list: EpisodeItem rows, an
 * Integer 2 marker for footer spacing, and ErrorViewItem rows. getItemViewType maps each object to
 * a type number, and getView inflates or reuses a row by checking the recycled view's root id.
 * Episode rows show the cover, title, read background, coin reward, release date, NEW label and
 * price. A tap either opens the item's external link and marks it read, or offers the contentId to
 * the click listener, falling back to a rights sync and the billing flow through SeriesCommon. The
 * owner supplies readEpisodeIds and calls the add and remove methods, each of which notifies the
 * list.
 */
package com.talbeza.android.sh_naruto.store;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.BrowserStarter;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_naruto.store.model.EpisodeItem;
import com.talbeza.android.sh_naruto.util.StringUtils;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;

/**
 * 連載系 フルメニュー TOP画面のエピソード一覧のAdapter
 */
public class SeriesBaseAdapter extends BaseAdapter {
    final Context context;
    protected SeriesCommon seriesCommon;
    /**
     * Holds objects of several kinds; an Integer entry is its own view type, so the value 2 marks
     * the footer.
     */
    protected final List<Object> items = new ArrayList<>();

    /**
     * Gets the first chance to handle an episode tap; returning true stops the billing flow.
     */
    OnItemClickListener itemClickListener;

    public SeriesBaseAdapter(Context context, OnItemClickListener itemClickListener, SeriesCommon common) {
        this.context = context;

        this.itemClickListener = itemClickListener;

        seriesCommon = common;
    }

    /******************************************************************
     * エラーメッセージ表示等メインリストに付加的な表示を行う用 ここから
     */

    /** リストにエラーメッセージを表示する。
     * @param resId メッセージリソースID
     */
    final void showErrorResource(int resId) {
        showError(context.getString(resId));
    }

    /** リストにエラーメッセージを表示する。
     * @param text エラーメッセージ
     */
    private void showError(String text) {
        // Clearing first drops episodes and the footer, so after this call the list holds one
        // error row.
        items.clear();
        items.add(new ErrorViewItem(text));
        notifyDataSetChanged();
    }


    /** エラー表示を削除 */
    final void removeErrorItems() {
        // Removing through the iterator avoids a ConcurrentModificationException during the loop.
        for (Iterator<Object> iterator = items.iterator(); iterator.hasNext();) {
            Object item = iterator.next();
            if (item instanceof ErrorViewItem) {
                iterator.remove();
            }
        }
        notifyDataSetChanged();
    }

    /** [list_item_series_footer_spacing]を追加 */
    final void addFooterSpacing() {
        // contains(2) autoboxes to Integer 2 and compares with equals, so at most one footer
        // marker is added.
        if (items.contains(2)) {
            //すでにあるので何もしない。
            return;
        }

        //フッタを追加する
        items.add(2);
        notifyDataSetChanged();
    }

    /** [list_item_series_footer_spacing]を削除 */
    final void removeFooterSpacing() {
        if (!items.contains(2)) {
            //すでに無いので何もしない。
            return;
        }

        //フッタを削除する
        int del = items.indexOf(2);
        items.remove(del);
        notifyDataSetChanged();
    }

    /******************************************************************
     * エラーメッセージ表示等メインリストに付加的な表示を行う用 ここまで
     */
    @Override
    public int getItemViewType(int position) {
        // A null here means the position is out of range, because getItem returns null for
        // positions outside the list.
        Object item = getItem(position);
        if (item == null) {
            Log.e("PUBLIS", "SeriesBaseAdapter:getItemViewType() no item. position = " + position);
            //フォールバック
            return 0;
        }
        // An Integer returns its own value, so the footer marker 2 becomes view type 2.
        if (item instanceof Integer) {
            return ((Integer) item);
        }
        if (item instanceof EpisodeItem) {
            return 1;
        }
        if (item instanceof ErrorViewItem) {
            return 3;
        }
        Log.e("PUBLIS", "SeriesBaseAdapter:getItemViewType() Unknown ViewType. position = " + position);
        //フォールバック
        return 0;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions return null, so callers never get an IndexOutOfBoundsException.
        if (position < 0 || position >= getCount()) {
            return null;
        } else {
            return items.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids are not stable when items are inserted or
        // removed.
        return position;
    }

    static class ErrorViewHolder {
        final TextView text;
        final ImageView image;

        public ErrorViewHolder(View view) {
            text = (TextView) view.findViewById(R.id.error_text);
            image = (ImageView) view.findViewById(R.id.error_image);
        }
    }

    static class ErrorViewItem {
        public final String text;
        public final int imageResId;

        /**
         * @param text String as a text message.
         */
        public ErrorViewItem(String text) {
            this.text = text;
            // This constructor always sets -1, so error rows built through it show text only and
            // getView hides the image.
            this.imageResId = -1;
        }
    }

    //既読エピソードのcontentId一覧
    List<String> readEpisodeIds = null;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        switch (type) {
            case 3: { // エラー表示
                ErrorViewHolder errorViewHolder;
                // Recycled views can come from a row of another type, so the root id decides
                // whether to reuse the view or inflate a new one.
                if (convertView == null || (convertView.getId() != R.id.store_error_view)) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.store_error_view, parent, false);
                    errorViewHolder = new ErrorViewHolder(convertView);
                    convertView.setTag(errorViewHolder);
                } else {
                    errorViewHolder = (ErrorViewHolder) convertView.getTag();
                }

                ErrorViewItem item = (ErrorViewItem) getItem(position);

                errorViewHolder.text.setText(item.text);
                // A negative resource id hides the image view; otherwise the drawable is loaded
                // from resources.
                if(item.imageResId < 0) {
                    errorViewHolder.image.setVisibility(View.GONE);
                }
                else {
                    Resources res = context.getResources();
                    Drawable errorDrawable = res.getDrawable(item.imageResId);
                    errorViewHolder.image.setImageDrawable(errorDrawable);
                }

                break;
            }
            case 1: { // エピソード情報表示
                EpisodeItemViewHolder episodeItemViewHolder;
                if (convertView == null || convertView.getId() != R.id.list_item_series_episode) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.list_item_series_episode, parent, false);
                    episodeItemViewHolder = new EpisodeItemViewHolder(convertView);
                    convertView.setTag(episodeItemViewHolder);
                } else {
                    episodeItemViewHolder = (EpisodeItemViewHolder) convertView.getTag();
                }

                final EpisodeItem item = (EpisodeItem) getItem(position);

                // エピソードのカバー画像を設定し、エピソードタイトルや価格をラベル類に設定する
                episodeItemViewHolder.cover.setImageBitmap(null);
                episodeItemViewHolder.cover.setImageDrawable(null);
                if(item.coverImageUrl != null){
                    //商品ページカバー画像
                    seriesCommon.loadImageIntoView(context, episodeItemViewHolder.cover, item.coverImageUrl);
                }
                else {
                    episodeItemViewHolder.cover.setImageResource(item.coverResId);
                }
                episodeItemViewHolder.title.setText(item.title);

                // セルをクリックした際の処理を設定する
                episodeItemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps are ignored while SeriesCommon is processing or a viewer is
                        // starting.
                        if (seriesCommon.isProcessing ||  StoreUtils.isViewerStarting()) {
                            return;
                        }
                        // An external link skips billing: http and https links open the default
                        // browser, other schemes go to ExtensionSchemeUtils, and in both cases the
                        // episode is saved as read before returning.
                        if(item.externalUrl != null && item.externalUrl.length() != 0){
                            //外部ストアへのリンクのため、BrowserStarterを利用して遷移する。
                            if (item.externalUrl.startsWith("http://") || item.externalUrl.startsWith("https://")) {
                                BrowserStarter.startDefaultBrowser(context, item.externalUrl, null);
                            } else {
                                ExtensionSchemeUtils.canHandleUri(context, item.externalUrl);
                            }
                            //リンク先に遷移するcontentIdを既読にする。
                            seriesCommon.database.saveAlreadyReadContent(item.contentId, seriesCommon.userCode);
                            return;
                        }
                        boolean ret = false;

                        // A listener that returns true consumes the tap; otherwise purchased
                        // rights are synced and then the billing flow starts for this contentId.
                        if(itemClickListener != null) {
                            ret = itemClickListener.onItemClick(item.contentId);
                            if(ret) {
                                return;
                            }
                        }

                        seriesCommon.syncPurchasedRights();
                        seriesCommon.startBillingFlow(item.contentId, null, null);
                    }
                });

                // 既読の場合は背景を変更する
                String contentId = item.contentId;
                // Read state is checked by contentId and decides between the read-episode
                // background selector and no background.
                boolean isRead = (readEpisodeIds == null) ? false : readEpisodeIds.contains(contentId);
                if (isRead) {
                    episodeItemViewHolder.cell.setBackgroundResource(R.drawable.series_screen_already_read_episode_selector);
                } else {
                    episodeItemViewHolder.cell.setBackgroundDrawable(null);
                }

                // External-store rows hide the coin, date, NEW and price views, and internal rows
                // set each of them again, so recycled rows never keep stale visibility.
                if(item.externalUrl != null && item.externalUrl.length() != 0){
                    //外部ストアラベル。コイン、公開日、NEWラベル、価格を非表示にする
                    episodeItemViewHolder.getCoinText.setVisibility(View.GONE);
                    episodeItemViewHolder.releaseDate.setVisibility(View.GONE);
                    episodeItemViewHolder.newLabel.setVisibility(View.GONE);
                    episodeItemViewHolder.priceButton.setVisibility(View.GONE);
                }
                else {//内部ストアラベル
                    // The coin text appears only for a positive count, formatted through
                    // StringUtils.formatInteger.
                    if(item.getCoinCount > 0) {
                        episodeItemViewHolder.getCoinText.setVisibility(View.VISIBLE);
                        episodeItemViewHolder.getCoinText.setText(String.format(context.getString(R.string.string_format_get_coin), StringUtils.formatInteger(item.getCoinCount)));
                    }else {
                        episodeItemViewHolder.getCoinText.setVisibility(View.GONE);
                    }

                    //エピソードの公開日を設定する（日付文字列から先頭の0を除いた年月日を指定フォーマットで設定）
                    if(item.releaseDate != null && !item.releaseDate.isEmpty()) {
                        // An empty or null date makes the view INVISIBLE rather than GONE, so it
                        // keeps its space. Otherwise the text before "T" is split on "-": a month
                        // "07" becomes "7" while "12" stays "12", and only the first zero is
                        // dropped, so "00" becomes "0". The date part needs at least three pieces,
                        // or the array index fails.
                        episodeItemViewHolder.releaseDate.setVisibility(View.VISIBLE);
                        String[] pubDate = item.releaseDate.split("T", 0);

                        StringBuilder sb = new StringBuilder();
                        String fmt = context.getString(R.string.string_format_update_notification_date);
                        // The Formatter writes into sb, so its toString returns the formatted
                        // date.
                        Formatter formatter = new Formatter(sb);
                        String[] pubWord = pubDate[0].split("-", 0);
                        String month = pubWord[1].startsWith("0") ? pubWord[1].substring(pubWord[1].indexOf("0") + 1) : pubWord[1];
                        String day = pubWord[2].startsWith("0") ? pubWord[2].substring(pubWord[2].indexOf("0") + 1) : pubWord[2];
                        formatter.format(fmt, pubWord[0], month, day);
                        episodeItemViewHolder.releaseDate.setText(formatter.toString());
                    }else{
                        //公開日が無い物は非表示にする。
                        episodeItemViewHolder.releaseDate.setVisibility(View.INVISIBLE);
                    }

                    // NEWラベルの表示を設定する
                    if(item.isNew){
                        episodeItemViewHolder.newLabel.setVisibility(View.VISIBLE);
                    }else{
                        episodeItemViewHolder.newLabel.setVisibility(View.GONE);
                    }

                    // エピソードの価格や無料フラグから、セルに表示する金額文言を決定して設定する
                    episodeItemViewHolder.priceButton.setVisibility(View.VISIBLE);
                    // A price of zero or less, or the isFree flag, shows the free text; for
                    // example, price 0 with isFree false still shows free.
                    boolean isNoPrice = (item.price <= 0);
                    if (isNoPrice || item.isFree) {
                        episodeItemViewHolder.priceButton.setText(context.getString(R.string.free_price_text));
                    } else {
                        episodeItemViewHolder.priceButton.setText(String.format(context.getString(R.string.coin_price), StringUtils.formatInteger(item.price)));
                    }
                }
                break;
            }
            case 2: // フッタ部分のスペーシング用
                // The footer row has no holder; it is inflated only when the recycled view is not
                // already a footer.
                if (convertView == null || convertView.getId() != R.id.list_item_series_footer_spacing) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.list_item_series_footer_spacing, parent, false);
                }
                break;
            // Unknown types return convertView as passed in, which may be null.
            default:
                // この場合は何も表示しない
                Log.e("PUBLIS", "SeriesBaseAdapter:getView() non-supported view type : " + type);
        }

        return convertView;
    }

    public final void addEpisode(EpisodeItem item){
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * Keeps error rows and the footer marker in their original order and drops only EpisodeItem
     * entries.
     */
    public final void removeEpisodes(){
        //元の情報からEpisode以外をすべて残し、Episodeを削除する。
        List<Object> removedItems = new ArrayList<>();
        for(Object object : items){
            if(!(object instanceof EpisodeItem)){
                removedItems.add(object);
            }
        }
        items.clear();
        items.addAll(removedItems);
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        /**
         * Returns true when the click is handled, which stops the adapter's default billing flow.
         */
        boolean onItemClick(String contentId);
    }

    static class EpisodeItemViewHolder {
        View itemView;
        ImageView cover;
        TextView title;
        TextView releaseDate;
        Button priceButton;
        View cell;
        TextView getCoinText;
        ImageView newLabel;

        /**
         * Looks up every child view once so that recycled rows can be rebound without calling
         * findViewById again.
         */
        EpisodeItemViewHolder(View view) {
            itemView = view;
            cover = (ImageView) view.findViewById(R.id.detail_episode_item_cover);
            title = (TextView) view.findViewById(R.id.detail_episode_item_title);
            releaseDate = (TextView) view.findViewById(R.id.detail_episode_item_release_date);
            priceButton = (Button) view.findViewById(R.id.detail_episode_item_price_button);
            cell = view.findViewById(R.id.detail_episode_item_cell);
            getCoinText = (TextView) view.findViewById(R.id.detail_episode_item_get_coin);
            newLabel = (ImageView) view.findViewById(R.id.detail_episode_item_new_label);
        }
    }
}
