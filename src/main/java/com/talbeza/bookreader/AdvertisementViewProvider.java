package com.talbeza.bookreader;

import android.view.View;

/**
 * Supplies advertisement views. The width and height passed in always equal the container size.
 */
@SuppressWarnings("WeakerAccess")
public interface AdvertisementViewProvider {
  /**
   * 広告を表示するViewを取得します。<br/>
   * <br/>
   * 引数advertisement に対してgetAdvertisementView が返したViewは表示されている間は再生成
   * されません。
   * @param advertisement データ上の広告情報
   * @param width このViewの幅(px)
   * @param height このViewの高さ(px)
   * @return この広告を表示するためのView
   */
  View getAdvertisementView(AdvertisementDeployment advertisement, int width, int height);
}
