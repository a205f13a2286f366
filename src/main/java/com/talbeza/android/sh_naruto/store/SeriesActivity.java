/*
 * Shows one work's series page: a header with cover, title, authors, an expandable description and
 * action buttons, above a list of episodes loaded page by page. onCreate reads the work id and
 * optional sort key from the intent, builds the header and list, then calls loadSeries, which
 * either waits for the network observer or calls requestWorkData. Once work data arrives, page 1
 * of episodes is requested through SeriesEpisodeListListener, which fills the adapter and installs
 * the paging listener for later pages. Every asynchronous callback compares the captured work id
 * with workId and checks seriesCommon, so responses that arrive after onNewIntent or onDestroy are
 * dropped.
 */
package com.talbeza.android.sh_naruto.store;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talbeza.android.sh_naruto.BrowserStarter;
import com.talbeza.android.sh_naruto.ExtendUriAction;
import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.UriAction;
import com.talbeza.android.sh_naruto.animation.HeightResizeAnimation;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.ContentsInfo;
import com.talbeza.android.sh_naruto.common.LastReadContentInfo;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;
import com.talbeza.android.sh_naruto.common.WorksInfo;
import com.talbeza.android.sh_naruto.common.connect.WorksInfoConnect;
import com.talbeza.android.sh_naruto.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_naruto.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_naruto.store.model.SeriesItem;
import com.talbeza.android.sh_naruto.store.view.StoreSimpleWebView;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.widget.ProgressListView;
import com.talbeza.android.util.ScreenUtils;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements SeriesCommonInterface so that SeriesCommon can report through onDone that its current
 * operation has finished.
 */
public class SeriesActivity extends CustomActivity implements SeriesCommon.SeriesCommonInterface {
    private ImplExtendActionInterfaceForActivity actionInterface;
    private SeriesExtendUriAction uriAction;
    SeriesCommon seriesCommon;
    SeriesBaseAdapter adapter;
    private TextView titleView;
    private View footerView;
    private StoreSimpleWebView footerWebView;
    ProgressListView seriesList;
    View progressBar;
    Dialog progressDialog;
    HeaderViewHolder headerViewHolder;
    MGDatabaseManager databaseManager;
    private MGPurchaseContentsManager contentsManager;
    private MGDownloadServiceManager downloadServiceManager;
    private MGDownloadManager downloadManager;
    private MGFileManager fileManager;
    private MGAccountManager accountManager;
    private CoinManager coinManager;
    private SyncManager syncManager;
    /**
     * The last episode page added to the list. It starts at 1 and is set by
     * SeriesEpisodeListListener on each successful page.
     */
    int pageNumber = 1;
    /**
     * Taken from totalPages of the first episode in a response. Paging continues while pageNumber
     * is below it.
     */
    int lastEpisodeNumber = 0;// 最終頁のページ数
    String workId = null;// アクティビティのインテントから受け取った作品ID
    private String sortOrder = null;
    WorksInfo.WorkData workData = null;
    /**
     * Passed as the first argument of every episode list request. It is chosen in requestWorkData
     * and flipped by the sort button.
     */
    private boolean ascending = true;
    private NetworkConnection networkConnection = null;
    /**
     * Cleared by requestWorkData. The network observer reloads only while it is still set.
     */
    private boolean loadPending = true;// 処理保留中（ネットワーク接続待ちの場合)に立つフラグ
    /**
     * Held from requestAddListItem until the next page response, then called once and set back to
     * null.
     */
    ProgressListView.NotifyAddListItemResultListener addListItemResultListener = null;// 本リストにエピソードを追加後に読み込み完了を通知

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_series);

        PBApplication app = (PBApplication) this.getApplication();
        this.databaseManager = app.getDatabaseManager();
        this.downloadServiceManager = app.getDownloadServiceManager();
        this.downloadManager = app.getDownloadManager();
        this.contentsManager = app.getContentsManager();
        this.fileManager = app.getFileManager();
        this.accountManager = app.getAccountManager();
        this.coinManager = app.getCoinManager();
        this.networkConnection = app.getNetworkConnection();
        this.syncManager = app.getSyncManager();

        // Registered before the intent checks, so the early finish paths below still depend on
        // onDestroy to delete the observer.
        this.networkConnection.addObserver(this.networkObserver);

        if (getIntent() == null) {
            finish();// エラー画面は出さずに即終了とする
            return;
        }
        // 遷移元のアクティビティから受け取った作品IDを取得して、表示する作品の選択肢とする
        workId = getIntent().getStringExtra("KEY_WORK_ID_TOKEN");
        if (workId == null) {
            finish();// エラー画面は出さずに即終了とする
            return;
        }
        // Optional. requestWorkData reads it once and then sets it to null.
        sortOrder = getIntent().getStringExtra("KEY_SORT");

        // Built once with the work id from the first intent.
        this.seriesCommon =
            new SeriesCommon(this, this.databaseManager, this.contentsManager, this.syncManager,
                 this.downloadServiceManager, this.downloadManager, this.fileManager, this.coinManager, workId);
        this.actionInterface =
                new ImplExtendActionInterfaceForActivity(this, this.contentsManager, this.coinManager);

        this.uriAction = new SeriesExtendUriAction(this);
        this.uriAction.setManagers(this.contentsManager, this.databaseManager, this.downloadManager, this.downloadServiceManager,
                this.fileManager, this.accountManager, this.syncManager, this.coinManager);
        this.uriAction.extendActionInterface = this.actionInterface;

        this.titleView = (TextView) findViewById(android.R.id.title);
        this.footerView = findViewById(R.id.footer);
        // Hidden until work data supplies a bottom banner URL.
        this.footerView.setVisibility(View.GONE);
        this.footerWebView = (StoreSimpleWebView) findViewById(R.id.footer_view);
        this.progressBar = findViewById(R.id.progress_bar);

        View headerView = LayoutInflater.from(this).inflate(R.layout.list_item_series_header, null);
        this.headerViewHolder = new HeaderViewHolder(headerView);
        // Looks up the first episode with a single-item request, then opens it externally or
        // starts the billing flow for it.
        headerViewHolder.beginningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SeriesActivity activity = SeriesActivity.this;
                // Ignores repeated taps while an earlier lookup still shows its dialog.
                if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                    Log.e("PUBLIS", "SeriesActivity::startViewerFromBeginning() progress dialog is showing.");
                    return;
                }
                activity.progressDialog = MGDialogManager.createCancelableProgressDialog(activity, "", false, null);
                activity.progressDialog.show();
                // Unlike the list requests, this one passes false as the first argument and 1
                // instead of 50 as the fourth, with page 1 as the third.
                WorksInfoConnect.getInstance().requestGetWorksEpisodeList(false, activity.workId, 1, 1, false, new WorksInfoConnect.GetWorksEpisodeListListener() {
                    @Override
                    public void onEpisodeListLoaded(List<WorksInfo.EpisodeData> episodes) {
                        // The reply can arrive after the activity has finished or after onDestroy
                        // has set seriesCommon to null.
                        if (!activity.isFinishing() && activity.seriesCommon != null) {
                            activity.dismissProgressDialog();
                            if (episodes != null && episodes.size() > 0) {
                                SeriesCommon.updateEpisodeItems(episodes);
                                WorksInfo.EpisodeData firstEpisode = episodes.get(0);
                                // A non-empty caUrl is opened outside the billing flow. http and
                                // https go to the browser, any other scheme goes to
                                // ExtensionSchemeUtils, and either way the episode is saved as
                                // read.
                                if (firstEpisode.caUrl != null && firstEpisode.caUrl.length() != 0) {
                                    if (firstEpisode.caUrl.startsWith("http://") || firstEpisode.caUrl.startsWith("https://"))
                                        BrowserStarter.startDefaultBrowser(activity, firstEpisode.caUrl, null);
                                    else
                                        ExtensionSchemeUtils.canHandleUri(activity, firstEpisode.caUrl);
                                    activity.databaseManager.saveAlreadyReadContent(firstEpisode.contentId, activity.seriesCommon.userCode);
                                } else {
                                    // Purchased rights are synced before the billing flow starts
                                    // for the first episode.
                                    activity.seriesCommon.syncPurchasedRights();
                                    activity.seriesCommon.startBillingFlow(firstEpisode.contentId, firstEpisode, null);
                                }
                            } else {
                                activity.seriesCommon.showContentInfoError();
                            }
                        }
                    }
                    @Override
                    public void onEpisodeListFailed() {
                        if (!activity.isFinishing() && activity.seriesCommon != null) {
                            activity.dismissProgressDialog();
                            activity.seriesCommon.showContentInfoError();
                        }
                    }
                });
            }
        });
        headerViewHolder.continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when the database has no last-read entry for this work. onResume
                // also disables the button in that case.
                LastReadContentInfo lastReadContentInfo = getLastReadInfo();
                if (lastReadContentInfo == null)
                    return;
                String contentId = lastReadContentInfo.contentId;
                String parentContentId = lastReadContentInfo.workId;
                // A non-empty work id in the last-read entry starts the flow on that id and passes
                // the episode id as the third argument. Otherwise the episode id alone is used.
                if (parentContentId != null && !parentContentId.equals("")) {
                    seriesCommon.startBillingFlow(parentContentId, null, contentId);
                    return;
                }
                seriesCommon.startBillingFlow(contentId, null, null);
            }
        });
        headerViewHolder.sortOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the order, clears the episodes and reloads from page 1. The new page-1
                // listener installs a fresh paging listener, which resets paging.
                ascending = !ascending;
                adapter.removeEpisodes();
                showProgressBar();
                WorksInfoConnect.getInstance().requestGetWorksEpisodeList(ascending, workId, 1, 50, true, new SeriesEpisodeListListener(SeriesActivity.this, workId, 1, ascending));
            }
        });
        headerViewHolder.allEpisodeButton.setVisibility(View.GONE);// シリーズ情報を取得するまで非表示

        this.adapter = new SeriesBaseAdapter(this, null, this.seriesCommon);
        this.seriesList = (ProgressListView) findViewById(R.id.series_list);
        this.seriesList.setErrorMessageForFailToAddItem(getString(R.string.connect_error_msg));
        // The header is added before setAdapter because older ListView versions reject
        // addHeaderView once an adapter is set.
        this.seriesList.addHeaderView(headerView);
        this.seriesList.setAdapter(this.adapter);
        this.seriesList.setUseFooterProgressBar(false);

        // Binds an empty item so the header shows blank fields and hidden banners until work data
        // arrives.
        this.bindHeader(SeriesItem.createEmpty(), null, null, null);

        this.footerWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for ACTION_MOVE consumes drag events, so the banner web view does
                // not scroll. Other events reach the view as usual.
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        // Wide viewport with overview mode scales the banner page to fit the web view's width.
        this.footerWebView.webSettings.setUseWideViewPort(true);
        this.footerWebView.webSettings.setLoadWithOverviewMode(true);
        this.footerWebView.setDefaultHeight(getResources().getDimensionPixelSize(R.dimen.list_footer_banner_height));
        this.footerWebView.setLayoutForDefaultHeight();

        this.loadSeries();

        ActivitySettingUtils.addActivity(this);
    }

    /**
     * Called twice per load, first with an empty item and then with real data. Each call sets the
     * click listeners again, replacing the ones set before.
     */
    private void bindHeader(final SeriesItem item, final String coverUrl, final String linkUrl, final String shareText) {
        // The headline row is hidden when the headline is null or empty.
        if (item.headline != null && !item.headline.isEmpty()) {
            headerViewHolder.headlineView.setVisibility(View.VISIBLE);
            headerViewHolder.headlineView.setText(item.headline);
        } else {
            headerViewHolder.headlineView.setVisibility(View.GONE);
        }
        headerViewHolder.titleView.setText(item.title);
        headerViewHolder.authorView.setText(item.author);
        headerViewHolder.descriptionView.setText(item.description);

        // 上部の展開スペースの開閉用アニメーション
        if (item.description != null && item.description.length() != 0) {
            // The arrow and expandable area exist only when there is a description. Otherwise they
            // are hidden and the title area stops reacting to taps.
            headerViewHolder.expandArrow.setVisibility(View.VISIBLE);
            headerViewHolder.expandContainer.setVisibility(View.VISIBLE);

            // Waits for the first layout pass so the container's full height is measured before it
            // is collapsed.
            headerViewHolder.expandContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The height measured while the container is still at full size. It becomes
                    // the target both animations work with.
                    final int defaultHeight = headerViewHolder.expandContainer.getHeight();

                    final Animation expandAnimation = new HeightResizeAnimation(headerViewHolder.expandContainer, defaultHeight, 0);
                    expandAnimation.setInterpolator(AnimationUtils.loadInterpolator(getApplicationContext(), android.R.interpolator.decelerate_quint));
                    expandAnimation.setDuration(400);
                    final Animation collapseAnimation = new HeightResizeAnimation(headerViewHolder.expandContainer, -defaultHeight, defaultHeight);
                    collapseAnimation.setInterpolator(AnimationUtils.loadInterpolator(getApplicationContext(), android.R.interpolator.decelerate_quint));
                    collapseAnimation.setDuration(400);

                    headerViewHolder.titleContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Acts only when the container is fully closed (height 0) or fully
                            // open (defaultHeight), so taps during an animation are ignored.
                            if (headerViewHolder.expandContainer.getHeight() == 0 || headerViewHolder.expandContainer.getHeight() == defaultHeight) {
                                headerViewHolder.expandContainer.clearAnimation();
                                // For example, at height 0 the expand animation and the expand
                                // arrow rotation run. At defaultHeight the collapse pair runs
                                // instead.
                                if (headerViewHolder.expandContainer.getHeight() != defaultHeight) {
                                    headerViewHolder.expandContainer.startAnimation(expandAnimation);
                                    headerViewHolder.expandArrow.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.arrow_expand_rotate));
                                } else {
                                    headerViewHolder.expandContainer.startAnimation(collapseAnimation);
                                    headerViewHolder.expandArrow.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.arrow_collapse_rotate));
                                }
                            }
                        }
                    });

                    // Collapses the area after its height has been captured, so the header starts
                    // closed.
                    headerViewHolder.expandContainer.getLayoutParams().height = 0;
                    headerViewHolder.expandContainer.requestLayout();

                    // Removes the listener so it runs only once. Without this, the layout caused
                    // by setting the height to 0 would run it again and record 0 as defaultHeight.
                    if (headerViewHolder.expandContainer.getViewTreeObserver().isAlive()) {
                        // removeOnGlobalLayoutListener exists from API 16. Older releases only
                        // have the deprecated name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            headerViewHolder.expandContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            //noinspection deprecation
                            headerViewHolder.expandContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                }
            });
        } else {
            headerViewHolder.expandArrow.setVisibility(View.GONE);
            headerViewHolder.expandContainer.setVisibility(View.GONE);
            headerViewHolder.titleContainer.setOnClickListener(null);
        }

        // The cover is loaded on every bind. The share button later reuses the drawable that is
        // then loaded in this view.
        this.seriesCommon.loadImageIntoView(this, headerViewHolder.coverImage, item.imageUrl);
        // With no cover URL, the overlay banner is hidden and its click handler removed.
        if (coverUrl == null) {
            headerViewHolder.overlayBanner.setVisibility(View.GONE);
            headerViewHolder.overlayBanner.setOnClickListener(null);
        } else {
            headerViewHolder.overlayBanner.setVisibility(View.VISIBLE);
            this.seriesCommon.loadImageIntoView(this, headerViewHolder.overlayBanner, coverUrl);
            headerViewHolder.overlayBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty or null link makes the banner tap do nothing.
                    if (linkUrl == null || linkUrl.equals(""))
                        return;

                    Uri uri = Uri.parse(linkUrl);
                    String schemeLowerCase = uri.getScheme();
                    // http and https links, compared without regard to case, open in the browser
                    // with useExtInterface set. Other schemes go to ExtensionSchemeUtils.
                    if (schemeLowerCase.equalsIgnoreCase("http") || schemeLowerCase.equalsIgnoreCase("https")) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("useExtInterface", true);
                        BrowserStarter.startDefaultBrowser(SeriesActivity.this, uri.toString(), bundle);
                    } else {
                        ExtensionSchemeUtils.canHandleUri(SeriesActivity.this, linkUrl);
                    }
                }
            });
        }
        headerViewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String appUrl = getString(R.string.share_app_store_url);
                StringBuilder builder = new StringBuilder();
                // Without a share text, the message is share_msg_start + title + share_msg_end.
                if (shareText == null || shareText.isEmpty()) {
                    String msgStart = getString(R.string.share_msg_start);
                    String msgEnd = getString(R.string.share_msg_end);
                    builder.append(msgStart).append(item.title).append(msgEnd);
                } else {
                    builder.append(shareText);
                }
                // The app store URL, when non-empty, is added on its own line after the message.
                if (appUrl != null && !appUrl.isEmpty())
                    builder.append("\n").append(appUrl);
                SeriesActivity activity = SeriesActivity.this;
                Drawable contentsImage = headerViewHolder.coverImage.getDrawable();
                // A bitmap is shared only when the cover drawable is a GlideBitmapDrawable. In any
                // other case the share has no image.
                Bitmap shareImage = (contentsImage != null && contentsImage instanceof GlideBitmapDrawable)
                        ? ((GlideBitmapDrawable) contentsImage).getBitmap() : null;
                // SNSへの共有ダイアログを表示
                AlertDialog.Builder shareBuilder = new AlertDialog.Builder(activity);

                TextView titleView = new TextView(activity);
                titleView.setText(activity.getString(R.string.series_share_dialog_title_text));
                titleView.setTextColor(ContextCompat.getColor(activity, R.color.dark_text_color_primary));
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                // Converts 24 and 16 scaled pixels to pixels. For example, with scaledDensity 3.0
                // the padding is 72 px horizontally and 48 px vertically.
                int paddingHorizontal = (int) (activity.getResources().getDisplayMetrics().scaledDensity * 24.0f);
                int paddingVertical = (int) (activity.getResources().getDisplayMetrics().scaledDensity * 16.0f);
                titleView.setPadding(paddingHorizontal, paddingVertical, 0, paddingVertical);
                shareBuilder.setCustomTitle(titleView);
                // The position of the chosen item in default_share_sns decides which share action
                // ShareToSns runs.
                shareBuilder.setItems(R.array.default_share_sns, new ShareToSns(activity, activity, builder.toString(), shareImage, appUrl));
                AlertDialog dialog = shareBuilder.show();
                // スプリットラインの設定
                View crackLine = dialog.findViewById(dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
                if (crackLine != null) {
                    crackLine.setBackgroundColor(ContextCompat.getColor(activity, R.color.listview_divider));
                }
                MGDialogManager.setBackKeyListener(dialog);
                MGDialogManager.registerDialogContext(dialog, activity);
            }
        });
        // Opens SeriesListActivity for the same work, passing the title shown in the header.
        headerViewHolder.allEpisodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SeriesActivity.this, SeriesListActivity.class);
                intent.putExtra("title", item.title);
                intent.putExtra("KEY_WORK_ID_TOKEN", workId);
                v.getContext().startActivity(intent);
            }
        });
    }

    /**
     * The null check covers calls that arrive after onDestroy has set seriesCommon to null.
     */
    @Override
    public final void onDone() {
        if (seriesCommon == null) {
            return;
        }
        seriesCommon.isProcessing = false;
    }

    /**
     * Reuses this activity for a new work: it clears the title, episodes and footer, then reloads.
     * Replies still pending for the old workId fail the workId comparison and are discarded.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.workId = intent.getStringExtra("KEY_WORK_ID_TOKEN");
        this.sortOrder = intent.getStringExtra("KEY_SORT");
        this.titleView.setText("");
        this.adapter.removeEpisodes();
        this.footerWebView.loadUrl("about:blank");
        this.footerView.setVisibility(View.GONE);
        this.loadSeries();
    }

    /**
     * The URI extension is registered only while started and is removed again in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.contentsManager.onActivityStart();
        this.networkConnection.resume();
        UriAction.addExtendInterface(this.uriAction);
    }

    @Override
    protected void onStop() {
        UriAction.removeExtendInterface(this.uriAction);
        super.onStop();
    }

    private void loadSeries() {
        this.showProgressBar();
        // While the connection is still being set up, the load is deferred. networkObserver runs
        // requestWorkData once it reports a connection.
        if (this.networkConnection.isConnecting) {
            this.loadPending = true;
            // ネットワーク接続待ちの場合は、処理保留フラグのみ立てて処理を終える
            return;
        }
        this.requestWorkData();
    }

    private void requestWorkData() {
        this.loadPending = false;
        // Captured so the callbacks can tell whether workId has changed since this request was
        // sent.
        final String currentWorkId = this.workId;
        WorksInfoConnect.getInstance().requestGetWorkDataShow(currentWorkId, new WorksInfoConnect.GetWorkDataShowListListener() {
            @Override
            public void onWorkDataShowLoaded(int appVersion, WorksInfo.WorkData workData) {
                if (isFinishing() || seriesCommon == null || workId == null || !workId.equals(currentWorkId))
                    return;
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                // A successful call with no work data shows the same no-item message as the
                // failure callback.
                if (workData == null) {
                    if (adapter != null)
                        adapter.showErrorResource(R.string.no_item_found);
                    return;
                }
                if (adapter != null)
                    adapter.removeErrorItems();
                contentsManager.refreshPurchasedContents();
                // An explicit sort key from the intent overrides the work's showListFrom1st
                // default. Any other key, or none, falls back to that default.
                if (sortOrder != null && (sortOrder.equals("asc") || sortOrder.equals("up")))
                    ascending = false;
                else if (sortOrder != null && (sortOrder.equals("desc") || sortOrder.equals("down")))
                    ascending = true;
                else
                    ascending = !workData.showListFrom1st;
                // Used only once, so later loads use the work's default order.
                sortOrder = null;

                SeriesActivity.this.workData = workData;
                // Page 1 is requested only after workData is stored, because the page-1 handler
                // compares against workData.episodeCount.
                showProgressBar();
                WorksInfoConnect.getInstance().requestGetWorksEpisodeList(ascending, currentWorkId, 1, 50, true, new SeriesEpisodeListListener(SeriesActivity.this, currentWorkId, 1, ascending));

                String artackTypeStr = workData.catchphrase;
                // Joins the authors with "/". For example, ["A", "B"] becomes "A/B".
                StringBuilder artistsStr = new StringBuilder();
                for (String d: workData.authors) {
                    if (artistsStr.length() != 0) {
                        artistsStr.append("/");
                    }
                    artistsStr.append(d);
                }
                SeriesItem seriesItem = new SeriesItem(workData.workIdToken, workData.imageUrl, artackTypeStr, workData.title, artistsStr.toString(), workData.description);
                titleView.setText(seriesItem.title);
                bindHeader(seriesItem, workData.overlayBannerUrl, null, workData.shareString);

                String footerUrl = workData.bottomBannerUrl;
                if (footerUrl != null && !footerUrl.isEmpty()) {
                    // Keeps a 320:50 shape at full screen width. For example, a width of 1080 px
                    // gives 1080 / 320 × 50 = 168.75, which is truncated to 168.
                    int height = (int) (ScreenUtils.getScreenWidth((Context) SeriesActivity.this) / 320f * 50f);
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) footerView.getLayoutParams();
                    lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    lp.height = height;
                    footerView.setLayoutParams(lp);
                    // Both the container and the web view get the same computed height before the
                    // banner URL loads.
                    footerWebView.setWebViewLayoutToMatchParent();
                    LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) footerWebView.getLayoutParams();
                    lp2.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    lp2.height = height;
                    footerWebView.setLayoutParams(lp2);
                    footerWebView.loadUrl(workData.bottomBannerUrl);
                    footerView.setVisibility(View.VISIBLE);
                    footerView.invalidate();
                } else {
                    footerView.setVisibility(View.GONE);
                }
            }
            @Override
            public void onWorkDataShowFailed(WorksInfoConnect.WorksInfoConnectResult worksInfoConnectResult, int appVersion) {
                if (isFinishing() || seriesCommon == null || workId == null || !workId.equals(currentWorkId))
                    return;
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                // RESULT_OK is handled here like an empty result and shows no-item-found. Every
                // other result shows the connection error.
                switch (worksInfoConnectResult) {
                    case RESULT_OK:
                    case RESULT_FAILED_NO_WORK_DATA:// 該当する作品が0件だった場合
                        if (adapter != null)
                            adapter.showErrorResource(R.string.no_item_found);
                        break;
                    default:
                        if (adapter != null)
                            adapter.showErrorResource(R.string.connect_error_msg);
                        break;
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        this.contentsManager.setCurrentContents((ContentsInfo) null);
        this.networkConnection.resume();
        this.syncManager.resume();
        // Clears any busy flag left over from before the pause, so the buttons react again.
        seriesCommon.isProcessing = false;
        if (this.databaseManager != null) {
            // Reloads the read episode ids on every resume, so episodes read in the viewer appear
            // as read on return.
            ArrayList<String> idList = this.databaseManager.getAlreadyReadContentIds();
            this.adapter.readEpisodeIds = idList;
            this.adapter.notifyDataSetChanged();
        }
        // 読みかけがある場合のみタップ可能にする
        LastReadContentInfo lastReadContentInfo = getLastReadInfo();
        // Without a last-read entry, the continue button is dimmed to 38% alpha and stops taking
        // taps.
        if (lastReadContentInfo != null) {
            this.headerViewHolder.continueButton.setClickable(true);
            this.headerViewHolder.continueButton.setAlpha(1.00f);
        } else {
            this.headerViewHolder.continueButton.setClickable(false);
            this.headerViewHolder.continueButton.setAlpha(0.38f);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.networkConnection.pause();
        // Pauses sync while the screen is in the background. onResume calls syncManager.resume.
        this.syncManager.paused = true;
        if (this.isFinishing()) {
            // The activity stays registered while it is only in the background and is removed when
            // it finishes (or, destroyed without finishing, in onDestroy).
            ActivitySettingUtils.removeActivity(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActivitySettingUtils.removeActivity(this);
        this.networkConnection.deleteObserver(this.networkObserver);
        // Setting this to null makes every pending callback's seriesCommon check return early.
        this.seriesCommon = null;
    }

    /**
     * Safe to call more than once, because the field is set to null after dismiss.
     */
    final void dismissProgressDialog() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * Each response handler hides the bar again when it finishes.
     */
    final void showProgressBar() {
        if (this.progressBar == null)
            return;
        this.progressBar.setVisibility(View.VISIBLE);
    }

    private LastReadContentInfo getLastReadInfo() {
        // Returns null when either the database manager or the work id is missing.
        return (this.databaseManager == null || this.workId == null) ? null : this.databaseManager.getLastReadContent(this.workId, 0);
    }

    private Observer networkObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Assumes every notification carries an ObserverNotificationInfo and ignores those
            // that are not network notifications.
            ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo)data;
            if (notificationInfo.observerType != ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                return;
            }
            // Reloads only when a load was deferred in loadSeries and the notification reports
            // that the network is connected.
            if (SeriesActivity.this.loadPending && notificationInfo.networkConnectionInfo.notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED) {
                SeriesActivity.this.requestWorkData();
            }
        }
    };

    /**
     * Holds the header's views, looked up once from the inflated header layout.
     */
    static class HeaderViewHolder {
        private final ImageView coverImage;
        private final ImageView overlayBanner;
        private final TextView headlineView;
        private final TextView titleView;
        private final TextView authorView;
        private final TextView descriptionView;
        private final View titleContainer;// 作品情報が収められているエリア本体
        private final View expandArrow;
        private final ViewGroup expandContainer;// 作品概要が収められているエリア
        private final View beginningButton;
        private final View continueButton;
        private final View sortOrderButton;
        private final View shareButton;
        final View allEpisodeButton;

        public HeaderViewHolder(View header) {
            coverImage = (ImageView) header.findViewById(R.id.top_cover);
            overlayBanner = (ImageView) header.findViewById(R.id.top_overlay_banner);
            headlineView = (TextView) header.findViewById(R.id.detail_header_headline);
            titleView = (TextView) header.findViewById(R.id.detail_header_title);
            authorView = (TextView) header.findViewById(R.id.detail_header_author);
            descriptionView = (TextView) header.findViewById(R.id.detail_header_description);
            titleContainer = header.findViewById(R.id.detail_header_title_container);
            expandArrow = header.findViewById(R.id.detail_header_expand_arrow);
            expandContainer = (ViewGroup) header.findViewById(R.id.detail_header_expand_container);
            beginningButton = header.findViewById(R.id.series_detail_header_beginning_button);
            continueButton = header.findViewById(R.id.series_detail_header_continue_button);
            sortOrderButton = header.findViewById(R.id.series_detail_header_sort_order_button);
            shareButton = header.findViewById(R.id.series_detail_header_share_button);
            allEpisodeButton = header.findViewById(R.id.all_episode_button);
        }
    }

    /**
     * Registered with UriAction between onStart and onStop. openStoreTag passes the call straight
     * to the base class.
     */
    class SeriesExtendUriAction extends ExtendUriAction {
        public SeriesExtendUriAction(Context context) {
            super(context);
        }
        @Override
        public boolean openStoreTag(String uriStr, String tag, String targetValue, String oldTypeTag) {
            return super.openStoreTag(uriStr, tag, targetValue, oldTypeTag);
        }
    }
}
