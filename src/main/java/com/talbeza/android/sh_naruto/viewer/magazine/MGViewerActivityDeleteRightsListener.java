/*
 * Fills the PPV rights-deletion callback slot for the viewer activity with an empty handler, so
 * the response passed to onPpvRightsDeleted is ignored and nothing changes.
 */
package com.talbeza.android.sh_naruto.viewer.magazine;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.PpvManager;

/**
 * MGViewerActivity用のPPV権利削除リスナー（何もしない）
 */
class MGViewerActivityDeleteRightsListener implements
		PpvManager.DeletePpvRightsListener {

	final MGViewerActivity activity;

	MGViewerActivityDeleteRightsListener(MGViewerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPpvRightsDeleted(MGConnectionManager.MGResponse response) {}
}
