/*
 * Builds the daily-episode area of the store top screen. bindEpisodes refreshes the mode button
 * image, looks up the grid inside a container set from outside, and adds one child view per
 * episode to a two-column GridLayout. Four static helpers pick each child's column, span and row
 * from the list size and index, and a row counter carried through the loop links them. Clicking an
 * episode saves the current daily work token in preferences and asks the top view's main activity
 * to open the viewer. The listener classes in this package read context, databaseManager and
 * focusedEpisode directly, so the values set here are the ones they use.
 */
package com.talbeza.android.sh_naruto.store.topscreen;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.store.screen.StoreTopView;
import com.talbeza.android.sh_naruto.sync.SyncManager;

import java.util.List;

//連載話選択グリッドViewクラス
public class DailyEpisodeGridView extends LinearLayout {

    //レイアウト
    public GridLayout grid;                //グリッド
    /**
     * Must be assigned by the owner before bindEpisodes; while it is null, binding does nothing at
     * all.
     */
    public LinearLayout container;         //コンテナ
    public ImageView notFreeButton;
    public ImageView seriesChangeButton;

    //親の参照
    public Context context;
    /**
     * Needed once episodes are added: each child uses its hasData flag, image registration, effect
     * views and main activity, so it must be set before a bind with a non-null section.
     */
    public StoreTopView topView;
    public final LayoutInflater inflater;

    //連載話選択グリッド各アイテムセクションアイテムクラス
    public SectionItem section;

    //フォーカスされた話数
    int focusedEpisode;

    //書籍データベースマネージャクラス
    MGDatabaseManager databaseManager = null;

    //ダウンロードマネージャクラス
    private MGDownloadManager downloadManager = null;

    //購入制御マネージャクラス
    private MGPurchaseContentsManager purchaseManager = null;

    //ファイルマネージャクラス
    private MGFileManager fileManager = null;

    //同期マネージャクラス
    private SyncManager syncManager = null;

    private MGDownloadServiceManager downloadServiceManager;

    //コンストラクタ
    public DailyEpisodeGridView (Context context) {
        // The superclass gets the application context, but the field keeps the caller's context,
        // because the click handlers here and in the listener classes check it for Activity before
        // starting screens.
        super(context.getApplicationContext());
        this.context = context;
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    //コンストラクタ2(xmlからのViewロード時)
    public DailyEpisodeGridView (Context context, AttributeSet attrs) {
        super(context.getApplicationContext(), attrs);
        this.context = context;
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    //コンストラクタ3
    public DailyEpisodeGridView (Context context, StoreTopView topView, MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseManager, SyncManager syncManager, MGFileManager fileManager, MGDownloadServiceManager downloadServiceManager, MGDownloadManager downloadManager) {
        // Chains to the one-argument constructor so context and inflater are set before the
        // managers are stored.
        this(context);

        this.topView = topView;
        this.databaseManager = databaseManager;
        this.purchaseManager = purchaseManager;
        this.syncManager = syncManager;
        this.fileManager = fileManager;
        this.downloadServiceManager = downloadServiceManager;
        this.downloadManager = downloadManager;
    }

    /**
     * 連載話をグリッドViewにセットします
     *
     * @param data 連載話データ
     */
    public final void bindEpisodes(List<MGOnlineContentsListItem> data) {
        // The grid is looked up again on every call, so a replaced container is picked up on the
        // next bind.
        if (container == null) return;
        //連載切り替えボタン画像更新
        updateNotFreeButtonImage();
        grid = (GridLayout)container.findViewById(R.id.daily_episode_grid);
        // Episodes are added only when a section has been assigned, although the section itself is
        // not read here.
        if (section != null) addEpisodeViews(data);
    }

    //モード切替ボタン画像更新メソッド
    private void updateNotFreeButtonImage() {
        // Both the button and the database manager are required; if either is missing, the problem
        // is logged and the image is left unchanged.
        if (notFreeButton == null || databaseManager == null) {
            Log.e("PUBLIS", "DailyEpisodeGridView::changeImageOfNotFreeButton() mNotFreeButton or mDbmgr is null.");
            return;
        }
        //デイリー用作品IDを取得する
        String workIdToken = databaseManager.getDailyEpisodeWorkIdToken();
        // A null token still sets the default icon before returning.
        if (workIdToken == null) {
            Log.e("PUBLIS", "DailyEpisodeGridView::changeImageOfNotFreeButton() work id is null.");
            notFreeButton.setImageDrawable(this.getResources().getDrawable(R.drawable.icon));
            return;
        }
        // Tokens are matched in colour/mono pairs, one pair per work; any token not listed falls
        // through to the last branch.
        if (workIdToken.equals("NARUTO_V2_COLOR")
                || workIdToken.equals("NARUTO_V2_MONO")) {
            notFreeButton.setImageDrawable(this.getResources().getDrawable(R.drawable.icon));
        } else if (workIdToken.equals("MAINICHI_TORATOOOKAMI_COLOR")
                || workIdToken.equals("MAINICHI_TORATOOOKAMI_MONO")) {
            notFreeButton.setImageDrawable(this.getResources().getDrawable(R.drawable.icon));
        } else if (workIdToken.equals("MAINICHI_CATSTREET_COLOR")
                || workIdToken.equals("MAINICHI_CATSTREET_MONO")) {
            notFreeButton.setImageDrawable(this.getResources().getDrawable(R.drawable.icon));
        } else if (workIdToken.equals("MAINICHI_MATSURISPECIAL_COLOR")
                || workIdToken.equals("MAINICHI_MATSURISPECIAL_MONO")) {
            notFreeButton.setImageDrawable(this.getResources().getDrawable(R.drawable.icon));
        } else if (workIdToken.equals("MAINICHI_HANAYORIDANGO_COLOR")
                || workIdToken.equals("MAINICHI_HANAYORIDANGO_MONO")) {
            notFreeButton.setImageDrawable(this.getResources().getDrawable(R.drawable.icon));
        } else {
            //基本画像セット(選択中モードが取得できなかった場合など)
            notFreeButton.setImageDrawable(this.getResources().getDrawable(R.drawable.icon));
        }
    }

    /**
     * グリッドに連載話ViewとエフェクトViewを追加します
     *
     * @param data 表示する話のリスト
     */
    private void addEpisodeViews(List<MGOnlineContentsListItem> data) {
        // Null or empty data returns before removeAllViews, so the views from the previous bind
        // stay on screen.
        if (data == null || data.isEmpty()) {
            //データが空の場合は何もしない
            return;
        }
        // The first episode becomes the focused one that SeriesOpenClickListener sends to the
        // series screen, and it is also the one that gets the tag below.
        focusedEpisode = data.get(0).volumeNumber;
        grid.removeAllViews();
        int size = data.size();
        int row = 0;
        for(int i = 0; i < size; i++) {
            final DailyEpisodeGridChild child = new DailyEpisodeGridChild(context.getApplicationContext());
            final MGOnlineContentsListItem item = data.get(i);
            //選択済み表示を解除する
            if (item.imageInfo != null) {
                // Clears the selected marker on items that carry image info, so each bind starts
                // with nothing selected.
                item.setImageFlag(false);
            }
            GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
            // For five episodes the helpers give index 0 full width on row 0; indexes 1 and 2
            // share row 1 in columns 0 and 1; indexes 3 and 4 are full width on rows 2 and 3. With
            // one to three episodes, each one gets its own full-width row.
            int columnSpan = getColumnSpan(size, i);
            int columnStart = getColumnStart(size, i);
            // getRowIndex must read row before advanceRow moves it on; swapping these two calls
            // would shift every item after index 0 down by a row.
            int rowStart = getRowIndex(row, size, i);
            row = advanceRow(row, size, i);
            layoutParams.columnSpec = GridLayout.spec(columnStart, columnSpan);
            layoutParams.rowSpec = GridLayout.spec(rowStart, 1);
            boolean isSevenRow = columnSpan == 1;
            // The child builds its view from the item and the top view's hasData flag; its cover
            // image, when present, is registered with the top view.
            View childView = child.bind(item, topView.hasData);
            if (child.coverImage != null) topView.registerImageView(child.coverImage);
            childView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //アクティビティでない場合
                    if(!(context instanceof Activity)){
                        return;
                    }
                    // The token is read at click time, not at bind time, so a series switched
                    // after binding changes what is saved and which work the viewer opens.
                    String workIdToken = databaseManager.getDailyEpisodeWorkIdToken();
                    //最後に読んだシリーズ
                    databaseManager.putStringPreference("opening_series", workIdToken);
                    databaseManager.putStringPreference("start_read_daily_read", "start_read_daily_read");
                    StoreTopView storeTopView = topView;
                    // Without a main activity the preferences are still written, but no viewer
                    // starts.
                    if (storeTopView.mainActivity != null) {
                        storeTopView.mainActivity.requestStartViewer(item, workIdToken);
                    }
                }
            });
            StoreTopView.enumViewPosition position;
            float height;
            //横幅が2列分のグリッドアイテムの場合はmiddleとする
            if(columnSpan == 2) {
                position = StoreTopView.enumViewPosition.middle;
                height = 304;
            } else if(columnStart == 0) {
                height = 160;
                position = StoreTopView.enumViewPosition.left;
            } else {
                height = 160;
                position = StoreTopView.enumViewPosition.right;
            }
            // Converts 8 dp to pixels, rounding to the nearest whole pixel: at density 1.5 this is
            // 12 + 0.5 = 12.5, which becomes 12 px.
            layoutParams.bottomMargin = (int) (context.getResources().getDisplayMetrics().density * 8.0f + 0.5f);
            childView.setLayoutParams(layoutParams);
            TopUtils.setLayoutForPosition(context.getApplicationContext(), childView, position, 95, height);

            child.refresh();

            //最初の話にタグを表示する
            if (i == 0) {
                // Only the first episode shows the tag view from its layout.
                View focusEpisodeImageView = childView.findViewById(R.id.daily_episode_tag);
                focusEpisodeImageView.setVisibility(View.VISIBLE);
            }

            grid.addView(childView);
            //エフェクトView追加
            topView.addEffectView(childView, position);
        }
    }

    //横方向何列目から配置開始かを返却する
    private static int getColumnStart(int size, int i) {
        // Up to three episodes all start at column 0. Otherwise, the last item and odd indexes
        // start at column 0 and even indexes other than 0 start at column 1; for six episodes,
        // indexes 2 and 4 sit in the right column.
        if(size == 1 || size == 2 || size == 3) {
            return 0;
        } else if(i == (size - 1)) {
            return 0;
        } else if(i % 2 == 0 && i != 0) {
            return 1;
        } else {
            return 0;
        }
    }

    //行数をどの状態から進めるか
    private static int advanceRow(int row, int size, int i) {
        // Returns the row counter for the next item. One to three episodes leave it unchanged,
        // because getRowIndex uses the index instead. Otherwise it moves on after index 0, after
        // each right-column item and after the second-to-last item, so for six episodes it returns
        // 1, 1, 2, 2, 3, 3.
        if(size == 1 || size == 2 || size == 3) {
            return row;
        } else if(i == (size - 1)) {
            return row;
        } else if(i % 2 == 0 || i == (size - 2)) {
            return row + 1;
        } else {
            return row;
        }
    }

    //縦1データ配置の場合とそうでない場合を返却
    private static int getColumnSpan(int size, int i) {
        // Sizes 4, 6 and 8 give full width to the first and last items. Sizes 5 and 7 also make
        // the second-to-last item full width, which leaves an even number of halves between them.
        // Any other size gets span 2 for every item.
        if(size == 4 || size == 6 || size == 8) {
            if(i == 0 || i == (size - 1)) {
                return 2;
            } else {
                return 1;
            }
        } else if(size == 5 || size == 7) {
            if(i != 0 && i != (size - 1) && i != (size - 2)) {
                return 1;
            } else {
                return 2;
            }
        }
        return 2;
    }

    private static int getRowIndex(int row, int size, int i) {
        // With one to three episodes the row is the index itself; otherwise it is the counter kept
        // by advanceRow.
        if(size == 1 || size == 2 || size == 3) {
            return i;
        } else {
            return row;
        }
    }
}
