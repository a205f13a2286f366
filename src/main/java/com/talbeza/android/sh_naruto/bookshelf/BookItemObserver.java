/*
 * Keeps one book's cover and its read/download button in step with purchase and download
 * notifications. The constructor subscribes to both managers. bind sets the contents shown and
 * renders it at once. update passes on only a status change for this contents ID or a finished
 * file download of it, and posts the redraw to the handler's thread. release marks the observer
 * released, drops the bitmap and unsubscribes; update and the posted task both check released, so
 * a late notification draws nothing.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDownloadServiceManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.ObserverNotificationInfo;

import java.util.Observable;
import java.util.Observer;

/** 本1冊分の表示をコンテンツの状態変化に合わせて更新する。 */
class BookItemObserver implements Observer {
    private final View coverView;
    private final Button button;
    private final MGPurchaseContentsManager purchaseManager;
    private final MGDownloadServiceManager downloadManager;
    private volatile String contentsId; // コンテンツID
    private volatile BookshelfCoverViewRenderer.ViewType viewType;
    private volatile int  coverIndex;
    private volatile Bitmap coverBitmap;
    /**
     * Bound to the Looper of the thread that builds this observer, so that thread must have a
     * Looper, and every redraw runs there.
     */
    private final Handler handler = new Handler();
    volatile boolean released = false;
    
    BookItemObserver(View coverView,
            Button button,
            MGPurchaseContentsManager purchaseManager,
            MGDownloadServiceManager downloadManager) {
        this.button = button;
        this.coverView = coverView;
        this.purchaseManager = purchaseManager;
        this.downloadManager = downloadManager;
        purchaseManager.addObserver(this);
        downloadManager.addObserver(this);
    }
    
    @Override
    public void update(Observable observable, Object data) {
        if(released) return; // 解放済み
        // Notifications that arrive before the first bind are ignored.
        if (contentsId == null) { // まだコンテンツIDが設定されていない
            return;
        }
        
        // data is expected to be an ObserverNotificationInfo; any other type fails the cast.
        final ObserverNotificationInfo info = (ObserverNotificationInfo)data;
        if (!isRelevant(info)) { // 興味の無い状態変化はスルー
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The check is repeated because bind or release may run between the post and the
                // run, which would change the shown contents ID or free the observer.
                if (released || !isRelevant(info)) { // 念のため表示中のアイテムに変化が無いかもう一度確認
                    return;
                }
                
                ShelfConfig.coverRenderer.renderCover(coverView, coverBitmap, contentsId, viewType, coverIndex);
                // このタイミングでButtonの表示も切り替える
                MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
                updateReadButton(item);
            }
        });
    }
    
    /** 現在表示しているアイテムに何か変化が起きた */
    private boolean isRelevant(final ObserverNotificationInfo info) {
        // 通知の種別を判定する
        if (info.observerType != ObserverNotificationInfo.ObserverType.CONTENTS_STATUS_CHANGED_OBSERVER &&
            info.observerType != ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
            // Notification types other than a status change or a download are dropped.
            return false;
        }
         
        // 関心のないコンテントのステータス変更は処理しない
        switch (info.observerType) {
        case DOWNLOADING_OBSERVER:
            ObserverNotificationInfo.DownloadingInfo dinfo = info.downloadingInfo;
            // A download notification counts only when it is for this contents ID and reports a
            // finished file; progress notifications cause no redraw.
            if (!dinfo.contentsId.equals(contentsId)) {
                return false;
            }
            if (dinfo.notifyType != ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE) {
                return false;
            }
            break;
        case CONTENTS_STATUS_CHANGED_OBSERVER:
            if (!info.contentsStatusInfo.contentsId.equals(contentsId)) {
                return false;
            }
            break;
        default:
            break;
        }

        return true;
    }
    
    private static boolean isDownloaded(MGOnlineContentsListItem item) {
        if(item.matchesStatusMask(0x40+0x80)) {
            return true;
        } else {
            return false;
        }
    }
    
    public final void bind(String contentsId, Bitmap coverBitmap, BookshelfCoverViewRenderer.ViewType viewType, int coverIndex) {
        this.contentsId = contentsId;
        this.viewType = viewType;
        this.coverIndex = coverIndex;
        // The bitmap is kept so that later notifications redraw with the same cover.
        this.coverBitmap = coverBitmap; // 状態変化通知でこれを再度渡したい
        
        // A null ID becomes the empty string, so the observer counts as bound and update then
        // matches only notifications carrying an empty ID.
        if (this.contentsId == null)
            this.contentsId = "";
        
        // 初期表示でも同じデータの更新処理を行う
        ShelfConfig.coverRenderer.renderCover(coverView, this.coverBitmap, this.contentsId, this.viewType, this.coverIndex);
        updateReadButton(MGContentsManager.getOnlineItem(this.contentsId));
    }
    
    private void updateReadButton(MGOnlineContentsListItem item) {
        // With no online item the button is left as it was.
        if (item == null) {
            Log.e("PUBLIS", "BookItemObserver:updateReadButton() item == null");
            return;
        }
        
        if (button == null) {
            return;
        }
        
        // ダウンロード済みの場合は読むボタンの文字列に変更
        if(isDownloaded(item)) {
            // A downloaded book gets the larger text and a read label that ShelfUtils chooses per
            // contents; otherwise the button shows the download label at size 9.
            button.setTextSize(14);
            String label = button.getContext().getString(ShelfUtils.getReadButtonLabel(contentsId));
            button.setText(label);
        }  else {
            button.setTextSize(9);
            button.setText(R.string.shelf_btn_download);
        }
    }
    
    public final void release() {
        released = true;
        
        // The bitmap is dropped so this observer no longer keeps it reachable.
        coverBitmap = null; // 重量級変数をここで解除
        
        // 通知解除
        purchaseManager.deleteObserver(this);
        // After both are removed, neither manager holds a reference to this observer.
        downloadManager.deleteObserver(this);
    }
}
