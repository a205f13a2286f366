/*
 * Requests one page of contents, either for one individual sequential delivery ID or for the
 * general list, through LightContentsListConnect.fetchContentsPaged. configure stores the request
 * parameters, the ID, the order and the page number with a fixed page size of 50. acquire then
 * checks them, encodes the ID and parameters, builds the path and starts the fetch. Failed checks
 * call notifyCompleted, and acquire returns 0 on every path.
 */
package com.talbeza.android.sh_naruto.common.connect;

import android.util.Log;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.util.GeneralWebApiParamCreater;
import com.talbeza.android.sh_naruto.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;

/**
 * Executes accessing ContentsList of individual_sequential_delivery API.
 */
public class GetLightContentsListOfDeliveryIdExecutor extends ContentsAcquiringExecutor {
    /**
     * Null selects the general contents path; non-null selects
     * individualDeliveryContentsPageFormat.
     */
    private String individualSequentialDeliveryId = null;
    private LinkedHashMap<String, String> params;

    /**
     * @param requestParamsTable リクエストパラメータ
     * @param individualSequentialDeliveryId    個別連載一覧取得のためのID。一覧の場合はnullを渡す。
     * @param order 取得するときの並び順の指定
     * @param pageNumber ページ番号
     */
    public final void configure(final LinkedHashMap<String, String> requestParamsTable,
                          final String individualSequentialDeliveryId,
                          final String order, final int pageNumber) {
        // Page size is always 50 here, so callers choose only the page number.
        super.setOrderAndPage(order, pageNumber, 50);
        this.params = requestParamsTable;
        // A null ID clears any earlier one, so a reused instance requests the general list.
        this.individualSequentialDeliveryId = individualSequentialDeliveryId;
    }

    @Override
    protected final int acquire() {
        final int currentPageNumber = this.pageNumber;
        final int currentPageSize = this.pageSize;
        if (accountManager == null) {
            Log.e("PUBLIS", "GetLightContentsListOfDeliveryIdExecutor:startGetLightContentsList() mAccountManager is null = ");
            notifyCompleted();
            return 0;
        }

        // パラメータもIDも指定が無い場合
        if (this.params == null && this.individualSequentialDeliveryId == null) {
            // Reached only when both are null; either one alone is enough, since an ID with null
            // params proceeds and params with a null ID ask for the general list.
            Log.e("PUBLIS", "GetLightContentsListOfDeliveryIdExecutor:startGetLightContentsList() mTags = " + this.params);
            notifyCompleted();
            return 0;
        }

        // 追加パラメータ
        String encodeExtraParam = null;
        if (this.params != null) {
            encodeExtraParam = GeneralWebApiParamCreater.createParamString(this.params);
        }

        // 個別連載IDのエンコード
        String encodeIndividualSequentialDeliveryId = null;
        if (this.individualSequentialDeliveryId != null) {
            // The ID is URL-encoded here for the query argument and again, separately, for the
            // path in buildRequestUrl with StringUtils.encodeUrlComponent.
            encodeIndividualSequentialDeliveryId = encodeParameter(this.individualSequentialDeliveryId);
        }

        // ORDERを取得する
        String encodeOrder = getEncodedOrder();
        if (encodeOrder == null) {
            Log.e("PUBLIS", "GetLightContentsListOfDeliveryIdExecutor:startGetLightContentsList() mOrder = null");
            notifyCompleted();
            return 0;
        }

        // Gets the delivery ID despite the parameter name seriesName; null gives the default
        // contents path.
        String path = buildRequestUrl(this.individualSequentialDeliveryId);

        final LightContentsListConnect connect = new LightContentsListConnect(accountManager);
        connect.acquiringListener = contentsAcquiringListener;
        // Passes the page values copied at the start of acquire together with the encoded
        // parameters and ID, either of which may be null.
        connect.fetchContentsPaged("SHXM04A", "2.1.6", path, encodeExtraParam,
                encodeIndividualSequentialDeliveryId, encodeOrder, currentPageNumber, currentPageSize);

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
            Log.e("PUBLIS", "GetLightContentsListOfDeliveryIdExecutor:encodeParameter() The conversion failed");
        }
        return ret;
    }

    /** 個別連載ID設定時のURLを設定する */
    private String buildRequestUrl(String seriesName) {
        String encodeSeries = seriesName;
        // individual_sequential_delivery_id 設定なし → デフォルトのURL
        if (seriesName == null) {
            // Same default path as GetLightContentsListExecutor.buildDefaultUrl, built from
            // contentsV2PageFormat with the page number and size.
            final String url = String.format(MGConnectionManager.contentsV2PageFormat, pageNumber, pageSize);
            return url;
        }

        // individual_sequential_delivery_id 設定あり.URLEncode
        try {
            encodeSeries = StringUtils.encodeUrlComponent(seriesName);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // On failure the unencoded ID stays in encodeSeries and is used in the path.
            Log.e("PUBLIS", "GetLightContentsListOfDeliveryIdExecutor:generateRequestUrl() The individual_sequential_delivery_id conversion failed");
        }
        final String url = String.format(MGConnectionManager.individualDeliveryContentsPageFormat, encodeSeries, pageNumber, pageSize);
        return url;
    }
}
