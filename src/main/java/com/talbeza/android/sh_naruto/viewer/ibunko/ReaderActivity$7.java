package com.talbeza.android.sh_naruto.viewer.ibunko;

import android.util.Log;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGContentsManager;

import java.io.File;

class ReaderActivity$7 implements Runnable {
    final String val$fileName;
    final ReaderActivity this$0;

    ReaderActivity$7(ReaderActivity this$0, String str) {
        this.this$0 = this$0;
        this.val$fileName = str;
    }

    @Override // java.lang.Runnable
    public void run() {
        // A null content ID stops here, before any start notification.
        String contentId = this.this$0.getContentId();
        if (contentId == null) {
            Log.e("PUBLIS", "ReaderActivity:getContentsByHttpGet() contentId is null");
            return;
        }

        ReaderActivity.onHttpGetStarted(this.this$0, contentId, this.val$fileName);
        String path = contentId + File.separatorChar + this.val$fileName;
        // The path is relative to fileManager, for example "abc" and "p1.jpg" give "abc/p1.jpg".
        if (this.this$0.fileManager.exists(path)) {
            // 既にファイルがある場合は準備完了として通知する
            ReaderActivity.onContentFileReady(this.this$0, contentId, this.val$fileName);
        } else {
            // The license prefix is loaded once and cached on the activity. The download URL is
            // the prefix followed by the file name.
            if (this.this$0.licenseCode == null) {
                //ライセンス取得
                MGContentsManager.MGLicense lic = this.this$0.purchaseContentsManager
                        .loadLicenseForId(contentId, MGContentsManager.LoadLicenseSortMode.NONE);
                this.this$0.licenseCode = lic.urlPrefix;
            }
            //ダウンロード
            MGConnectionManager.MGResponse result = MGConnectionManager.connectGetToFile(
                    new StringBuilder(this.this$0.licenseCode).append(this.val$fileName).toString(), path, null, false,
                    true,
                    this.this$0.fileManager);
            int errorCode;
            // A null response maps to code -4.
            if (result == null) {
                errorCode = -4;
            } else {
                errorCode = MGConnectionManager.errorStringToCode(result.errorCode);
            }
            // A service error gets one retry, and the retry's code replaces the first.
            if (ReaderActivity.isServiceErrorCode(errorCode)) {
                errorCode = ReaderActivity.retryFileDownload(this.this$0, path);
            }

            // Every code that is not retryable, success included, reports the file as ready.
            if (!MGConnectionManager.isRetryableCode(errorCode)) {
                ReaderActivity.onContentFileReady(this.this$0, contentId, this.val$fileName);
            }
            // A service error that persists ends here, after the ready notice, with no download
            // events.
            if (ReaderActivity.isServiceErrorCode(errorCode)) {
                return;
            }

            // コンテンツファイルダウンロードのイベントを通知する
            ReaderActivity.onDownloadResult(this.this$0, contentId, this.val$fileName);

            if (MGConnectionManager.isRetryableCode(errorCode)) {
                // リトライ可能なエラーの場合、サーバーの状態に応じて保留リストへ登録するか、ダウンロードを再要求する
                synchronized (this.this$0.pendingContentIds) {
                    // The lock keeps the contains-then-add on pendingContentIds atomic with
                    // respect to other threads.
                    if (MGConnectionManager.isServerAvailable()) {
                        if (!this.this$0.pendingContentIds.contains(this.val$fileName)) {
                            this.this$0.pendingContentIds.add(this.val$fileName);
                        }
                    } else {   // サーバーは応答が無い
                        this.this$0.requestDownload(this.val$fileName);
                    }
                }
            } else {
                // This is reached for every code that is not retryable, after onContentFileReady
                // has already been called.
                ReaderActivity.onDownloadFailed(this.this$0, contentId, this.val$fileName);
            }
        }
    }
}
