package com.talbeza.android.sh_naruto.store;

import java.util.List;

class CoverGalleryView$1 implements StoreContentsArrayListCreater.ContentsListCreatedListener {

	CoverGalleryView$1(CoverGalleryView view) {
		galleryView = view;
	}

	final CoverGalleryView galleryView;

	@Override
	public final void onContentsListCreated(StoreContentsArrayListCreater.ListCreateType type, List<StoreListViewAdapter.ContentIdWithIndex> list) {
		// The list is handed to galleryView.handler rather than handled on the caller's thread.
		galleryView.handler.post(new CoverGalleryView$1$1(this, list));
	}

	// 作成されたコンテンツ一覧がID一覧と異なるかどうかを返す
	static boolean isContentListChanged(List contents, List contentIds) {
		// Null ids are skipped, and matches are not counted, so a,a checked against a,b reports no
		// change.
		if (contents.size() != contentIds.size()) {
			return true;
		}
		for (StoreListViewAdapter.ContentIdWithIndex index : (List<StoreListViewAdapter.ContentIdWithIndex>) contents) {
			String contentId = index.contentId;
			if (contentId != null && !contentIds.contains(contentId)) {
				return true;
			}
		}
		return false;
	}

}
