/*
 * Intercepts every link the end-page WebView tries to follow. It gathers the current online item,
 * its purchase state and the dummy flag from an MGViewerActivity, and asks ExtensionSchemeUtils
 * whether the url is a scheme action. Links that are not actions open in an outside app; actions
 * run at once or, when the checker reports a purchased item, only after an exit-confirmation
 * dialog.
 */
package com.talbeza.android.sh_naruto.store.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_naruto.viewer.magazine.MGViewerActivity;

class UriOverrideWebViewClient extends WebViewClient {

  final EndPageWebView owner;

  UriOverrideWebViewClient(EndPageWebView owner) {
    this.owner = owner;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // Parsed up front and declared final so the anonymous callback can open it.
    final Uri uri = Uri.parse(url);
    final MGOnlineContentsListItem ocItem;
    final boolean isDummy;

    // Outside an MGViewerActivity there is no item to check, so the url is judged with a null
    // item, unpurchased and not dummy.
    if (owner.activity instanceof MGViewerActivity) {
      MGViewerActivity vActivity = (MGViewerActivity) owner.activity;

      String contentId = vActivity.contentId;
      ocItem = MGContentsManager.getOnlineItem(contentId);

      isDummy = vActivity.isDummy;
    } else {
      ocItem = null;
      isDummy = false;
    }
    boolean isPurchasedItem = false;
    if (ocItem != null) {
      // Left false when no online item is found for the content id.
      isPurchasedItem = MGPurchaseContentsManager.isPurchased(ocItem.contentId);
    }

    ExtensionSchemeUtils.checkUriAction(owner.activity, url, ocItem, isPurchasedItem, isDummy,
            new ExtensionSchemeUtils.CheckUriActionListener() {
              @Override
              public final void onUriActionChecked(boolean uriAction, boolean isPurchasedItem) {
                //アクション実行不可の場合はACTION_VIEWで開く
                if (!uriAction) {
                  // If no app can handle the uri, the exception is swallowed and the end page
                  // stays as it is.
                  Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                  try {
                    owner.activity.startActivity(intent);
                  } catch (ActivityNotFoundException e) {
                    // No installed app can open this link; leave the end page as it is.
                  }
                  return;
                }

                // This tests the purchase flag passed to the callback, which shadows the one
                // computed above.
                if (!isPurchasedItem) {
                  //コンテンツ内から独自スキームで別のコンテンツに切り替え
                  ExtensionSchemeUtils.doUriAction(owner.activity, url, new UriActionResultListener(owner, url));
                } else {
                  //ビューア終了の確認ダイアログを表示
                  MGDialogManager.showTwinBtnAlert(owner.activity,
                      owner.activity.getString(R.string.finish_viewer_warning_dlg_msg),
                      owner.activity.getString(R.string.finish_viewer_warning_dlg_finish),
                      owner.activity.getString(R.string.dialog_cancel), new ExitConfirmListener(owner, url));
                }
              }
            });

    // Returning true keeps the WebView from loading any link itself; every url goes through the
    // handling above.
    return true;
  }
}
