/*
 * Shows a three-line coin balance (total, charged, free) inside a FrameLayout that inflates its
 * own child layout in every constructor. Callers either pass a CoinInfo to setCoinInfo directly,
 * or assign the public coinManager field and call loadCoinInfo. loadCoinInfo asks the manager for
 * the balance through a callback and feeds the result back into setCoinInfo. A null CoinInfo fills
 * all three fields with one default string resource. coinManager must be set before loadCoinInfo
 * is called; otherwise the call only logs and returns.
 */
package com.talbeza.android.sh_naruto.coin;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.CoinInfo;
import com.talbeza.android.sh_naruto.common.CoinManager;
import com.talbeza.android.sh_naruto.util.StringUtils;

/**
 * コインの内訳（コインの種類）の表示を行うViewです。
 */
public class CoinInfoView extends FrameLayout {
    public TextView totalCoinText;
    public TextView chargedCoinText;
    public TextView freeCoinText;
    public CoinManager coinManager;

    /**
     * Each constructor inflates the child layout, so the three TextView fields are assigned as
     * soon as construction ends.
     */
    public CoinInfoView(Context context) {
        super(context);
        initViews(context);
    }

    public CoinInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CoinInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without a parent, so layout_ attributes on the root of
        // coin_info_view are not applied; addView then gives it the FrameLayout default
        // parameters.
        View layout = layoutInflater.inflate(R.layout.coin_info_view, null);

        this.totalCoinText = (TextView) layout.findViewById(R.id.total_coin_value);
        this.chargedCoinText = (TextView) layout.findViewById(R.id.charged_coin_value);
        this.freeCoinText = (TextView) layout.findViewById(R.id.free_coin_value);

        this.addView(layout);
    }

    /**
     * コイン内訳をViewに反映する。
     * 
     * @param info コイン内訳。nullの場合は既定値を表示する。
     */
    public void setCoinInfo(CoinInfo info) {
        if (info == null) {
            String defaultValue = getContext().getString(R.string.default_coin_value);
            this.totalCoinText.setText(defaultValue);
            this.chargedCoinText.setText(defaultValue);
            this.freeCoinText.setText(defaultValue);
        } else {
            totalCoinText.setText(StringUtils
                    .formatInteger(info.getTotalCoinsWithExtra()));
            chargedCoinText.setText(StringUtils.formatInteger(info.getAvailableCoins()));
            freeCoinText.setText(StringUtils.formatInteger(info.getOtherCoins()));
        }
    }

    /**
     * Shows the balance: from the server when isServerAccess, else through getCoinInfo.
     */
    public void loadCoinInfo(boolean isServerAccess) {
        if (coinManager == null) {
            Log.e("PUBLIS", "CoinInfoView::updateCoinInfo() coinManager is null");
            return;
        }
        if (!isServerAccess) {
            coinManager.getCoinInfo(new CoinManager.GetCoinInfoListener() {
                @Override
                public final void onGetCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo info) {
                    // On the cached path, a null info, a non-OK result or a nonzero errorCode
                    // leaves the current text untouched rather than showing defaults.
                    if (info == null) {
                        return;
                    }
                    if (response.result == CoinManager.CoinManagerResult.RESULT_OK && response.errorCode == 0) {
                        setCoinInfo(info);
                    }
                }
            });
            return;
        }
        coinManager.updateCoinInfo(new CoinManager.GetCoinInfoListener() {
            @Override
            public final void onGetCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo info) {
                if (info == null) {
                    Log.e("PUBLIS", "CoinInfoView::updateCoinInfoFromServer onGetCoinInfo null");
                    return;
                }
                // Unlike the cached path, a server reply that is not RESULT_OK resets all three
                // fields to the default text, and errorCode is not checked here.
                if (response.result == CoinManager.CoinManagerResult.RESULT_OK) {
                    setCoinInfo(info);
                    return;
                }
                setCoinInfo(null);
            }
        });
    }

}
