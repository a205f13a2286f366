package com.talbeza.android.sh_naruto.browsefile;

/**
 * ダウンロードの通知先
 */
interface DownloaderListener
{
}
