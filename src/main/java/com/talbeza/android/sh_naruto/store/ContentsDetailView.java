/*
 * A store screen that shows one title's detail and keeps it current. The static builder creates
 * the view, hands it the managers and the content id, then calls initializeView, which binds the
 * item from the in-memory contents list or, when that is missing or purchase-locked, fetches it
 * from the server. Binding builds a ContentsDetail over the inflated layout and wires its buttons
 * to the store's price and look-inside handlers or to child list views. While attached, the view
 * observes the purchase and download managers and rebinds on each change; the closed flag, guarded
 * by contentsLock, turns late callbacks into no-ops after closeDetail or destroyView.
 */
package com.talbeza.android.sh_naruto.store;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.common.ContentsListStatus;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

/**
 * The product detail: cover, title, author, price and look-inside buttons, the description, and
 * buttons that open the title's series, authors and sub-contents lists as child views.
 */
public class ContentsDetailView extends StoreScreenBaseUseDownloadView {

    /** Builds the detail of {@link StoreViewBuilder.BuildViewInfo#contentId}. */
    static final StoreViewBuilder.ViewBuilder viewBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW;
        }

        @Override
        public StoreScreenBaseView createView(StoreViewBuilder.BuildViewInfo info) {
            ContentsDetailView view = new ContentsDetailView(info.context);
            view.setManager(info.downloadManager, info.fileManager, info.databaseManager, info.purchaseContentsManager,
                    info.downloadServiceManager, info.taskManager, info.networkConnection, info.accountManager,
                    info.syncManager, info.coinManager);
            view.hostGroup = info.hostGroup;
            view.contentId = info.contentId;
            // Must run after the assignments above: it reads contentId and context, and passes
            // purchaseContentsManager to the server task.
            view.initializeView();
            return view;
        }
    };

    /** Guards {@link #closed}. */
    final Object contentsLock = new Object();
    /** Set once the detail is closed or destroyed; late callbacks then do nothing. */
    boolean closed;
    /**
     * May be null; initializeView then skips both the lookup and the server fetch and ends in the
     * no-content alert.
     */
    String contentId;
    /** The inflated detail layout. */
    View rootView;
    /**
     * Null until bindItem runs; resumeView and the refresh observer skip rebinding while it is
     * null.
     */
    private ContentsDetail detail;
    /**
     * The item last bound; the refresh observer may replace it with a newer list entry of the same
     * id.
     */
    private MGOnlineContentsListItem item;
    /**
     * Remembers a hideDetailButton call made before bindItem, so the list buttons are hidden once
     * the detail exists.
     */
    private boolean detailButtonHidden;
    /**
     * Makes initializeView do its lookup at most once per view.
     */
    private boolean initialized;

    /** Shows the title's new state when a purchase or a download changes it. */
    private final java.util.Observer refreshObserver = new java.util.Observer() {
        @Override
        public void update(java.util.Observable observable, Object data) {
            // Posted so the views are touched on this view's UI thread, whatever thread notified
            // the observer.
            post(new Runnable() {
                @Override
                public void run() {
                    // A notification that arrives after closing must not rebind a detail that is
                    // already gone.
                    synchronized (contentsLock) {
                        if (closed) {
                            return;
                        }
                    }
                    // The contents list may hold a newer item of the title after the purchase.
                    MGOnlineContentsListItem current = MGContentsManager.getOnlineItem(contentId);
                    if (current != null) {
                        item = current;
                    }
                    if (detail != null && item != null) {
                        detail.bind(item, purchaseContentsManager, storeObserver);
                    }
                }
            });
        }
    };

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The same observer is added to both managers here and removed in onDetachedFromWindow, so
        // a detached view gets no updates and the managers stop referencing it.
        purchaseContentsManager.addObserver(refreshObserver);
        if (downloadServiceManager != null) {
            downloadServiceManager.addObserver(refreshObserver);
        }
        // A list update that ended between the bind and now replaced the item unseen: catch up once.
        refreshObserver.update(purchaseContentsManager, null);
    }

    @Override
    public void onDetachedFromWindow() {
        // Mirrors onAttachedToWindow; without it the managers would keep this view reachable after
        // detach.
        purchaseContentsManager.deleteObserver(refreshObserver);
        if (downloadServiceManager != null) {
            downloadServiceManager.deleteObserver(refreshObserver);
        }
        super.onDetachedFromWindow();
    }

    public ContentsDetailView(Context context) {
        super(context);
        // Inflated with attachToRoot false and then added, so rootView is the layout's own root,
        // which ContentsDetail searches by id and scrolls.
        rootView = LayoutInflater.from(context).inflate(R.layout.contents_detail_view, this, false);
        addView(rootView);
    }

    /**
     * Shows the item of {@link #contentId}: from the contents list, or else from the server.
     */
    public void initializeView() {
        // The builder and some callers both ask for it; the item is looked up once.
        if (initialized) {
            return;
        }
        initialized = true;
        // A null contentId skips the lookup and falls through to the alert at the end.
        MGOnlineContentsListItem cached = (contentId == null) ? null : MGContentsManager.getOnlineItem(contentId);
        // A cached item that StoreConfig reports as purchase-locked is not shown; the server copy
        // is fetched instead.
        if (cached != null && !StoreConfig.isPurchaseLocked(cached)) {
            bindItem(cached);
            return;
        }
        // The server task needs an Activity; with a plain Context, or no id, the method ends in
        // the alert below without trying the server.
        if (contentId != null && context instanceof Activity) {
            new GetItemFromServerTask((Activity) context, contentId, purchaseContentsManager, new GetItemFromServerListener() {
                @Override
                public void onItemLoaded(MGOnlineContentsListItem loaded) {
                    // The fetch can finish after the user left; then nothing is bound and no alert
                    // is shown.
                    synchronized (contentsLock) {
                        if (closed) {
                            return;
                        }
                    }
                    if (loaded != null) {
                        bindItem(loaded);
                        return;
                    }
                    // Without the title's data the detail cannot be shown: tell and close.
                    MGDialogManager.showCancelableSingleBtnAlert(context, context.getString(R.string.error_msg_no_content_info),
                            context.getString(R.string.dialog_ok), true, new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
                                @Override
                                public void onConfirm() {
                                    // closeDetail ignores repeat calls, so a confirm after the
                                    // detail was already closed does nothing.
                                    closeDetail();
                                }

                                // Cancelling the alert closes the detail too.
                                @Override
                                public void onCancel() {
                                    onConfirm();
                                }
                            });
                }
            }).execute();
            // Returns so the alert below is only shown when no server fetch could be started.
            return;
        }
        MGDialogManager.showSingleBtnAlertSimple(context, context.getString(R.string.error_msg_no_content_info),
                context.getString(R.string.dialog_ok), new MGDialogManager.SingleBtnAlertDlgListener() {
                    // Closes the detail view once the alert is confirmed.
                    @Override
                    public void onConfirm() {
                        closeDetail();
                    }
                });
    }

    /**
     * Called at most once, because it is only reached through initializeView, either directly or
     * from the server task; it stores the item and builds the one ContentsDetail that later
     * rebinds reuse.
     */
    private void bindItem(final MGOnlineContentsListItem item) {
        this.item = item;
        StoreUtils.setCurrentDetailItem(item);
        detail = new ContentsDetail(rootView, this);
        // Must be set before bind and loadCover, which both post work onto parentView.
        detail.parentView = rootView;
        // The price and look-inside buttons go to the store's shared handlers; while storeCommon
        // is null a tap only sends its analytics event.
        detail.screenListener = new OnDetailButtonClickListener() {
            @Override
            public void onButtonClick(MGOnlineContentsListItem target, StoreUtils.ScreenType screenType) {
                if (storeCommon != null) {
                    storeCommon.priceButtonListener.onPriceButtonClicked(target, screenType);
                }
            }
        };
        detail.detailListener = new OnDetailButtonClickListener() {
            @Override
            public void onButtonClick(MGOnlineContentsListItem target, StoreUtils.ScreenType screenType) {
                if (storeCommon != null) {
                    storeCommon.lookInsideButtonListener.onLookInsideButtonClicked(target, screenType);
                }
            }
        };
        // The series and author lists are built with their next-list button disabled; the
        // sub-contents list uses its own type.
        detail.actionListener = new OnSeriesListButtonClickListener() {
            @Override
            public void onButtonClick(MGOnlineContentsListItem target) {
                pushList(target, SeriesAuthorListView.ListType.SERIES_LIST_DISABLE_NEXT_LIST_BUTTON);
            }
        };
        detail.itemListener = new OnAuthorsListButtonClickListener() {
            @Override
            public void onButtonClick(MGOnlineContentsListItem target) {
                pushList(target, SeriesAuthorListView.ListType.AUTHOR_LIST_DISABLE_NEXT_LIST_BUTTON);
            }
        };
        detail.subListener = new OnSubContentsListButtonClickListener() {
            @Override
            public void onButtonClick(MGOnlineContentsListItem target) {
                pushList(target, SeriesAuthorListView.ListType.SUBCONTENTS_LIST);
            }
        };
        detail.closeListener = new OnBackButtonClickedListener() {
            @Override
            public void onButtonClick() {
                // Removes an open sub view before closing the detail itself.
                if (hasSubView()) {
                    removeSubView();
                }
                closeDetail();
            }
        };
        // Applies a hideDetailButton call made before this detail existed.
        if (detailButtonHidden) {
            detail.hideListButtons();
        }
        // Binds the texts and buttons first, so the detail is usable while the cover still loads.
        detail.bind(item, purchaseContentsManager, storeObserver);
        // The cover comes with the preview; it replaces the placeholder once loaded.
        item.setPreviewListener(new MGOnlineContentsListItem.PreviewLoadingListener() {
            @Override
            public void onPreviewLoaded(final MGOnlineContentsListItem loaded) {
                // The preview may load after closeDetail or destroyView; then the cover is not
                // touched.
                synchronized (contentsLock) {
                    if (closed) {
                        return;
                    }
                }
                // A preview for another content id is dropped, and the listener stays attached.
                if (!loaded.contentId.equals(contentId)) {
                    return;
                }
                // Detached after the first matching preview, so later loads of the item do not
                // call back into this view.
                loaded.setPreviewListener(null);
                // Posted onto rootView so the image view is changed on the UI thread.
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        detail.setCover(loaded.getBitmap(false, true));
                    }
                });
            }
        });
        // Runs alongside the preview listener; each path sets the cover when its bitmap is
        // non-null, and a null bitmap keeps the image already shown.
        detail.loadCover(item);
    }

    /** Opens the series, author or sub-contents list of the item as a child view. */
    private void pushList(MGOnlineContentsListItem target, SeriesAuthorListView.ListType listType) {
        StoreViewBuilder.BuildViewInfo info = new StoreViewBuilder.BuildViewInfo(context, downloadManager, fileManager,
                databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection,
                accountManager, syncManager, coinManager);
        info.contentsItem = target;
        info.listType = listType;
        // When no view comes back, nothing is pushed and the detail stays as it is.
        StoreScreenBaseView listView = StoreViewBuilder.getInstance().createView(StoreConfig.StoreScreenType.SERIES_AUTHOR_CONTENTS_LIST_VIEW, info);
        if (listView != null) {
            pushChildView(listView);
        }
    }

    /** Hides the buttons that open the series, author and sub-contents lists. */
    public void hideDetailButton() {
        // Set before the null check so that a later bindItem hides the buttons too.
        detailButtonHidden = true;
        if (detail != null) {
            detail.hideListButtons();
        }
    }

    boolean hasSubView() {
        return canPopTopChild();
    }

    void removeSubView() {
        popChildView();
    }

    /** Closes this detail: its host pops it, or its activity ends. */
    public void closeDetail() {
        // The check and the set happen under one lock, so only the first call clears the preview
        // listener and sends the back key; later calls, such as an alert confirm after a close
        // tap, return at once.
        synchronized (contentsLock) {
            if (closed) {
                return;
            }
            closed = true;
        }
        if (item != null) {
            item.setPreviewListener(null);
        }
        sendBackKey();
    }

    @Override
    public void pauseView() {
        pauseTopChildView();
    }

    /** Shows the item's current state again (after a purchase or a download). */
    @Override
    public void resumeView() {
        // The top child view resumes first; then the detail underneath is rebound so the price
        // button and progress show changes made while paused.
        resumeTopChildView();
        if (detail != null && item != null) {
            detail.bind(item, purchaseContentsManager, storeObserver);
        }
    }

    @Override
    public void destroyView() {
        // Unlike closeDetail this only marks the view closed and sends no back key, since the host
        // is already tearing it down.
        synchronized (contentsLock) {
            closed = true;
        }
        destroyTopChildView();
        if (item != null) {
            item.setPreviewListener(null);
        }
    }

    /** True while the item downloads or waits for a download. */
    @Override
    protected boolean isContentsObservable() {
        // False while no item is bound; otherwise the check is delegated to isDownloadInProgress.
        return item != null && item.checkWith(new MGOnlineContentsListItem.ContentsStatusCheckable() {
            @Override
            public boolean check(MGOnlineContentsListItem target) {
                return isDownloadInProgress(target);
            }
        });
    }

    /**
     * The detail keeps no pending downloads of its own, so the ready callback has nothing to do
     * and hasPendingDownloads always reports none.
     */
    @Override
    protected void onPendingDownloadsReady() {
    }

    @Override
    protected boolean hasPendingDownloads() {
        return false;
    }

    /** Downloading, queued or waiting for the download notice, of the contents or the look-inside. */
    static boolean isDownloadInProgress(MGOnlineContentsListItem item) {
        ContentsListStatus.ContentsStatus status = item.getStatus();
        // Six statuses count: downloading, queued and notify-waiting, each for the contents and
        // for the look-inside; any other status returns false.
        return status == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING ||
                status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING ||
                status == ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOAD_QUEUING ||
                status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING ||
                status == ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING ||
                status == ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING;
    }

    /**
     * Sends an event under the "detail" category with the given action and the item's id and name;
     * each button calls it before its listener, so a tap is counted even when the listener is
     * null.
     */
    private static void trackButton(String action, MGOnlineContentsListItem item) {
        AnalyticsConfig.getAnalyticsAction().sendEvent("detail", action, item.contentId, item.getName(), null, null);
    }

    public interface OnSeriesListButtonClickListener {
        void onButtonClick(MGOnlineContentsListItem item);
    }

    public interface OnAuthorsListButtonClickListener {
        void onButtonClick(MGOnlineContentsListItem item);
    }

    public interface OnSubContentsListButtonClickListener {
        void onButtonClick(MGOnlineContentsListItem item);
    }

    public interface OnBackButtonClickedListener {
        void onButtonClick();
    }

    /** The price and look-inside buttons of the detail. */
    public interface OnDetailButtonClickListener {
        void onButtonClick(MGOnlineContentsListItem item, StoreUtils.ScreenType screenType);
    }

    /**
     * The views of one detail and the item they show.
     */
    static class ContentsDetail {
        /**
         * As bind wires them, actionListener is called by the series button, itemListener by the
         * authors button and subListener by the sub-contents button.
         */
        OnSeriesListButtonClickListener actionListener;
        OnAuthorsListButtonClickListener itemListener;
        OnSubContentsListButtonClickListener subListener;
        /** the price button */
        OnDetailButtonClickListener screenListener;
        /** the look-inside button */
        OnDetailButtonClickListener detailListener;
        /**
         * Called by the close button; while it is null the tap does nothing.
         */
        OnBackButtonClickedListener closeListener;
        /** whether the whole description shows */
        boolean expanded;
        /** whether the detail has been scrolled to its top once */
        private boolean scrolledToTop;
        /**
         * Set by the owner after construction; bind and loadCover post onto it, so it must be
         * non-null before either runs.
         */
        View parentView;

        /**
         * Gives bind the context it needs for the store buttons.
         */
        private final ContentsDetailView owner;
        private final ImageView cover;
        private final ImageView categoryIcon;
        private final TextView title;
        private final TextView author;
        private final Button priceButton;
        private final ProgressBar priceProgress;
        private final Button lookInsideButton;
        private final Button seriesButton;
        private final Button authorsButton;
        private final Button subContentsButton;
        private final TextView description;
        private final TextView expandText;

        /**
         * Looks each view up once by id in the inflated layout; bind and the setters below reuse
         * these references.
         */
        ContentsDetail(View root, ContentsDetailView owner) {
            this.owner = owner;
            cover = (ImageView) root.findViewById(R.id.contents_detail_cover);
            categoryIcon = (ImageView) root.findViewById(R.id.contents_detail_category_icon);
            title = (TextView) root.findViewById(R.id.contents_detail_title);
            author = (TextView) root.findViewById(R.id.contents_detail_author);
            priceButton = (Button) root.findViewById(R.id.contents_detail_price_button);
            priceProgress = (ProgressBar) root.findViewById(R.id.contents_detail_price_progress);
            lookInsideButton = (Button) root.findViewById(R.id.contents_detail_lookinside_button);
            seriesButton = (Button) root.findViewById(R.id.contents_detail_series_button);
            authorsButton = (Button) root.findViewById(R.id.contents_detail_authors_button);
            subContentsButton = (Button) root.findViewById(R.id.contents_detail_subcontents_button);
            description = (TextView) root.findViewById(R.id.contents_detail_description);
            expandText = (TextView) root.findViewById(R.id.contents_detail_expand);
            // Taps on the detail's background must not reach the screen below it.
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            root.findViewById(R.id.contents_detail_close_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (closeListener != null) {
                        closeListener.onButtonClick();
                    }
                }
            });
            expandText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips between the collapsed and the full description.
                    setExpanded(!expanded);
                }
            });
        }

        /** Shows the item and its current purchase and download state. */
        void bind(final MGOnlineContentsListItem item, com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager manager,
                  java.util.Observer observer) {
            // Each call sets the texts again and replaces every click listener, so the listeners
            // capture the latest item; the listener fields are read only at tap time, so fields
            // set after bind still take effect.
            Context context = owner.context;
            title.setText(item.getName());
            author.setText(item.getAuthor());
            description.setText(item.getDetailText());
            StoreUtils.setContentsTypeIcon(categoryIcon, item);
            StoreUtils.setStoreButton(context, priceButton, priceProgress, item, StoreUtils.ScreenType.SCREEN_TYPE_DETAIL,
                    StoreUtils.getAutoRenewable(item), manager, observer);
            StoreUtils.setLookInsideButton(context, lookInsideButton, item);
            priceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trackButton("price", item);
                    if (screenListener != null) {
                        screenListener.onButtonClick(item, StoreUtils.ScreenType.SCREEN_TYPE_DETAIL);
                    }
                }
            });
            lookInsideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trackButton("lookinside", item);
                    if (detailListener != null) {
                        detailListener.onButtonClick(item, StoreUtils.ScreenType.SCREEN_TYPE_DETAIL);
                    }
                }
            });
            seriesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trackButton("series", item);
                    if (actionListener != null) {
                        actionListener.onButtonClick(item);
                    }
                }
            });
            authorsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trackButton("author", item);
                    if (itemListener != null) {
                        itemListener.onButtonClick(item);
                    }
                }
            });
            subContentsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trackButton("subcontents", item);
                    if (subListener != null) {
                        subListener.onButtonClick(item);
                    }
                }
            });
            // Only a parent with sub contents offers their list.
            if (item.getSubContents() == null || item.getSubContents().length == 0) {
                // Only ever hidden here, never made visible again, so a GONE from hideListButtons
                // survives later binds.
                subContentsButton.setVisibility(View.GONE);
            }
            // The progress follows the download state on each bind; for example
            // CONTENTS_DOWNLOAD_QUEUING shows it and any status outside the six download states
            // hides it.
            priceProgress.setVisibility(isDownloadInProgress(item) ? View.VISIBLE : View.GONE);
            // Applies the stored state, so a first bind shows the collapsed text with the more
            // label and later binds keep the reader's choice.
            setExpanded(expanded);
            // The detail starts at its top; later binds keep the reading position.
            if (!scrolledToTop) {
                scrolledToTop = true;
                // Posted so the scroll runs after the current pass over the newly set texts, not
                // before it.
                parentView.post(new Runnable() {
                    @Override
                    public void run() {
                        parentView.scrollTo(0, 0);
                    }
                });
            }
        }

        /** Loads the cover off the UI thread and shows it. */
        void loadCover(final MGOnlineContentsListItem item) {
            // getBitmap runs on AsyncTask's shared pool, and only the finished bitmap is posted to
            // the UI thread through parentView.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = item.getBitmap(false, true);
                    parentView.post(new Runnable() {
                        @Override
                        public void run() {
                            setCover(bitmap);
                        }
                    });
                }
            });
        }

        void setCover(Bitmap bitmap) {
            // A null bitmap leaves the current image in place.
            if (bitmap != null) {
                cover.setImageBitmap(bitmap);
            }
        }

        void setExpanded(boolean expanded) {
            this.expanded = expanded;
            // Collapsed shows at most 4 lines; Integer.MAX_VALUE lifts the limit when expanded.
            description.setMaxLines(expanded ? Integer.MAX_VALUE : 4);
            expandText.setText(expanded ? R.string.contents_detail_less : R.string.contents_detail_more);
        }

        void hideListButtons() {
            // Hides only the three list buttons; the price, look-inside and close buttons stay.
            seriesButton.setVisibility(View.GONE);
            authorsButton.setVisibility(View.GONE);
            subContentsButton.setVisibility(View.GONE);
        }
    }
}
