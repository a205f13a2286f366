/*
 * Hosts the series screen. onCreate takes the shared managers from the application object, stores
 * the opened work token in preferences and adds a SeriesScreenFragment. Episode taps go through
 * prepareBillingConfirm, which loads the item in a background task. It then starts the viewer for
 * free or already bought items, or shows a coin dialog whose listener calls purchaseEpisode.
 * purchaseEpisode posts PPV rights and, on success, opens the viewer. requestEpisodeOpen and
 * verifyViewingRights decide whether an earlier paid episode's rights are kept or deleted.
 * currentItem, coinConsumptionDialog, coinInfo and episodeViewerStarter are shared with the
 * listener classes in this package.
 */
package com.talbeza.android.sh_naruto.series;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.UriAction;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.CoinInfo;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.common.PpvManager;
import com.talbeza.android.sh_naruto.common.PpvRights;
import com.talbeza.android.sh_naruto.common.WorksInfo;
import com.talbeza.android.sh_naruto.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_naruto.episode.EpisodeViewerStarter;
import com.talbeza.android.sh_naruto.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_naruto.main.MainActivity;
import com.talbeza.android.sh_naruto.store.view.CoinConsumptionDialog;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.viewer.common.MGFiveAds;
import com.talbeza.android.sh_naruto.viewer.common.ViewerUtil;
import com.talbeza.android.widget.AddAndRemoveViewCatchableFrameLayout;

import java.util.concurrent.CountDownLatch;

public class SeriesScreenActivity extends CustomActivity {

    /**
     * Built in onCreate. onResume registers its inner uriAction and onPause removes it, and
     * onKeyDown uses its screenView for back handling.
     */
    private SeriesScreenUriAction uriAction = null;

    /**
     * Non-null while an item load runs. prepareBillingConfirm and prepareViewer return early while
     * it is set, and each load callback clears it first.
     */
    private GetItemFromServerTask getItemTask = null;
    private String workId = null;
    private String deviceId = null;

    /**
     * Each kind has a fixed int code in value: EPISODE is 0 and VOLUME is 1.
     */
    public enum ContentKind {
        EPISODE(0),
        VOLUME(1);

        public final int value;

        private ContentKind(int value) {
            this.value = value;
        }
    }

    /**
     * Set by purchaseEpisode. It is reset on a null response, a cancelled purchase, a failure
     * code, and on every onResume, so after a successful purchase it stays true until the screen
     * resumes.
     */
    public boolean isPurchasing = false;
    boolean isCreated = false;
    /**
     * The item being bought or read. It is set by prepareBillingConfirm, requestEpisodeOpen and
     * the -27 reload in ContentsFailureRunnable, and read by purchaseEpisode and the dialog
     * listeners.
     */
    MGOnlineContentsListItem currentItem;
    MGDatabaseManager databaseManager;
    private MGDownloadServiceManager downloadServiceManager;
    private MGFileManager fileManager;
    EpisodeViewerStarter episodeViewerStarter;
    CoinManager coinManager;
    /**
     * Null when no coin dialog is open. prepareBillingConfirm sets it and
     * CoinConsumptionClickListener clears it. CoinInfoLoadedListener writes into the dialog only
     * while this is non-null.
     */
    CoinConsumptionDialog coinConsumptionDialog;
    private MGDownloadManager downloadManager;
    MGPurchaseContentsManager contentsManager;
    /** When false the episode fragment removes itself; this screen always shows it. */
    boolean episodeListEnabled = true;
    private SyncManager syncManager;
    PpvManager ppvManager;
    /**
     * Balance saved when the coin dialog loaded. The purchase success path passes it to MGFiveAds
     * together with the new balance, then clears it.
     */
    CoinInfo coinInfo = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A finishing activity skips all setup, and isCreated stays false.
        if (isFinishing()) {
            return;
        }
        isCreated = true;
        this.setContentView(R.layout.series_screen_activity);

        ///// フィールドのセットアップ /////
        PBApplication application = (PBApplication)getApplication();
        databaseManager = application.getDatabaseManager();
        downloadServiceManager = application.getDownloadServiceManager();

        // download関連クラスの構築及びフィールドへのセット
        downloadManager = application.getDownloadManager();
        contentsManager = application.getContentsManager();
        fileManager = application.getFileManager();
        syncManager = application.getSyncManager();
        coinManager = application.getCoinManager();
        ppvManager = application.getPpvManager();
        // One starter per screen. It owns the progress dialog and the needsDelete flag that the
        // purchase and rights-deletion callbacks check.
        episodeViewerStarter = new EpisodeViewerStarter(this);

        MGTaskManager taskManager = application.getTaskManager();
        NetworkConnection networkConnection = application.getNetworkConnection();
        MGAccountManager accountManager = application.getAccountManager();
        // Removed again in onPause when the activity is finishing, or else in onDestroy, so the add
        // and remove stay paired.
        ActivitySettingUtils.addActivity(this);

        ///// uriActionのセットアップ /////
        AddAndRemoveViewCatchableFrameLayout layout = (AddAndRemoveViewCatchableFrameLayout) this.findViewById(R.id.series_screen_layout);
        // Receives the screen layout so it can push and pop views. onKeyDown relies on its
        // screenView and isAnimating.
        uriAction = new SeriesScreenUriAction(this, contentsManager, databaseManager,
                downloadManager, downloadServiceManager, fileManager, syncManager, coinManager,
                taskManager, networkConnection, accountManager, layout);

        deviceId = application.getDeviceId_2();

        Intent intentFromSeriesList = this.getIntent();
        String workIdToken = intentFromSeriesList.getStringExtra("KEY_WORK_ID_TOKEN");
        // 開いている作品を保存
        databaseManager.putStringPreference("opening_series", workIdToken);
        // With is_can_continue removed, the coin dialog listeners send no next_read events until
        // that preference is set again.
        databaseManager.removePreferencesContaining("is_can_continue");

        int focusedEpisode = intentFromSeriesList.getIntExtra("KEY_FOCUSED_EPISODE", -1);

        // opening_series was just overwritten with this token, so showSeriesFragment reads the
        // same value back and leaves MainActivity.isReloadData unchanged on this path.
        showSeriesFragment(workIdToken, true, focusedEpisode);
    }

    @Override
    public void onResume() {
        super.onResume();

        isPurchasing = false;
        UriAction.addExtendInterface(uriAction.uriAction);
    }

    @Override
    public void onPause(){
        super.onPause();
        UriAction.removeExtendInterface(uriAction.uriAction);

        // Only a pause that ends the activity unregisters it and stops the viewer starter. An
        // ordinary pause keeps both.
        if (isFinishing()) {
            ActivitySettingUtils.removeActivity(this);

            // プログレスダイアログを破棄し、以降の表示を止める
            episodeViewerStarter.progressDialog = null;
            episodeViewerStarter.stopped = true;
        }
    }

    final void showSeriesFragment(String workIdToken, boolean needsReloadFirstPage, int focusedEpisode) {
        // パラメータ格納用の バンドル を生成
        Bundle bundle = new Bundle();

        // アイテム および 先頭ページ生成指定 をバンドルに格納
        String beforeId = databaseManager.getStringPreference("opening_series");
        // The main screen is flagged for reload only when a stored id differs from the new token.
        // A missing or equal id leaves the flag alone.
        if (beforeId != null) {
            if (!beforeId.equals(workIdToken)) {
                MainActivity.isReloadData = true;
            }
        }
        this.workId = workIdToken;
        bundle.putString("KEY_WORK_ID_TOKEN", workId);
        bundle.putBoolean("KEY_IS_PUSHED_EPISODE_TAB", needsReloadFirstPage);
        bundle.putInt("KEY_FOCUSED_EPISODE", focusedEpisode);

        // バンドルを fragment の引数にセット
        SeriesScreenFragment fragment = new SeriesScreenFragment();
        fragment.setArguments(bundle);
        FragmentManager fragmentManager = this.getFragmentManager();

        // Fragment を前面に表示
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // This uses add rather than replace, so each call puts another fragment in the container
        // under the same tag.
        transaction.add(R.id.series_screen_fragment_container, fragment, SeriesScreenFragment.class.getSimpleName());
        transaction.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActivitySettingUtils.removeActivity(this);
        // Clears the shared series cache so that a later screen does not reuse this screen's data.
        SeriesInfoTemporaryCache.getInstance().cache.clear();
    }
    /**
     * Hands every manager plus workId to EpisodeViewerStarter. The calls shown here pass -2,
     * except prepareViewer, which passes on the position it received.
     */
    final void startEpisodeViewer(MGOnlineContentsListItem item, int position) {
        episodeViewerStarter.start(databaseManager, contentsManager, syncManager, fileManager,
                downloadServiceManager, downloadManager, item, position, workId);
    }

    public final void openStoreWork(String workid) {
        // The store opens through the main activity with the given id in the scheme URL. The
        // preference then stores this screen's workId, not the argument.
        startActivity(ExtensionSchemeUtils.createMainIntent(this, "com-access-store://?id=" + workid));
        databaseManager.putStringPreference("APPDATA_KEY_WORK_ID_OF_VIEWING_CONTENT", workId);
    }

    /**
     * Blocks the calling thread until the rights callback decides whether the recorded cancelled
     * PPV content must be cleaned up.
     */
    public final void verifyViewingRights(){

        final String cancelledContentId = ViewerUtil.getCanceledPpvContentId(databaseManager);

        // With no cancelled PPV recorded there is nothing to check, so the method returns without
        // waiting.
        if(cancelledContentId == null){
            return;
        }
        // Each of the three callback branches counts down once, which releases the await below.
        final CountDownLatch latch = new CountDownLatch(1);

        ppvManager.getPpvRights(new PpvManager.GetPpvRightsListener() {
            @Override
            public final void onPpvRightsReceived(MGConnectionManager.MGResponse response, PpvRights[] rights) {
                int errorCode = MGConnectionManager.mapErrorStringToCode(response.errorCode);
                // A failed rights request is handled like having no rights: the stored ids are
                // cleared and the download is deleted.
                if(errorCode != 0){
                    ViewerUtil.clearLastViewedContentId(databaseManager);
                    ViewerUtil.clearCanceledPpv(databaseManager);
                    contentsManager.deleteDownloadContents(cancelledContentId, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
                        @Override
                        public final void onDeleted() {

                        }
                    });
                    latch.countDown();
                }else if(rights != null && rights.length > 0){
                    // 先頭の権利が対象コンテンツのものでなければ削除
                    if(!cancelledContentId.equals(rights[0].contentId)){
                        ViewerUtil.clearLastViewedContentId(databaseManager);
                        ViewerUtil.clearCanceledPpv(databaseManager);
                        contentsManager.deleteDownloadContents(cancelledContentId, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
                            @Override
                            public final void onDeleted() {

                            }
                        });
                    }
                    latch.countDown();
                }else{
                    // 権利削除処理開始
                    ViewerUtil.clearLastViewedContentId(databaseManager);
                    ViewerUtil.clearCanceledPpv(databaseManager);
                    contentsManager.deleteDownloadContents(cancelledContentId, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
                        @Override
                        public final void onDeleted() {

                        }
                    });
                    // 権利削除処理終了
                    latch.countDown();
                }
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            // An interrupt only prints the trace, so the method can return before the cleanup
            // decision is made.
            e.printStackTrace();
        }
    }

    /**
     * contentId is looked up and read. episodeContentId is the episode the user asked for, and
     * when the two differ the user is asked about contentId first. purchaseEpisode's -38 path
     * passes the rights' content, name and id, with null episodeData and view.
     */
    public final void requestEpisodeOpen(final String contentId, final String episodeContentId, final String episodeTitle,
                                         final int rightsId, final WorksInfo.EpisodeData episodeData, final SeriesEpisodeListItemView episodeView) {
        // Offline is checked before the worker starts, so no request is made.
        if(MGConnectionManager.isOffline()){
            showConnectErrorDialog();
            return;
        }

        final int defaultPosition = -2;

        // Lookups and rights calls run on this worker thread, and dialogs are posted with
        // runOnUiThread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 選択された話の情報取得
                final MGOnlineContentsListItem item = contentsManager.getOnlineItem(contentId);
                if(item == null){
                    Log.e("PUBLIS", "SeriesScreenActivity::can't get content data.");
                    return;
                }

                // Integer.valueOf needs a numeric flag text. For a free item (0), the current PPV
                // download and rights are deleted, and PpvRightsDeleteListener then calls
                // purchaseEpisode for currentItem.
                int free = Integer.valueOf(item.getFreeFlagText());
                if(free == 0){
                    // 話が無料なら該当する権利を削除
                    PpvRights currentRights = ppvManager.getCurrentRights();
                    if(currentRights != null) {
                        contentsManager.deleteDownloadContents(currentRights.contentId, new PpvDeleteContentsListener(SeriesScreenActivity.this, currentRights));
                        ppvManager.deletePpvRights(currentRights.id, new PpvRightsDeleteListener(SeriesScreenActivity.this));
                    }
                    // The method returns here even when there are no current rights, so a free
                    // item opens nothing on this path.
                    return;
                }

                // Equal ids mean the looked-up content is the requested episode, so it is read
                // without asking.
                boolean isSameContentId = episodeContentId.equals(contentId);
                if(isSameContentId) {

                    // If a local license exists, the viewer starts directly on this worker thread.
                    // Otherwise rights are fetched first and the viewer starts on the UI thread.
                    currentItem = item;
                    // ライセンスの有無を確認
                    if(contentsManager.loadLicenseForId(currentItem.contentId, MGContentsManager.LoadLicenseSortMode.NONE) == null){
                        // ライセンス取得できないなら権利を取得して読む
                        ppvManager.getPpvRights(new PpvManager.GetPpvRightsListener() {
                            @Override
                            public final void onPpvRightsReceived(MGConnectionManager.MGResponse response, final PpvRights[] rightsList) {
                                // A null rights list ends the flow without opening the viewer or
                                // showing an error.
                                if(rightsList != null){
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            startEpisodeViewer(currentItem, defaultPosition);
                                        }
                                    });
                                }
                            }
                        });
                    }else{
                        // 話を読む
                        startEpisodeViewer(currentItem, defaultPosition);
                    }
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String title = episodeTitle == null ? item.getName() : episodeTitle;
                            MGDialogManager.showCancelableTwinBtnAlert(SeriesScreenActivity.this,
                                    String.format(getString(R.string.unread_ppv_content_warning), title),
                                    getString(R.string.unread_ppv_content_warning_dialog_yes),
                                    getString(R.string.unread_ppv_content_warning_dialog_no), false,
                                    new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                                        @Override
                                        public final void onResult(boolean enableFlag) {
                                            // Yes reads the looked-up content, in the same way as
                                            // the equal-id path.
                                            if (enableFlag) {
                                                // はい
                                                currentItem = item;
                                                // ライセンスの有無を確認
                                                if (contentsManager.loadLicenseForId(currentItem.contentId, MGContentsManager.LoadLicenseSortMode.NONE) == null) {
                                                    // ライセンス取得できないなら権利を取得して読む
                                                    ppvManager.getPpvRights(new PpvManager.GetPpvRightsListener() {
                                                        @Override
                                                        public final void onPpvRightsReceived(MGConnectionManager.MGResponse response, final PpvRights[] rightsList) {
                                                            if (rightsList != null) {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        startEpisodeViewer(currentItem, defaultPosition);
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    // 話を読む
                                                    startEpisodeViewer(currentItem, defaultPosition);
                                                }
                                            } else {
                                                // いいえ
                                                if (episodeTitle != null) {
                                                    // PPV権利の削除処理
                                                    ViewerUtil.showAdvertisement(databaseManager);

                                                    // When the caller gave a title (the -38 path), the
                                                    // current PPV rights are deleted, and
                                                    // PpvRightsDeleteListener then retries
                                                    // purchaseEpisode for currentItem.
                                                    PpvRights currentRights = ppvManager.getCurrentRights();
                                                    if (currentRights != null) {
                                                        contentsManager.deleteDownloadContents(currentRights.contentId, new PpvDeleteContentsListener(SeriesScreenActivity.this, currentRights));
                                                        ppvManager.deletePpvRights(currentRights.id, new PpvRightsDeleteListener(SeriesScreenActivity.this));
                                                    }
                                                } else {
                                                    // Without a title, the stored cancelled PPV is
                                                    // cleared and contentId's download is deleted twice,
                                                    // the second time from onDeleted. Rights rightsId
                                                    // are then deleted, and EpisodeRightsDeleteListener
                                                    // opens episodeContentId.
                                                    ViewerUtil.clearCanceledPpv(databaseManager);
                                                    contentsManager.deleteDownloadContents(contentId, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
                                                        @Override
                                                        public final void onDeleted() {
                                                            contentsManager.deleteDownloadContents(contentId, (MGPurchaseContentsManager.DeleteDownloadContentsListener) null);
                                                        }
                                                    });

                                                    ppvManager.deletePpvRights(rightsId, new EpisodeRightsDeleteListener(SeriesScreenActivity.this, episodeContentId, defaultPosition, episodeData, episodeView));
                                                }
                                            }
                                        }

                                        @Override
                                        public final void onCancel() {
                                            // Closing the dialog counts as No.
                                            this.onResult(false);
                                        }
                                    });
                        }
                    });
                }
            }
        });
        // The worker is not joined, so the method returns at once.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Refuses to start while an item load is running or the coin dialog is attached.
     */
    final void prepareBillingConfirm(final String contentId, final WorksInfo.EpisodeData episodeData, View view){
        if(getItemTask != null
                || (coinConsumptionDialog != null && coinConsumptionDialog.isAdded())){
            Log.e("PUBLIS", "SeriesScreenActivity::prepareToBillingConfirmMessage() mDoTask is exist.");
            return;
        }

        // episodeData's contentId takes precedence, and contentId is used only when episodeData is
        // null.
        String id = episodeData != null ?
                episodeData.contentId : contentId;

        getItemTask = new GetItemFromServerTask(this, id, contentsManager, new GetItemFromServerListener() {
            @Override
            public final void onItemLoaded(MGOnlineContentsListItem item) {
                // Cleared before any other check so the next tap can start a load even if this one
                // ends early.
                getItemTask = null;

                if(isFinishing()){
                    return;
                }

                if(item == null){
                    Log.e("PUBLIS", "SeriesScreenActivity::prepareToBillingConfirmMessage() item is null.");
                    showConnectErrorDialog();
                }else{
                    // 無料だったらコイン消費コンファーム画面を出さずに読み始める
                    if(item.getFreeFlagText().equals("0") || item.isPurchased()){
                        // Free items (flag "0") and already purchased items skip the dialog. Their
                        // ad flags are updated, the item is saved, and the viewer starts at -2.
                        ViewerUtil.showAdvertisement(databaseManager);
                        currentItem = item;
                        MGFiveAds.updateShowFlag(databaseManager, currentItem);
                        databaseManager.saveOnlineContentsItem(currentItem);
                        startEpisodeViewer(currentItem, -2);
                        return;
                    }

                    // 重複表示チェック
                    if(coinConsumptionDialog != null && coinConsumptionDialog.isAdded()){
                        // The entry guard ran before the load, so a dialog that opened in the
                        // meantime is caught here.
                        Log.e("PUBLIS", "SeriesScreenActivity::requestShowBillingConfirmMessage() is show.");
                        return;
                    }

                    CoinConsumptionDialog.DialogOnClickListener listener = new CoinConsumptionClickListener(SeriesScreenActivity.this, item);

                    currentItem = item;
                    // ダイアログ生成
                    String episodeNumber = null;
                    String title = null;
                    // Without episodeData the label comes from the item name. For example,
                    // "[12]Title" gives episode number "12" and title "Title". A name lacking
                    // either bracket is kept whole, with a null number.
                    if(episodeData == null){
                        title = item.getName();
                        int leftIndex = title.indexOf("[");
                        int rightIndex = title.indexOf("]");
                        if(leftIndex >= 0 && rightIndex >= 0) {
                            episodeNumber = title.substring(leftIndex + 1, rightIndex);
                            title = title.substring(rightIndex + 1);
                        }
                    }else{
                        episodeNumber = episodeData.subTitle;
                        title = episodeData.workTitle;
                    }

                    Resources resource = getResources();
                    CoinConsumptionDialog.Builder builder = new CoinConsumptionDialog.Builder(SeriesScreenActivity.this);
                    builder.episodeNumber = episodeNumber;
                    builder.dialogTitle = title;
                    // The price line is the resource format filled with the item's free-flag code.
                    builder.priceCoinText = String.format(resource.getString(R.string.coin_dialog_series_purchase_title), item.getFreeFlagCode());
                    builder.ownCoinText = resource.getString(R.string.coin_dialog_own_text);
                    builder.negativeButtonText = resource.getString(R.string.coin_dialog_cancel_button);
                    builder.positiveButtonText = resource.getString(R.string.coin_dialog_read_button);
                    builder.clickListener = listener;
                    builder.animationResId = R.style.EpisodeDetailViewAnimation;

                    coinConsumptionDialog = MGDialogManager.showCoinConsumptionDialog(builder);
                    coinConsumptionDialog.contentsItem = item;
                    // Confirm stays disabled until CoinInfoLoadedListener reports a successful
                    // balance, which the coin request below triggers.
                    coinConsumptionDialog.setPositiveEnabled(false);

                    // コイン所持額の取得
                    coinManager.getCoinInfo(new CoinInfoLoadedListener(SeriesScreenActivity.this));
                }
            }
        });
        getItemTask.execute();
    }

    /**
     * Uses the same single-load guard as prepareBillingConfirm, but a null item is only logged,
     * with no error dialog.
     */
    final void prepareViewer(String contentId, final int position) {
        if(getItemTask != null){
            Log.e("PUBLIS", "SeriesScreenActivity::prepareToStartViewer() mDoTask is exist.");
            return;
        }

        getItemTask = new GetItemFromServerTask(this, contentId, contentsManager,
                new GetItemFromServerListener() {
                    @Override
                    public final void onItemLoaded(MGOnlineContentsListItem item) {
                        getItemTask = null;

                        if(item == null){
                            Log.e("PUBLIS", "SeriesScreenActivity::prepareToStartViewer() item is null.");
                            return;
                        }

                        if(isFinishing()){
                            return;
                        }

                        startEpisodeViewer(item, position);
                    }
                });
        getItemTask.execute();
    }

    /**
     * Posts PPV rights for currentItem. Depending on the result code, it then opens the viewer,
     * hands off to requestEpisodeOpen, or runs ContentsFailureRunnable. With no currentItem, it
     * does nothing and leaves isPurchasing as it was.
     */
    public final void purchaseEpisode(){
        if(currentItem == null) return;
        isPurchasing = true;

        // progress表示
        if(!episodeViewerStarter.isProgressDialogShowing()) {
            // Only one progress dialog is created. Its button cancels it and sets needsDelete,
            // which every later step checks before opening anything.
            episodeViewerStarter.showProgressDialog(
                    getString(R.string.end_function_prepare_downloading),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            episodeViewerStarter.needsDelete = true;
                        }
                    });
        }
        // Shown only while the starter still has a dialog. After onPause on a finishing screen,
        // progressDialog is null.
        if (episodeViewerStarter.progressDialog != null && !episodeViewerStarter.isInvalid()) {
            episodeViewerStarter.progressDialog.show();
        }

        ppvManager.postPpvRights(currentItem.contentId, currentItem.getFreeFlagText(), new PpvManager.PostPpvRightsListener() {
            @Override
            public final void onPpvRightsPosted(MGConnectionManager.MGResponse response, final PpvRights rights) {
                // A null response only resets the flag and leaves the progress dialog as it is.
                if (response == null) {
                    isPurchasing = false;
                    return;
                }

                // Cached balance from before the purchase, compared below with the fresh balance.
                final int oldCoinAmount = CoinManager.CoinInfoCache.getCoinInfo(coinManager.coinInfoCache).getAvailableCoins();

                int errorCode = MGConnectionManager.mapErrorStringToCode(response.errorCode);
                switch (errorCode) {
                    // For -38, unless the user cancelled the progress dialog, requestEpisodeOpen
                    // runs with the returned rights' content, name and id against currentItem.
                    case -38:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(isFinishing()){
                                    return;
                                }

                                if(episodeViewerStarter.needsDelete){
                                    episodeViewerStarter.needsDelete = false;
                                    isPurchasing = false;
                                    episodeViewerStarter.dismissProgressDialog();
                                    return;
                                }

                                requestEpisodeOpen(rights.contentId, currentItem.contentId, rights.contentName, rights.id, null, null);
                            }
                        });
                        break;
                    // -26 takes the same path as success.
                    case -26:
                    case 0: // SUCCESS
                        // 最新のコイン情報を取得して広告表示フラグを更新する
                        coinManager.getCoinInfo(new CoinManager.GetCoinInfoListener(){
                            @Override
                            public final void onGetCoinInfo(CoinManager.CoinManagerResponse response, final CoinInfo info) {

                                if(coinInfo != null){
                                    MGFiveAds.shouldShowAd(databaseManager, currentItem, coinInfo, info);
                                }
                                coinInfo = null;

                                // Ads are hidden only when coins went down. For example, 100
                                // before and 70 after hides them; equal balances or a null info
                                // show them.
                                if(info!= null && oldCoinAmount > info.getAvailableCoins()){
                                    ViewerUtil.setAdvertisementHidden(databaseManager, true);
                                } else{
                                    ViewerUtil.setAdvertisementHidden(databaseManager, false);
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(isFinishing()){
                                            return;
                                        }

                                        // 有料の話なら権利を保存
                                        int free = Integer.valueOf(currentItem.getFreeFlagText());
                                        // Paid items record their rights as the cancelled PPV,
                                        // which verifyViewingRights later compares with the
                                        // server's rights.
                                        if(free > 0){
                                            ViewerUtil.saveCanceledPpv(databaseManager, rights.contentId, rights.id);
                                        }

                                        // The item is saved before the cancel check, so it is
                                        // stored even when the viewer does not open.
                                        databaseManager.saveOnlineContentsItem(currentItem);

                                        // キャンセルされていたら閲覧せずに終了
                                        if(episodeViewerStarter.needsDelete){
                                            episodeViewerStarter.needsDelete = false;
                                            isPurchasing = false;
                                            coinManager.getCoinInfo(new CoinInfoNoOpListener(SeriesScreenActivity.this));
                                            episodeViewerStarter.dismissProgressDialog();
                                            return;
                                        }

                                        startEpisodeViewer(currentItem, -2);
                                    }
                                });
                            }
                        });
                        break;
                    default:
                        // コイン購入に失敗したとき
                        runOnUiThread(new ContentsFailureRunnable(SeriesScreenActivity.this, errorCode));
                        isPurchasing = false;
                        break;
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first goes to the uri action view stack when it is idle. It pops a child view, or
        // removes the current view if there is none, and the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean isHandled = false;

            if (uriAction != null) {
                if (!uriAction.isAnimating && uriAction.screenView != null) {
                    if (!uriAction.screenView.popChildView()) {
                        uriAction.removeCurrentView();
                    }
                    isHandled = true;
                }
            }

            // An unhandled back with a real event gets the default handling. A null event falls
            // through and is consumed.
            if (!isHandled) {
                if (event != null) {
                    return super.onKeyDown(keyCode, event);
                }
            }

            // After a handled back, the volume list is refreshed if that fragment is attached.
            SeriesScreenFragment fragment = (SeriesScreenFragment)getFragmentManager().findFragmentByTag(SeriesScreenFragment.class.getSimpleName());
            if (fragment != null && fragment.volumeFragment != null && fragment.volumeFragment.isAdded()) {
                fragment.volumeFragment.adapter.notifyDataSetChanged();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showConnectErrorDialog(){
        MGDialogManager.showSingleBtnAlertSimple(this, getString(R.string.connect_error_msg),
                getResources().getString(R.string.dialog_ok), new MGDialogManager.SingleBtnAlertDlgListener() {
                    @Override
                    public final void onConfirm() {
                        // なにもしない
                    }
                });
    }
}
