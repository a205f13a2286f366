/*
 * Supplies the rows of the coin purchase list: ordinary store products plus optional Adstir and CA
 * reward free-coin rows. All rows are CoinPurchaseListItem objects in the items list, which the
 * caller assigns directly. getView reuses row views through a view holder, and for each row
 * bindButton derives the button's text, style and enabled state from the item's status. bindButton
 * also installs a click handler that moves an available item into its in-progress status. Status
 * changes reach the item's own listener, not this adapter, so a redraw needs notifyDataSetChanged
 * or one of the setters here.
 */
package com.talbeza.android.sh_naruto.coin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.coin.CoinPurchaseListItem.CoinPurchaseListItemStatus;

import java.util.List;

/**
 * コイン購入画面のコイン一覧リストのAdapterです。
 */
class CoinPurchaseListAdapter extends BaseAdapter {

	/**
	 * The list is assigned directly from this package; a null list is treated as empty by getCount
	 * and getItem.
	 */
	List<CoinPurchaseListItem> items;
	private final LayoutInflater inflater;
	/**
	 * This flag is checked only inside the click handler, so false ignores taps on every row while
	 * leaving the buttons drawn as they are.
	 */
	boolean purchaseEnabled = true;
	// Adstirボタンを押せるかどうか
	private boolean adstirButtonEnabled = true;
	// Carewardボタンを押せるかどうか
	private boolean carewardButtonEnabled = true;
	
    private Context context;
    private final int itemLayoutId;

    static class CoinPurchaseViewHolder {
        TextView priceView;
        TextView descriptionView;
        Button purchaseButton;
        TextView saveCoinView;
    }
    
    public CoinPurchaseListAdapter(Context context) {
    	this.context = context;
        this.inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.itemLayoutId = R.layout.coin_purchase_listitem;
    }

    /**
     * notifyDataSetChanged makes the list call getView again for visible rows, which rebinds every
     * button with the new flag.
     */
    public final void setPurchaseEnabled(boolean enable) {
    	this.purchaseEnabled = enable;
    	// ボタンの状態を変更
    	notifyDataSetChanged();
    }
    
    public final void setAdstirButtonEnabled(boolean enable) {
    	this.adstirButtonEnabled = enable;
    	// ボタンの状態を変更
    	notifyDataSetChanged();
    }
    
    @Override
    public int getCount(){
    	if (this.items != null) {
    		return this.items.size();
    	} else {
    		return 0;
    	}
    }

    @Override
    public Object getItem(int position){
    	// Out-of-range positions and a null list give null, which getView skips, leaving a reused
    	// row showing its previous contents.
    	if (this.items != null && position >= 0 && position < this.items.size()) {
    		return this.items.get(position);
    	} else {
    		return null;
    	}
    }

    @Override
    public long getItemId(int position){
        // The position doubles as the id, so ids are not stable across changes to the items list.
        return position;
    }

    @Override
    public View getView(int position, View reuseView, ViewGroup viewGroup){
    	
        View view;
        final CoinPurchaseViewHolder viewHolder;
        
        // A new row is inflated without a parent, and the view holder is stored as its tag so
        // recycled rows skip the findViewById lookups.
        if (reuseView == null) {
            view = inflater.inflate(itemLayoutId, null);
            
            viewHolder = new CoinPurchaseViewHolder();
            viewHolder.priceView = (TextView) view.findViewById(R.id.coin_purchase_price); 
            viewHolder.descriptionView = (TextView) view.findViewById(R.id.coin_purchase_price_description); 
            viewHolder.purchaseButton = (Button) view.findViewById(R.id.coin_purchase_btn);
            viewHolder.saveCoinView = (TextView) view.findViewById(R.id.coin_purchase_save_coin);
            
            view.setTag(viewHolder);
        } else {
            view = reuseView;
            viewHolder = (CoinPurchaseViewHolder) view.getTag();
        }

        final CoinPurchaseListItem item = (CoinPurchaseListItem) this.getItem(position);
        if (item != null) {
        	if (item.adstirItem) {
        		// bindButton first sets the enabled state from the status; the call right after it
        		// overrides enabled and alpha with adstirButtonEnabled, so that flag wins even
        		// over an in-progress status.
        		bindButton(context, viewHolder.purchaseButton, item);
        		// Adstirボタンの状態を設定
        		setButtonEnabledState(viewHolder.purchaseButton, adstirButtonEnabled);
        		// メッセージ表示
        		viewHolder.saveCoinView.setVisibility(View.VISIBLE);
        		viewHolder.saveCoinView.setText(context.getString(R.string.title_adstir));
        		// 金額を非表示
        		viewHolder.priceView.setVisibility(View.GONE);
        		viewHolder.descriptionView.setVisibility(View.GONE);
        		
			} else if (item.carewardItem) {
                bindButton(context, viewHolder.purchaseButton, item);
                // Carewardボタンの状態を設定
                setButtonEnabledState(viewHolder.purchaseButton, carewardButtonEnabled);
                viewHolder.saveCoinView.setVisibility(View.VISIBLE);
                viewHolder.saveCoinView.setText(context.getString(R.string.coin_purchase_save_coin));
                // 金額を非表示
                viewHolder.priceView.setVisibility(View.GONE);
                viewHolder.descriptionView.setVisibility(View.GONE);
            } else {
                bindButton(context, viewHolder.purchaseButton, item);
                // Product rows show the coin count parsed from the store title; for example, a
                // title of 1,200 Coins gives 1,200.
                viewHolder.priceView.setText(item.getCoinCountText());
                if (item.getDescription() != null) {
                	viewHolder.saveCoinView.setVisibility(View.GONE);
                    viewHolder.priceView.setVisibility(View.VISIBLE);
                    viewHolder.descriptionView.setVisibility(View.VISIBLE);
                    viewHolder.descriptionView.setText(item.getDescription());
                }
            }
        }
        return view;
    }

    /**
     * ボタンのリソース設定。CoinPurchaseListItemStatusに応じてボタンの文字列、文字サイズ、
     * 文字色、有効状態を決め、クリック時の処理を登録する。
     */
    private void bindButton(Context context, Button button, final CoinPurchaseListItem item) {
        // 状態(status)からのボタン設定
        CoinPurchaseListItemStatus status = item.getStatus();
        // Only the available style sets the label; the in-progress styles leave the button's
        // existing text in place.
        if (status == CoinPurchaseListItemStatus.AVAILABE_PURCHASE) {
            // 購入可能
            applyAvailableButtonStyle(context, button, item);
        } else if (status == CoinPurchaseListItemStatus.BUY_IN_COIN_PRODUCT) {
            // 購入処理中
            applyDisabledButtonStyle(context, button);
        } else if (status == CoinPurchaseListItemStatus.GET_COIN_BY_CAREWARD) {
            // Carewardボタン処理中
            applyDisabledButtonStyle(context, button);
        } else if (status == CoinPurchaseListItemStatus.GET_COIN_BY_ADSTIR) {
            // Adstirボタン処理中
            applyDisabledButtonStyle(context, button);
        }
        // When the status is still null, this stores AVAILABE_PURCHASE explicitly and, because
        // that counts as a change, notifies the item's listener once; later binds do nothing here.
        item.setStatus(item.getStatus());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap acts only when purchases are enabled and the item is still available, so
                // repeated taps while a request is in progress are ignored.
                if (purchaseEnabled
                        && item.getStatus() == CoinPurchaseListItem.CoinPurchaseListItemStatus.AVAILABE_PURCHASE) {
                    // クリックされたとき、購入中に遷移する
                    if (item.adstirItem) {
                        // Adstirの場合は購入中状態に遷移する
                        item.setStatus(CoinPurchaseListItemStatus.GET_COIN_BY_ADSTIR);
                    } else if (item.carewardItem) {
                        // Carewardの場合は購入中状態に遷移する
                        item.setStatus(CoinPurchaseListItemStatus.GET_COIN_BY_CAREWARD);
                    } else {
                        // 通常のコイン購入の場合は購入中状態に遷移する
                        item.setStatus(CoinPurchaseListItemStatus.BUY_IN_COIN_PRODUCT);
                        // Only ordinary products send analytics, and the price is truncated to an
                        // int for the labels, so 1.99 is reported as 1 while sendAddToCart gets
                        // the full double.
                        double price = item.getPrice();
                        AnalyticsConfig.AnalyticsActionInterface analyticsAction = AnalyticsConfig.getAnalyticsAction();
                        analyticsAction.sendEventWithScreen("coin_product",
                                "purchase_button",
                                "purchase_button_tap",
                                item.productInfo.skuDetail.productId,
                                null,
                                String.valueOf((int)price),
                                null);
                        AnalyticsConfig.getAnalyticsAction().sendAddToCart(item.productInfo.skuDetail.productId,
                                AnalyticsConfig.formatChapterLabel((int) price),
                                price,
                                "");
                    }
                }
            }
        });
    }

    /**
     * 購入可能なボタンとして設定する。他ボタンと文字色、サイズを統一し、有効状態とする
     */
    private static void applyAvailableButtonStyle(final Context context, final Button button,
            final CoinPurchaseListItem item) {
        // 購入可能状態の文字列を設定
    	if (item.adstirItem) {
    		// Free-coin rows have no product info, so they must take this fixed label; only
    		// ordinary products read the SKU price string.
    		button.setText(R.string.coin_purchase_save_coin_price);        		
    	} else if (item.carewardItem) {
    		button.setText(R.string.coin_purchase_save_coin_price);
    	} else {
    		button.setText(item.productInfo.skuDetail.price);
    	}
        // setTextSize(float) works in scaled pixels, so 14 follows the user's font size setting.
        button.setTextSize(14.0f);
        button.setTextColor(context.getResources().getColor(R.color.default_thema_button_text_color));

        // 有効状態にする
        setButtonEnabledState(button, true);
    }

    /**
     * 無効状態のボタンとして設定する。他ボタンと文字色、サイズを統一し、無効状態とする
     */
    private static void applyDisabledButtonStyle(final Context context, final Button button) {
        // 文字サイズは14fに統一
        button.setTextSize(14.0f);
        button.setTextColor(context.getResources().getColor(R.color.default_thema_button_text_color));
        // 無効状態にする
        setButtonEnabledState(button, false);

        // 描画キャッシュを有効にする
        button.setDrawingCacheEnabled(true);
        button.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
    }

    /**
     * ボタンの有効/無効状態を設定する
     * 
     * @param button 対象のボタン
     * @param isEnable trueなら有効、falseなら半透明にして無効にする
     */
    private static void setButtonEnabledState(Button button, boolean isEnable) {
        if (isEnable) {
            // mutate() gives this button its own copy of the background state, so changing alpha
            // does not fade other buttons sharing the same drawable; 100 out of 255 is about 39
            // percent opacity.
            button.getBackground().mutate().setAlpha(255);
            button.setEnabled(true);
        } else {
            button.getBackground().mutate().setAlpha(100);
            button.setEnabled(false);
        }
    }
    
}
