/*
 * Fetches one page of sub-contents of a parent content, or of contents by series name, through
 * LightContentsListConnect. Callers set the public fields metaContentId and serialName directly
 * and call configure for order and paging before acquire. acquire returns 0 on every path and
 * calls notifyCompleted whenever it stops early.
 */
package com.talbeza.android.sh_naruto.common.connect;

import android.util.Log;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.util.StringUtils;

import java.io.UnsupportedEncodingException;

public class GetSubContentsExecutor extends ContentsAcquiringExecutor {
    // 親コンテンツID
    public String metaContentId;
    /**
     * When non-null it switches acquire to the series request, though metaContentId must still be
     * set to get that far.
     */
    public String serialName;

    // エラーログタグ
    private static String logTag = "GetSubContentsExecutor:";

    /**
     * 並び順とページを設定する
     *
     * @param order 並び順
     * @param pageNumber ページ番号
     * @param pageSize ページサイズ
     */
    public final void configure(String order, int pageNumber, int pageSize) {
        setOrderAndPage(order, pageNumber, pageSize);
    }

    @Override
    protected final int acquire() {
        if (accountManager == null) {
            Log.e("PUBLIS", logTag + "startContentsAcquiring() mAccountManager is null");
            notifyCompleted();
            return 0;
        }

        // ORDERを取得する
        String encodeOrder = getEncodedOrder();
        if (encodeOrder == null) {
            Log.e("PUBLIS", logTag + "startGetLightContentsList() mOrder = null");
            notifyCompleted();
            return 0;
        }

        // Checked after the order, so when both are missing only the order error is logged.
        if (metaContentId == null) {
            Log.e("PUBLIS", logTag + "startContentsAcquiring() mMetaContentID is null");
            notifyCompleted();
            return 0;
        }

        final LightContentsListConnect connect = new LightContentsListConnect(accountManager);
        connect.acquiringListener = contentsAcquiringListener;
        // シリーズ名の設定無しパターンと設定ありパターンで呼び出しを分ける
        if (serialName == null) {
            // シリーズ名設定無しパターン:親コンテンツIDからパスを作成して設定。
            String pathUrl = String.format(MGConnectionManager.subContentsFormat, metaContentId);
            // The parent ID goes into the path through subContentsFormat without URL encoding.
            connect.fetchContents("SHXM04A", "2.1.6", pathUrl, encodeOrder, pageNumber, pageSize);
        } else {
            // シリーズ名設定パターン:シリーズ名から取得パターン
            String encodedSerialName = serialName;
            try {
                // The encoded form is kept in a local variable, so the field keeps the original
                // name for later acquires on this instance.
                encodedSerialName = StringUtils.encodeUrlComponent(serialName);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e("PUBLIS", logTag + "startContentsAcquring() The serial_name conversion failed");
            }

            // This branch sends contentsBasePath with the encoded series name as an extra
            // argument; metaContentId is not passed.
            connect.fetchContentsWithExtra("SHXM04A", "2.1.6", MGConnectionManager.contentsBasePath,
                    encodeOrder, pageNumber, pageSize, encodedSerialName);
        }

        return 0;
    }
}
