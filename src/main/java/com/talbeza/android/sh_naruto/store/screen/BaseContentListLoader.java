/*
 * Base class for loaders that produce a content list and report it through
 * OnLoadContentListListener. It keeps the contents manager, the listener and a Handler tied to the
 * main looper, so results can be posted to the UI thread. ContentList is a marker interface, and
 * NilContentList and OffsetContentList are empty implementations of it.
 */
package com.talbeza.android.sh_naruto.store.screen;

import android.content.Context;
import android.os.Handler;

import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;

/**
 * コンテンツ一覧を取得するローダーの基底クラス。<br>
 */
public abstract class BaseContentListLoader {

    protected MGPurchaseContentsManager contentsManager;
    protected OnLoadContentListListener listener;
    protected Handler handler;

    private BaseContentListLoader(Context context, MGPurchaseContentsManager contentsManager) {
        this.contentsManager = contentsManager;
        // getMainLooper returns the main thread's looper whichever thread builds the loader, so
        // runnables posted to this handler always run on the UI thread.
        handler = new Handler(context.getMainLooper());
    }

    public BaseContentListLoader(Context context, MGPurchaseContentsManager contentsManager, OnLoadContentListListener listener) {
        this(context, contentsManager);
        this.listener = listener;
    }

    public interface ContentList {
    }

    public static class NilContentList implements ContentList {
    }

    public static class OffsetContentList implements ContentList {
    }

    public interface OnLoadContentListListener {
        void onLoad(ContentList contentList);
    }
}
