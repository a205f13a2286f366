/*
 * Counts its latch down once each time the preview renderer reports that all previews have loaded,
 * releasing whatever waits on that latch when the count reaches zero.
 */
package com.talbeza.android.sh_naruto.common;

import com.talbeza.android.sh_naruto.store.PreviewRenderer;

import java.util.concurrent.CountDownLatch;

/**
 * プレビュー画像のダウンロードが終わったタイミングで内包するラッチをカウントダウンするリスナークラスです。
 */
class PreviewLoadedLatchListener implements PreviewRenderer.PreviewAllLoadedListener {
    final CountDownLatch latch;

    final MGPurchaseContentsManager purchaseManager;

    PreviewLoadedLatchListener(final MGPurchaseContentsManager purchaseManager,
                               final CountDownLatch latch) {
        this.purchaseManager = purchaseManager;
        this.latch = latch;
    }

    @Override
    public final void onAllLoaded() {
        // Calls after the count has reached zero have no effect.
        this.latch.countDown();
    }
}
