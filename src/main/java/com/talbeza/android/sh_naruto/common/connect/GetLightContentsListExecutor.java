/*
 * Runs a filtered contents-list request. configure stores the search criteria and paging; acquire
 * then checks them, URL-encodes tags, authors or series name and the extra parameters, picks a
 * request path and hands it all to LightContentsListConnect.fetchContentsFiltered with the
 * executor's acquiring listener. Every early exit calls notifyCompleted first, and acquire returns
 * 0 on every path. accountManager, the listener, order and paging come from
 * ContentsAcquiringExecutor.
 */
package com.talbeza.android.sh_naruto.common.connect;

import android.util.Log;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.util.GeneralWebApiParamCreater;
import com.talbeza.android.sh_naruto.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Executes accessing ContentsList API.
 */
public class GetLightContentsListExecutor extends ContentsAcquiringExecutor {

    /**
     * configure stores either serialName or authors and clears the other. A reused instance
     * therefore does not keep them from an earlier configure.
     */
    private List<String> authors;

    /**
     * Raw tag text, URL-encoded only when acquire runs.
     */
    private String tags;
    private String serialName = null;
    private String issueName = null;
    /**
     * Key and value pairs that acquire turns into one string with
     * GeneralWebApiParamCreater.createParamString.
     */
    private LinkedHashMap<String, String> extraParams;

    /**
     * Passed to fetchContentsFiltered as given; null is allowed, and nothing checks start against
     * end.
     */
    private Integer rangeStart;
    private Integer rangeEnd;

    /**
     * @param tags 検索条件として用いるタグ。指定しない場合はnull
     * @param authors 検索条件として用いる作者のリスト。serialName指定時は使用しない
     * @param serialName シリーズ名
     * @param issueName 話数の名前
     * @param order 並び順
     * @param pageNumber ページ番号
     * @param pageSize ページサイズ
     * @param extraParams 追加パラメータ
     * @param rangeStart レンジの開始値
     * @param rangeEnd レンジの終了値
     */
    public final void configure(String tags, List<String> authors, final String serialName, final String issueName,
                          String order, int pageNumber, int pageSize,
                          LinkedHashMap<String, String> extraParams,
                          Integer rangeStart, Integer rangeEnd) {
        // Order and paging are stored by the superclass, and acquire reads them back through
        // pageNumber, pageSize and getEncodedOrder.
        super.setOrderAndPage(order, pageNumber, pageSize);
        this.tags = tags;
        // serialNameがnullでない場合はserialName，nullの場合はauthorsを対象とする。serialNameを優先とする
        if (serialName != null) {
            this.serialName = serialName;
            this.authors = null;
        } else {
            this.serialName = null;
            this.authors = authors;
        }
        // Stored whether or not serialName is set; when non-null it selects the issue path in
        // acquire.
        this.issueName = issueName;

        this.extraParams = extraParams;

        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }

    @Override
    protected final int acquire() {
        // Page values are copied into locals for the fetch call, while the URL builders read the
        // fields again.
        int currentPageNumber = this.pageNumber;
        int currentPageSize = this.pageSize;
        if (accountManager == null) {
            Log.e("PUBLIS", "GetLightContentsListExecutor:startGetLightContentsList() mAccountManager is null = ");
            notifyCompleted();
            return 0;
        }

        // タグ・著者・シリーズ名・話数のいずれも指定が無い場合
        if (tags == null && authors == null && serialName == null && issueName == null) {
            // Reached when none of the four criteria is set; extraParams or a range alone does not
            // count, so such a configure ends here.
            Log.e("PUBLIS", "GetLightContentsListExecutor:startGetLightContentsList() mTags = " + tags + ", mAuthors = " + authors);
            notifyCompleted();

            return 0;
        }

        // タグエンコード
        String encodeTag = null;
        if (tags != null) {
            try {
                // Every Java platform must support UTF-8, so this catch does not run in practice;
                // if it did, encodeTag would stay null and the tag would be dropped.
                encodeTag = URLEncoder.encode(tags, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }

        // 追加パラメータ
        String encodeExtraParam = null;
        if (extraParams != null) {
            encodeExtraParam = GeneralWebApiParamCreater.createParamString(extraParams);
        }

        // 著者エンコード
        String encodeAuthor = null;

        // シリーズ名エンコード
        String encodeSeries = null;
        // シリーズ名を優先し、無い場合は著者を設定する
        if (serialName != null) {
            // This URLEncoder form is the query argument; buildRequestUrl encodes the same name
            // separately with StringUtils.encodeUrlComponent for the path. Authors are skipped
            // whenever a series name is set.
            encodeSeries = encodeParameter(serialName);
        } else if (authors != null) {
            encodeAuthor = encodeAuthors(authors);
        }

        // ORDERを取得する
        String encodeOrder = getEncodedOrder();
        if (encodeOrder == null) {
            Log.e("PUBLIS", "GetLightContentsListExecutor:startGetLightContentsList() mOrder = null");
            notifyCompleted();
            return 0;
        }

        // PATH作成
        String path;
        // A series name without issue gives the series path, tags alone give the default page
        // path, and a non-null issueName uses the issue path even when serialName is also set.
        if (issueName == null) {
            // シリーズ名指定のパターン
            path = buildRequestUrl(serialName);
        } else {
            // 話数指定のパターン
            path = buildIssueUrl(issueName);
        }

        // A new connection object is made on each acquire and given this executor's listener, so
        // results reach whoever registered contentsAcquiringListener.
        LightContentsListConnect connect = new LightContentsListConnect(accountManager);
        connect.acquiringListener = contentsAcquiringListener;

        connect.fetchContentsFiltered("SHXM04A", "2.1.6", path, encodeTag, encodeAuthor, encodeSeries,
                encodeOrder, currentPageNumber, currentPageSize, encodeExtraParam, rangeStart, rangeEnd);

        return 0;
    }
    /**
     * パラメータ文字列をURLエンコードする
     *
     * @param param エンコード前の文字列
     * @return エンコード済みの文字列。失敗時はエンコード前の文字列
     */
    private static String encodeParameter(final String param) {
        String ret = param;
        // エンコード
        try {
            ret = URLEncoder.encode(param, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "GetLightContentsListExecutor:encodeParameter() The conversion failed");
        }
        return ret;
    }
    /**
     * 渡されたListの著者を"[\"著者名\",\"著者名\"]"形式にしてURLエンコードして返す
     *
     * @param authors 作者リスト
     * @return 整形した著者名
     */
    private static String encodeAuthors(final List<String> authors) {
        // ["A","B"] becomes the text ["A","B"], then %5B%22A%22%2C%22B%22%5D. deleteCharAt removes
        // the trailing comma when the list is not empty. An empty list yields "[]".
        if (authors == null) {
            Log.e("PUBLIS", "GetLightContentsListExecutor:encodeAutors() authors is null");
            // Returns an empty string for null, though acquire calls this only after checking that
            // authors is not null.
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < authors.size(); ++i) {
            sb.append("\"");
            sb.append(authors.get(i));
            sb.append("\",");
        }
        if (!authors.isEmpty()) {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append("]");
        String ret = sb.toString();
        // エンコード
        try {
            ret = URLEncoder.encode(ret, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "GetLightContentsListExecutor:encodeParameters() The conversion failed");
        }
        return ret;
    }
    /** デフォルトURLの組み立て */
    private String buildDefaultUrl() {
        // Fills pageNumber and pageSize into contentsV2PageFormat, with no filter in the path.
        return String.format(MGConnectionManager.contentsV2PageFormat, pageNumber, pageSize);
    }

    /** Series Name設定時のURLを設定する */
    private String buildRequestUrl(String series_name) {
        String encodeSeries = series_name;
        // series_nameの設定なし → デフォルトのURL
        if (series_name == null) {
            return buildDefaultUrl();
        }

        // series_name設定あり.URLEncode
        try {
            // If encoding fails the catch only logs, so the unencoded name goes into the path.
            encodeSeries = StringUtils.encodeUrlComponent(series_name);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "GetLightContentsListExecutor:generateRequestUrl() The serial_name conversion failed");
        }
        // serialContentsPageFormat receives the encoded name, the page number and the page size,
        // in that order.
        String url = String.format(MGConnectionManager.serialContentsPageFormat, encodeSeries, pageNumber, pageSize);
        return url;
    }

    /** Issue設定時のURLを設定する */
    private String buildIssueUrl(String issue_name) {

        // issue_name無しの場合
        if (issue_name == null || issue_name.isEmpty()) {
            // An empty issue name falls back to the default path here, while buildRequestUrl does
            // so only for null.
            return buildDefaultUrl();
        }

        // issue_nameあり
        String encodeIssue = issue_name;
        // URLEncode
        try {
            encodeIssue = StringUtils.encodeUrlComponent(issue_name);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "GetLightContentsListExecutor:generateIssueRequestUrl() The conversion failed");
        }

        // issuesFormat receives the encoded issue name, then the page number and page size.
        String url = new String(String.format(MGConnectionManager.issuesFormat, encodeIssue, pageNumber, pageSize));
        return url;
    }
}
