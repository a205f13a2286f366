/*
 * Binds series episodes to list rows. Each row shows the subtitle text, a cover image, a free
 * marker and a read-state background, and a click handler sends the user to the viewer or to
 * purchase. Covers are loaded lazily through loadVisibleImage. When setScrollState has recorded a
 * scroll position, only rows in a window of visibleCount rows from it trigger a load. Every cover
 * bound is kept in coverImages so clear() can recycle the bitmaps. The context must be a
 * SeriesScreenActivity: the constructor casts it to Activity and the click handler casts it
 * further.
 */
package com.talbeza.android.sh_naruto.series;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.WorksInfo;
import com.talbeza.android.sh_naruto.store.StoreUtils;
import com.talbeza.android.sh_naruto.store.topscreen.chapter.ReadingChapter;
import com.talbeza.android.sh_naruto.store.view.CoverImageView;
import com.talbeza.android.sh_naruto.viewer.common.ViewerUtil;

import java.util.ArrayList;
import java.util.List;

public class SeriesEpisodeAdapter extends ArrayAdapter<WorksInfo.EpisodeData> {
    private LayoutInflater inflater = null;
    private int itemLayoutId;
    private List<WorksInfo.EpisodeData> episodes;
    private List<String> downloadableList;
    private boolean scrollDown;
    /**
     * -1 means no window, so every row bound loads its image.
     */
    private int scrollPosition = -1;
    /**
     * Number of rows of imageHeight that fit on the screen, plus one.
     */
    private int visibleCount;
    /**
     * Row image height: 62 dp converted to pixels and rounded.
     */
    final int imageHeight;
    /**
     * The whole display from (0, 0). Covers whose on-screen rectangle lies fully inside it are
     * loaded; others are released.
     */
    Rect visibleRect = null;
    /**
     * readingId and readingFlag are passed to ReadingChapter.isFreeChapter to decide whether a
     * chapter counts as read.
     */
    int readingId = 0;
    boolean readingFlag = true;
    /**
     * Content IDs already read, matched by their last 11 characters; null or empty disables that
     * matching.
     */
    List<String> readIds;
    /**
     * Grows by one each time a row is inflated and is emptied only by clear().
     */
    List<CoverImageView> coverImages;

    public SeriesEpisodeAdapter(Context context, List<WorksInfo.EpisodeData> episodes, List<String> downloadableList) {
        super(context, R.layout.series_episode_item, episodes);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.itemLayoutId = R.layout.series_episode_item;
        this.episodes = episodes;
        this.downloadableList = downloadableList;
        this.coverImages = new ArrayList<>();

        Point point = new Point();
        ((Activity)context).getWindowManager().getDefaultDisplay().getSize(point);
        visibleRect = new Rect();
        visibleRect.set(0, 0, point.x, point.y);

        final float scale = context.getResources().getDisplayMetrics().density;
        // For example, density 2.0 gives (int) 124.5 = 124 pixels, and a 1920-pixel-high screen
        // gives 1920 / 124 + 1 = 16 visible rows.
        imageHeight = (int) (62 * scale + 0.5f);
        visibleCount = visibleRect.height() / imageHeight + 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SeriesEpisodeListItemView view;
        final WorksInfo.EpisodeData episode = this.episodes.get(position);

        // Text, image and click handling are bound only when a row is inflated. A convertView is
        // reused only for the episode it was bound to, apart from the read marking below.
        if (convertView == null || convertView.getTag() != episode) {
            // 新規作成の場合
            view = (SeriesEpisodeListItemView) inflater.inflate(itemLayoutId, null);
            view.setTag(episode);
            view.setDownloadableList(this.downloadableList);
            if (episode != null) {
                // With two or more space-separated parts, the first fills the volume text and the
                // second the intro. Otherwise the work title fills the volume text and the intro
                // is left as inflated.
                String[] strSet = SeriesEpisodeListItemView.splitBySpace(episode.subTitle);
                if (strSet != null && strSet.length > 1) {
                    view.volumeView.setText(strSet[0]);
                    view.introView.setText(strSet[1]);
                } else {
                    view.volumeView.setText(episode.workTitle);
                }

                // A known online item lets the cover load through refreshImage; otherwise the
                // cover URL is stored in the tag that loadVisibleImage hands to LoadImageTask.
                final MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(episode.contentId);
                if (item != null) {
                    view.coverView.setAnimationEnabled(true);
                    view.coverView.contentsItem = item;
                } else {
                    view.coverView.setTag(R.id.hadanan_image_url, episode.coverUrl);
                }

                // The free marker shows for a zero price or for content in the downloadable list.
                // It is only ever turned on here, which is enough because these rows are freshly
                // inflated.
                if (episode.priceInCoin == 0) {
                    view.freeIcon.setVisibility(View.VISIBLE);
                }
                if (SeriesUtils.isInList(view.downloadableList, episode.contentId)) {
                    view.freeIcon.setVisibility(View.VISIBLE);
                }

                // For example, with scrollPosition 10 and visibleCount 16, scrolling down loads
                // rows 10 to 26. Scrolling up loads rows -6 to 10, which in practice means 0 to
                // 10.
                boolean canShowImage = false;
                if (this.scrollPosition == -1) {
                    canShowImage = true; //スクロール位置指定なし(通常モード)
                } else if (this.scrollDown && this.scrollPosition <= position &&
                    position <= this.scrollPosition + this.visibleCount) //下スクロールなら、指定位置から表示件数分
                {
                    canShowImage = true;
                } else if (!this.scrollDown &&
                    this.scrollPosition - this.visibleCount <= position &&
                    position <= this.scrollPosition) {
                    canShowImage = true;
                }

                if (canShowImage) {
                    loadVisibleImage(view.coverView, this.visibleRect, this.imageHeight);
                    // Binding the last row inside the window clears the window, so later binds
                    // load every image again.
                    if (position == this.episodes.size() - 1) {
                        this.scrollPosition = -1; //スクロール最下部に来たらすべての画像をロードしたのでリセット
                    }
                }
                this.coverImages.add(view.coverView);
                final SeriesEpisodeListItemView clickedView = view;

                view.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks are ignored while a purchase is in progress or the viewer is
                        // starting.
                        if (((SeriesScreenActivity) getContext()).isPurchasing || StoreUtils.isViewerStarting()) {
                            return;
                        }
                        final String bookShelfContentId = SeriesUtils.toFreeWorkId(episode.contentId);
                        ((SeriesScreenActivity) getContext()).verifyViewingRights();

                        MGDatabaseManager db = ((SeriesScreenActivity) getContext()).databaseManager;
                        String wContentId = ViewerUtil.getCanceledPpvContentId(db);
                        // A recently cancelled pay-per-view content takes priority. Its rights ID
                        // is parsed with Integer.valueOf, which throws on a non-numeric value. The
                        // episode opens under the bookshelf ID if it is downloadable, or under its
                        // own ID otherwise.
                        if (wContentId != null) {           //解約したばかりの作品である場合
                            int ppvServerId = Integer.valueOf(ViewerUtil.getCanceledPpvRightsId(db));
                            String contentId;
                            if (SeriesUtils.isInList(SeriesEpisodeAdapter.this.downloadableList, episode.contentId)) {
                                contentId = bookShelfContentId;
                            } else {
                                contentId = episode.contentId;
                            }

                            ((SeriesScreenActivity) getContext()).requestEpisodeOpen(wContentId, contentId, null, ppvServerId,episode,clickedView);

                        } else {            // 通常の場合
                            // Downloadable episodes show an advertisement and open in the viewer
                            // under the bookshelf ID; all others go to the billing confirmation.
                            if (SeriesUtils.isInList(SeriesEpisodeAdapter.this.downloadableList, episode.contentId)) {
                                ViewerUtil.showAdvertisement(((SeriesScreenActivity) getContext()).databaseManager);
                                ((SeriesScreenActivity) getContext()).prepareViewer(bookShelfContentId, -2);
                            } else {
                                ((SeriesScreenActivity) getContext()).prepareBillingConfirm(null,episode,clickedView);
                            }
                        }
                    }
                });
            }
        } else {
            view = (SeriesEpisodeListItemView) convertView;
        }
        // This runs for both new and reused rows, so a row reused for its own episode still picks
        // up newly read state.
        if (null != episode) {
            List<String> ids = this.readIds;
            String id = episode.contentId;
            int chapterNo = episode.serialVolume;
            boolean alreadyRead = ReadingChapter.isFreeChapter(readingId, chapterNo, readingFlag);
            // IDs containing "SHSA_MG" skip suffix matching. The others must be at least 11
            // characters long, or substring throws. For example, an ID ending in "0123456789X"
            // counts as read when any read ID contains that 11-character tail.
            if (!alreadyRead && ids != null && ids.size() > 0 && !id.contains("SHSA_MG")) {
                // 末尾11文字を含む既読IDがあれば既読とみなす
                String idSuffix = id.substring(id.length() - 11);
                for (String readId : ids) {
                    if (readId.contains(idSuffix)) {
                        alreadyRead = true;
                        break;
                    }
                }
            }
            // The read background is only ever applied, never reset to unread.
            if (alreadyRead) {
                view.backgroundLayout.setBackground(view.getResources().getDrawable(R.drawable.series_screen_already_read_episode_selector));
            }
        }
        return view;
    }

    @Override
    public void clear() {
        super.clear();
        for(ImageView view : this.coverImages){
            Bitmap bitmap = (Bitmap)view.getTag(R.id.hadanan_image_data);
            if(bitmap != null){
                bitmap.recycle(); //画像解放
                view.setTag(R.id.hadanan_image_data,null);
                view.setTag(R.id.hadanan_image_url,null);
            }
            view.setImageDrawable(null);
        }
        coverImages.clear();
    }

    /**
     * Inflates a row without binding any episode to it.
     */
    public final View newItemView() {
        return (SeriesEpisodeListItemView) inflater.inflate(this.itemLayoutId, null);
    }

    /**
     * The window applies to rows inflated from now on, until the last row is bound or this is
     * called with -1.
     */
    public final void setScrollState(int position, boolean down) {
        this.scrollPosition = position;
        this.scrollDown = down;
    }

    /**
     * A cover fully inside root with no drawable is loaded. A cover not fully inside root that
     * still has a drawable is released. Anything else is left unchanged.
     */
    static void loadVisibleImage(CoverImageView imageView, Rect root, int imageHeight) {

        Rect target = new Rect();
        imageView.getGlobalVisibleRect(target);

        if (root.contains(target) && imageView.getDrawable() == null) {
            if(imageView.contentsItem != null){
                imageView.refreshImage();
            }else{
                String url = (String) imageView.getTag(R.id.hadanan_image_url);
                if (url != null) {
                    // The URL tag is cleared before the task starts, so repeated calls do not
                    // start a second download. LoadImageTask puts it back only when the download
                    // succeeds, so a failed download is not retried.
                    imageView.setTag(R.id.hadanan_image_url, null); //同じ画像のロードを繰り返さないように
                    new LoadImageTask(imageView, null,
                        imageHeight).execute(new String[]{url});
                }
            }
        } else if (!root.contains(target) && imageView.getDrawable() != null) {
            // Only bitmaps tagged by LoadImageTask are recycled; a drawable without that tag is
            // just detached.
            Bitmap bitmap = (Bitmap)imageView.getTag(R.id.hadanan_image_data);
            if(bitmap != null){
                bitmap.recycle(); //画像解放
                imageView.setTag(R.id.hadanan_image_data,null);
            }
            imageView.setImageBitmap(null);
            imageView.setImageDrawable(null);
        }
    }

}
