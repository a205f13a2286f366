/*
 * Row view for the store's book list. It resolves its child views by id once inflation finishes
 * and exposes them as public fields for whoever fills the row.
 */
package com.talbeza.android.sh_naruto.store.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;

//書店Tab書籍リスト用item
public class StoreProductListItemView extends RelativeLayout {

	/**
	 * Every field stays null until onFinishInflate runs, so a row built with the plain
	 * constructors and never inflated has no children to bind.
	 */
	public RelativeLayout productArea = null;
	public CoverImageView coverImage = null;
	public ProgressBar downloadProgressBar = null;
	public ProgressBar subsPriceProgressBar = null;
	public ImageView categoryIcon = null;
	public TextView titleText = null;
	public TextView authorText = null;
	public DrawableCenterButton priceButton = null;
	public Button lookInsideButton = null;
	public ImageView coinImage = null;
	public TextView coinPriceText = null;
	public CheckBox checkBox = null;
	public LinearLayout alphaView = null;
	
	public StoreProductListItemView(Context context) {
		super(context);
	}
	public StoreProductListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	protected void onFinishInflate() {
		// A missing id leaves its field null, and a child of a different type makes its cast throw
		// ClassCastException.
		super.onFinishInflate();
		productArea = (RelativeLayout)findViewById(R.id.product_list_area);
		coverImage = (CoverImageView)findViewById(R.id.coverImage);
		downloadProgressBar = (ProgressBar)findViewById(R.id.download_progree_bar);
		subsPriceProgressBar = (ProgressBar)findViewById(R.id.subs_price_progressBar);
		categoryIcon = (ImageView)findViewById(R.id.category_icon);
		titleText = (TextView)findViewById(R.id.title);
		authorText = (TextView)findViewById(R.id.author);
		priceButton = (DrawableCenterButton)findViewById(R.id.price_button);
		lookInsideButton = (Button)findViewById(R.id.lookinside_button);
		coinImage = (ImageView)findViewById(R.id.coin_image);
		coinPriceText = (TextView)findViewById(R.id.coin_price);
		checkBox = (CheckBox)findViewById(R.id.checkbox);
		alphaView = (LinearLayout)findViewById(R.id.store_listitem_alpha_view);
	}
}
