/*
 * Receives a download outcome: saved path on success, error text otherwise.
 */
package com.talbeza.android.sh_naruto.browsefile;

/**
 * ダウンロードダイアログの結果を受け取る
 */
interface DownloaderDlgListener
{
    void onDownloadResult(boolean success, String savePath);
}
