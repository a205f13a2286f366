package com.talbeza.android.sh_naruto.viewer.ibunko;

import android.os.Handler;
import android.util.Log;

/**
 * コンテンツ情報が設定されるのを待ってインジケータの処理を進めるRunnable。
 * 3回再試行しても設定されない場合はActivityを終了する。
 */
class ReaderActivity$68 implements Runnable {
    final ReaderActivity this$0;
    int mRetryCount;
    final Handler val$h;

    ReaderActivity$68(ReaderActivity this$0, Handler handler) {
        this.this$0 = this$0;
        this.val$h = handler;
        this.mRetryCount = 0;
    }

    @Override
    public void run() {
        if (this.this$0.contentsItem != null) {
            this.this$0.postShowIndicator();
        } else {
            this.mRetryCount++;
            // The reader finishes on the fourth failed check, about 6 seconds after the first run
            // (three 2000 ms retries).
            if (this.mRetryCount > 3) {
                Log.w("PUBLIS", "ReaderActivity:dismissLoadingDialogIfNecessary() mCurrentItem is null.");
                this.this$0.finish();
                return;
            }
            // The same instance is reposted, so mRetryCount carries over between runs.
            this.val$h.postDelayed(this, 2000L);
        }
    }
}
