/*
 * A Runnable that hands a finished content list to the listener of the loader it holds. Both
 * fields must be set before run, because run dereferences the loader and its listener.
 */
package com.talbeza.android.sh_naruto.store.screen;

/**
 * 取得したコンテンツ一覧をローダーのリスナーへ通知するRunnableです。<br>
 */
class BaseContentListLoader$1 implements Runnable {
/*package*/    BaseContentListLoader.ContentList        contentList;
/*package*/    BaseContentListLoader    baseContentsListCreater;

    @Override
    public void run() {
        baseContentsListCreater.listener.onLoad(contentList);
    }

}
