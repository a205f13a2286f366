/*
 * Handles the answer to the exit-confirmation dialog: the positive button runs the scheme action
 * for url, and its result goes to a UriActionResultListener that may close the viewer.
 */
package com.talbeza.android.sh_naruto.store.view;

import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.main.ExtensionSchemeUtils;

class ExitConfirmListener implements MGDialogManager.TwinBtnAlertDlgListener {

  final EndPageWebView owner;

  final String url;

  ExitConfirmListener(EndPageWebView owner, String url) {
    this.owner = owner;
    this.url = url;
  }

  @Override
  public final void onResult(boolean isPositiveBtn) {
    if (isPositiveBtn) {
      //コンテンツ内から独自スキームで別のコンテンツに切り替え
      ExtensionSchemeUtils.doUriAction(owner.activity, url, new UriActionResultListener(owner, url));
    } else {
      //キャンセルの場合なにもしない
    }
  }
}
