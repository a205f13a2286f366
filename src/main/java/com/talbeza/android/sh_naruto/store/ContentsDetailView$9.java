package com.talbeza.android.sh_naruto.store;

import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

class ContentsDetailView$9
    implements   MGOnlineContentsListItem.PreviewLoadingListener {

    ContentsDetailView$9(ContentsDetailView view, ContentsDetailView.ContentsDetail contentsdetail) {
        this.view = view;
        detail = contentsdetail;
    }

    @Override
    public final void onPreviewLoaded(final MGOnlineContentsListItem item) {
        // Only the closed flag is read under contentsLock; once the view is closed, late preview
        // callbacks are ignored.
        synchronized (view.contentsLock) {
			if (view.closed) {
				return;
			}
		}
        // A preview for another content id is dropped, and the listener stays attached in that
        // case.
        if (!item.contentId.equals(view.contentId))
            return;
        item.setPreviewListener((MGOnlineContentsListItem.PreviewLoadingListener) null);
        // The bitmap is applied through the root view's post, on the UI thread.
        view.rootView.post(new Runnable() {

            @Override
            public void run() {
                ContentsDetailView.ContentsDetail.access$13300(detail, item.getBitmap(false, true));
            }
        });
    }

    final ContentsDetailView view;
    final ContentsDetailView.ContentsDetail detail;
}
