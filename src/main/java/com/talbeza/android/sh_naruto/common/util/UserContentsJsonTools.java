/*
 * Turns a JSON array of user-content records into typed items, one at a time. The parser's
 * constructor has Gson read the whole byte array into a list of generic objects. Each next() call
 * then takes the element at the shared index, checks its keys, converts strings, booleans and ISO
 * dates, and builds an immutable UserContentsDependedItem. Callers check hasNext() before each
 * next(). next() returns null both at the end of the list and when an element lacks a required key
 * or holds an unparseable date, and in the latter case the element is still consumed.
 */
package com.talbeza.android.sh_naruto.common.util;

import android.text.TextUtils;
import android.util.Log;

import com.talbeza.android.util.DateUtils;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class UserContentsJsonTools {

	/**
	 * ユーザーコンテンツリストのJSONを読むパーサを返します。
	 */
	public static UserContentsDependedListParser parseUserContentsList(byte[] data) throws JsonSyntaxException, JsonIOException, IOException {
		// Parsing is eager: the whole JSON is read in the parser's constructor, so syntax and I/O
		// errors come from this call rather than from next().
		return new UserContentsDependedListParser(data);
	}


	/**
	 * Holds the parsed array and a read cursor. Its constructor is package-private, so outside
	 * code gets one only through parseUserContentsList.
	 */
	public static class UserContentsDependedListParser {

		/**
		 * Immutable record of one array element; when built by next(), optional keys that are
		 * absent are filled with defaults.
		 */
		public static class UserContentsDependedItem {

			public final String contentId;
			public final boolean shared;
			public final boolean available;

			public final String contentPrice;
			public final int currencyType;
			public final String coinPrice;
			public final String rewardCoinOfReading;

			public final String priceInCoinForPpv;

			/**
			 * Parsed with the ISO format from DateUtils; never null when built by next(), because
			 * next() rejects an element without it.
			 */
			public final Date contentPurchasedDate;

			public final boolean associatedWithApp;
			public final List<String> ownedContents;

			public final String parentId;  //常に "PARENT_ID_NONE"

			public final boolean purchaseInExternalStore;

			/**
			 * Both subscription dates stay null when the JSON value is absent or null.
			 */
			public final Date subscribeOriginalPurchaseDate;
			public final Date subscribeExpiresDate;
			public final boolean issued;
			public final boolean subscribeAccountHeld;


			public UserContentsDependedItem(
					String contentId, boolean shared, boolean available,
					String contentPrice, int currencyType, String coinPrice, String rewardCoinOfReading, String priceInCoinForPpv,
					Date contentPurchasedDate,
					boolean associatedWithApp, List<String> ownedContents,
					String parentId, boolean purchaseInExternalStore, Date subscribeOriginalPurchaseDate, Date subscribeExpiresDate, boolean issued, boolean subscribeAccountHeld) {
				this.contentId     = contentId;
				this.shared        = shared;
				this.available     = available;

				this.contentPrice  = contentPrice;
				this.currencyType  = currencyType;
				this.coinPrice     = coinPrice;
				this.rewardCoinOfReading = rewardCoinOfReading;
				this.priceInCoinForPpv = priceInCoinForPpv;

				this.contentPurchasedDate = contentPurchasedDate;

				this.associatedWithApp = associatedWithApp;
				this.ownedContents = ownedContents;

				this.parentId = parentId;

				this.purchaseInExternalStore = purchaseInExternalStore;
				this.subscribeOriginalPurchaseDate = subscribeOriginalPurchaseDate;
				this.subscribeExpiresDate = subscribeExpiresDate;
				this.issued  = issued;
				this.subscribeAccountHeld = subscribeAccountHeld;
			}
		}

		/* Object に代入されるデータ型
		 * Map<String, Object>
		 */
		private final Gson gson;
		private final Type listType;
		private final ArrayList<Object> items;
		/**
		 * Position of the next element to read; hasNext() compares it with the list size, and
		 * because it is public, outside code can move or reset it.
		 */
		public int index;

		UserContentsDependedListParser(byte[] data) throws JsonSyntaxException, JsonIOException {
			this.gson = new Gson();
			// The anonymous TypeToken subclass keeps the generic type at runtime; with Object
			// elements, Gson yields maps for JSON objects, Double for numbers, and String or
			// Boolean for the rest.
			this.listType = new TypeToken<ArrayList<Object>>(){}.getType();
			this.items = gson.fromJson(
					new InputStreamReader(new ByteArrayInputStream(data)),
					this.listType);
			this.index = 0;
		}


		public final boolean hasNext() {
			return (this.index < this.items.size());
		}


		public final UserContentsDependedItem next() {
			UserContentsDependedItem result;
			Map<String, Object> item;
			String contentId;
			boolean shared;
			boolean available;

			// Defaults used when the optional price and currency keys are missing.
			String contentPrice = "0";
			int coinCurrency = 0;  //0:指定なし・その他 1:USD 2:COIN
			String coinPrice = null;
			String rewardCoinOfReading = null;
			String priceInCoinForPpv = null;

			Date contentPurchasedDate;

			boolean associatedWithApp;
			List<String> ownedContents;

			String parentId;

			boolean purchaseInExternalStore;
			Date subscribeOriginalPurchaseDate = null;
			Date subscribeExpiresDate = null;
			boolean issued;
			boolean subscribeAccountHeld;

			if (!hasNext()) return null;

			// content id
			item = (Map<String, Object>)this.items.get(this.index++);
			// The index was already advanced, so a rejected element is skipped for good and the
			// next call moves on to the following one.
			if (!item.containsKey("content_id")) { Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() content_id=null"); return null; }
			contentId = (String)item.get("content_id");

			// shared
			if (!item.containsKey("shared")) { Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() shared=null cid=" + contentId); return null; }
			shared = (Boolean)item.get("shared");

			// available
			if (!item.containsKey("available")) { Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() available=null cid=" + contentId); return null; }
			available = (Boolean)item.get("available");


			// An absent, null or empty price becomes "0", so contentPrice is never null or empty.
			if (!item.containsKey("content_price")) {
				Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() content_price=null cid=" + contentId);
				contentPrice = "0";
			} else {
				contentPrice = (String)item.get("content_price");
				if( TextUtils.isEmpty( contentPrice ) )
					contentPrice = "0";
			}
			// Maps the currency text to an int code. Example: content_price "120" with
			// content_currency "COIN" gives coinPrice "120", contentPrice "0" and code 2; with
			// "USD" the price stays "120" and the code is 1. This block must run after the price
			// block, because it moves the price already read.
			if (!item.containsKey("content_currency")) {
				Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() content_currency=null cid=" + contentId);
				coinCurrency = 0;
			} else {
				String currency = (String)item.get("content_currency");
				if( ! TextUtils.isEmpty( currency ) ) {
					if( "USD".equals( currency ) ) {
						coinCurrency = 1;
					} else if( "COIN".equals( currency ) ) {
						coinCurrency = 2;
						coinPrice = contentPrice;
						contentPrice = "0";
					} else {
						coinCurrency = 0;
					}
				}
			}
			// Kept as given, so it may be null when the key holds JSON null.
			if (item.containsKey("reward_coin_of_reading")) {
				rewardCoinOfReading = (String)item.get("reward_coin_of_reading");
			}
			// Gson reads numbers as Double, so String.valueOf turns a numeric 50 into "50.0".
			if (item.containsKey("price_in_coin_for_ppv") && item.get("price_in_coin_for_ppv") != null) {
				priceInCoinForPpv = String.valueOf(item.get("price_in_coin_for_ppv"));
			}

			// content_purchased_date
			if (!item.containsKey("content_purchased_date")) {
				Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() content_purchased_date=null cid=" + contentId);
				return null;
			}
			// An unparseable purchase date drops the whole element, and only the stack trace
			// records why.
			try {
				contentPurchasedDate = DateUtils.getIsoDateFormat().parse((String)item.get("content_purchased_date"));
			} catch (ParseException e) {
				e.printStackTrace();
				return null;
			}

			// associated_with_app, owned_contents
			if (!item.containsKey("associated_with_app")) { Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() associated_with_app=null cid=" + contentId); return null; }
			associatedWithApp = (Boolean)item.get("associated_with_app");
			if (!item.containsKey("owned_contents")) { Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() owned_contents=null cid=" + contentId); return null; }
			ownedContents = (List<String>)item.get("owned_contents");

			// parent id
			parentId = "PARENT_ID_NONE";

			// purchase_in_external_store
			purchaseInExternalStore = false;
			// Optional; an absent key means false.
			if (item.containsKey("purchase_in_external_store")) {
				purchaseInExternalStore = (Boolean)item.get("purchase_in_external_store");
			}

			// subscribe_original_purchase_date
			String s = (String)item.get("subscribe_original_purchase_date");
			if (s != null) {
				try {
					subscribeOriginalPurchaseDate = DateUtils.getIsoDateFormat().parse(s);
				} catch (ParseException e) {
					e.printStackTrace();
					Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() subscribe_original_purchase_date ParseException:" + e + " cid=" + contentId);
					return null;
				}
			}

			// subscribe_expires_date
			s = (String)item.get("subscribe_expires_date");
			if (s != null) {
				try {
					subscribeExpiresDate = DateUtils.getIsoDateFormat().parse(s);
				} catch (ParseException e) {
					e.printStackTrace();
					Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() subscribe_expires_date ParseException:" + e + " cid=" + contentId);
					return null;
				}
			}

			// issued
			if (!item.containsKey("issued")) { Log.e("PUBLIS", "UserContentsJsonTools:parseUserContentsListJson() issued=null cid=" + contentId); return null; }
			issued = (Boolean)item.get("issued");

			// subscribe_account_holden
			Double d = (Double)item.get("subscribe_account_holden");
			// True only when the key holds a number equal to 0; a missing key, JSON null or any
			// other number gives false.
			subscribeAccountHeld = (d != null && d.doubleValue() == 0.0);

			// result
			result = new UserContentsDependedItem(contentId, shared, available,
					contentPrice, coinCurrency, coinPrice, rewardCoinOfReading, priceInCoinForPpv,
					contentPurchasedDate,
					associatedWithApp, ownedContents,
					parentId, purchaseInExternalStore, subscribeOriginalPurchaseDate, subscribeExpiresDate, issued, subscribeAccountHeld
			);
			return result;
		}
	}
}
