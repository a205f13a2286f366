/*
 * Acts on the result of a custom-scheme URI action. A purchase action passes the url to
 * ContentToDummyActivity and finishes the viewer; any other result is handed to canHandleUri.
 */
package com.talbeza.android.sh_naruto.store.view;

import android.content.Intent;
import android.os.Bundle;

import com.talbeza.android.sh_naruto.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_naruto.viewer.common.ContentToDummyActivity;

class UriActionResultListener implements ExtensionSchemeUtils.DoUriActionListener {
  final EndPageWebView owner;

  final String url;

  UriActionResultListener(EndPageWebView owner, String url) {
    this.owner = owner;
    this.url = url;
  }

  @Override
  public final void onUriActionResult(boolean isPuchaseAction, boolean doPreview, boolean doGoToSettings) {
    if (isPuchaseAction) {
      Bundle bundle = new Bundle();
      // The url travels under the "url" key, which the receiving activity must read.
      bundle.putString("url", url);

      //URLを渡してビューアを終了する
      Intent intent = new Intent(owner.activity, ContentToDummyActivity.class);
      intent.putExtras(bundle);
      owner.activity.startActivity(intent);
      // Finishing after starting the intent closes the viewer behind the new activity.
      owner.activity.finish();
    } else {
      // The return value is not used.
      ExtensionSchemeUtils.canHandleUri(
          owner.activity, url);
    }
  }
}
