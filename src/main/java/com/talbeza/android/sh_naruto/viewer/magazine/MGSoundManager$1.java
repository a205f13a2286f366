package com.talbeza.android.sh_naruto.viewer.magazine;

import com.talbeza.android.sh_naruto.viewer.common.ContentCheckUtil;

class MGSoundManager$1 implements ContentCheckUtil.ContentCheckUtilForViewer.ContentCheckUtilListener {
    final MGSoundManager soundManager;

    MGSoundManager$1(MGSoundManager mgSoundManager) {
        this.soundManager = mgSoundManager;
    }

    @Override
    public final void onContentDeleted() {
        // Finishes the activity once content is reported deleted, so the viewer does not stay open
        // on removed content.
        soundManager.activity.finish();
    }
}
