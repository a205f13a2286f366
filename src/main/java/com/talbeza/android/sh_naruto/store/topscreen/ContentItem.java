/*
 * Serializable holder for one store content item: image URL and size, type, title, summary and
 * link. Its static resolveUrl turns a scheme-relative, relative or absolute-path URL into a full
 * URL, using DebugUtils.defaultUrl as the base.
 */
package com.talbeza.android.sh_naruto.store.topscreen;

import android.content.Context;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.util.DebugUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class ContentItem implements Serializable{
	/*
	    imageUrl -- 画像ファイルURL
	    imageWidth -- 画像幅
	    imageHeight -- 画像高さ
	    type -- コンテンツ種別
	    title -- コンテンツアイテムタイトル
	    summary -- コンテンツアイテムサマリ
	    linkUrl -- 対応するzipファイルまたはジャンプ先URL
	 */

	public String[] contentArray;
	public String imageUrl;
	public int imageWidth;
	public int imageHeight;
	public String type;
	public String title;
	public String summary;
	public String linkUrl;

	public ContentItem(Context context) {
		this.contentArray = context.getResources().getStringArray(R.array.content);
	}

	/**
	 * URL補正
	 *
	 * @param url 解析対象URL
	 * @return 補間後URL
	 */
	public static String resolveUrl(String url) {
		URL belongUrl;
		try {
			belongUrl = new URL(DebugUtils.defaultUrl);

			//スキームあり
			if (url.startsWith("com-access")
					|| url.startsWith("http")) {
				//何もしない
				return url;
			}

			//ドメインから
			if (url.startsWith("//")) {
				// A scheme-relative "//host/p" takes the base's protocol, for example "https:" +
				// "//host/p".
				return belongUrl.getProtocol() + ":" + url;
			} else {
				// The part of the base path up to its last slash is the base directory:
				// "/a/b/index.html" gives "/a/b/".
				int idx = belongUrl.getPath().lastIndexOf("/");

				// 相対URL
				if (url.startsWith("../") || url.startsWith("./")) {
					// "../x.png" becomes "/a/b/../x.png", and File canonicalization folds it to
					// "/a/x.png".
					String relativePath = belongUrl.getPath().substring(0, idx + 1) + url;
					File urlFile = new File(relativePath);
					return buildAbsoluteUrl(belongUrl, urlFile.getCanonicalPath());
				}
				// カレントディレクトリから
				else if (!url.startsWith("/")) {
					// A bare "img/x.png" resolves under the base directory to "/a/b/img/x.png".
					return buildAbsoluteUrl(belongUrl, belongUrl.getPath().substring(0, idx + 1) + url);
				}

				return buildAbsoluteUrl(belongUrl, url);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// If url is null, the base is malformed or canonicalization fails, the stack trace is
		// printed and the input is returned unchanged.
		return url;
	}

	/**
	 * URL生成
	 *
	 * @param belongUrl 解析対象
	 * @param path      ディレクトリ
	 * @return URL
	 */
	private static String buildAbsoluteUrl(URL belongUrl, String path) {
		// getAuthority includes any port, so a base on a non-default port keeps it.
		return belongUrl.getProtocol() + "://" + belongUrl.getAuthority() + path;
	}
}
