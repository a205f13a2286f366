package com.talbeza.android.sh_naruto.viewer.ibunko;

import android.content.Intent;
import android.os.Bundle;

import com.talbeza.android.sh_naruto.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_naruto.viewer.common.ContentToDummyActivity;

class ReaderActivity$67 implements ExtensionSchemeUtils.DoUriActionListener {
    final ReaderActivity this$0;
    final String val$uriString;

    ReaderActivity$67(ReaderActivity this$0, String str) {
        this.this$0 = this$0;
        this.val$uriString = str;
    }

    @Override // com.talbeza.android.sh_naruto.main.ExtensionSchemeUtils.DoUriActionListener
    public final void onUriActionResult(boolean isContentUri, boolean usesExternalService, boolean postpone) {
        // Content URIs go to ContentToDummyActivity under the key "url", and this reader finishes.
        if (isContentUri) {
            Bundle args = new Bundle();
            args.putString("url", this.val$uriString);
            Intent intent = new Intent(this.this$0, ContentToDummyActivity.class);
            intent.putExtras(args);
            this.this$0.startActivity(intent);
            this.this$0.finish();
            return;
        }
        // External-service URIs keep the reader open. A postponed action also cancels any open
        // alert dialog.
        if (usesExternalService) {
            if (postpone && this.this$0.alertDialog != null) {
                this.this$0.alertDialog.cancel();
            }
            ExtensionSchemeUtils.canHandleUri(this.this$0, this.val$uriString);
            return;
        }
        // Any other URI is handed on, and the reader finishes.
        ExtensionSchemeUtils.canHandleUri(this.this$0, this.val$uriString);
        this.this$0.finish();
    }
}
