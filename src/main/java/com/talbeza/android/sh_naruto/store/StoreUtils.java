/*
 * Static helpers that drive the store screens. They style an item's price and look-inside buttons
 * from its button and contents status, and turn a button press into a purchase, a download, a
 * look-inside or a viewer start. A press flows from purchaseAndDownload, startDownload,
 * startDownloadWithListener or startLookInside into doAction, which picks a path by the item's
 * DoActionType. Bulk sets first fetch missing master info, then purchase through
 * MGPurchaseContentsManager, and ask the user once before downloading the set's items. Results
 * reach callers through listener callbacks, often posted to the main looper via mainHandler.
 * Shared static state holds the detail item a viewer could not open yet, a one-second
 * viewer-starting flag that drops repeated starts, and cached subscription prices keyed by content
 * id.
 */
package com.talbeza.android.sh_naruto.store;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.ContentsListStatus.ActionEventType;
import com.talbeza.android.sh_naruto.common.ContentsListStatus.ButtonStatus;
import com.talbeza.android.sh_naruto.common.ContentsListStatus.ContentsStatus;
import com.talbeza.android.sh_naruto.common.ContentsListStatus.DoActionType;
import com.talbeza.android.sh_naruto.common.DownloadPlan;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGContentsManager.LoadLicenseSortMode;
import com.talbeza.android.sh_naruto.common.MGContentsManager.MGLicense;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGLightContentsListItem;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem.AutoRenewable;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem.ContentsType;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager.OnCheckOrderNotifyListener;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager.PurchaseProcess;
import com.talbeza.android.sh_naruto.common.MGTaskManager;
import com.talbeza.android.sh_naruto.common.MGTaskManager.ConnectionNotifyListener;
import com.talbeza.android.sh_naruto.common.MGTaskManager.ConnectionNotifyListener.SubContent;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;
import com.talbeza.android.sh_naruto.store.view.DrawableCenterButton;
import com.talbeza.android.sh_naruto.sync.SyncConfig;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.util.StringUtils;
import com.talbeza.android.sh_naruto.viewer.ViewerStarter;
import com.talbeza.android.sh_naruto.viewer.ibunko.ReaderUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

public class StoreUtils {
	/**
	 * Which screen a button is drawn for. In setStoreButton, SCREEN_TYPE_PRODUCTLIST gets the
	 * smaller download caption and the product-list coin icon; the other value gets the detail
	 * look.
	 */
	public enum ScreenType {
		SCREEN_TYPE_PRODUCTLIST, SCREEN_TYPE_DETAIL
	}

	/**
	 * Handler bound to the main looper, so work posted through it runs on the UI thread even when
	 * it is posted from an AsyncTask's background thread. It also runs the delayed reset of
	 * viewerStarting.
	 */
	static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Selects which button a styling helper targets. PRICE is the main buy/read button and
	 * LOOKINSIDE the preview button; the choice changes the background, the disabled text color
	 * and the status list used by isButtonAvailable.
	 */
	enum ButtonType {
		PRICE, LOOKINSIDE
	}

	/**
	 * The item a streaming viewer start could not open yet. It is only written and read under
	 * currentItemLock, through setCurrentDetailItem and getCurrentDetailItem.
	 */
	private static MGOnlineContentsListItem currentDetailItem = null;
	private static final Object currentItemLock = new Object();

	/**
	 * Set for one second after any viewer start, so a second start within that window is skipped.
	 * It is always read and written under viewerLock.
	 */
	private static boolean viewerStarting = false;
	private final static Object viewerLock = new Object();

	// デフォルトで価格表示可能
	private static boolean priceAvailable = true;

	// 通貨種別をサブスクリプションIDで検索できるように
	private static Map<String, StoreSubscriptionItem> subscriptionItems = new HashMap<String, StoreSubscriptionItem>();

	private static HashMap<String, String> kanaMap = new HashMap<String, String>();
	static {
		kanaMap.put("ヴ", "ウ");
		kanaMap.put("ｳﾞ", "ｳ");
	}

	/**
	 * Holds only the content id of the item given to setPendingDownloadItem, or null.
	 */
	private static String pendingKey = null;

	/**
	 * Draws the main price button for one item. The item's ButtonStatus chooses the caption,
	 * background, text size and color, and whether the button is enabled. For unpurchased paid
	 * items it also builds the price label from subscription prices, coin prices or the item's
	 * code and kind. It may ask manager for missing subscription prices, passing observer along.
	 * bar is the progress indicator shown while a subscription price is unknown; renewable picks
	 * the month or year price.
	 */
	public static void setStoreButton(Context context, Button button,
			ProgressBar bar, MGOnlineContentsListItem item,
			ScreenType type, AutoRenewable renewable,
			MGPurchaseContentsManager manager, Observer observer) {
		ButtonStatus status = item.getButtonStatus();

		// 購入済みの場合は「読む」ボタンにする
		if (StoreConfig.hasRequiredContents(item)) {
			// A ready, already purchased item shows a Read button instead, but only when
			// StoreConfig.hasRequiredContents accepts the item; other items keep
			// ALREADY_PURCHASED.
			if (item.isReady() && status == ButtonStatus.ALREADY_PURCHASED) {
				status = ButtonStatus.READ;
			}
		}
		// Buttons are reused across calls, so a DrawableCenterButton first loses any coin icon and
		// left gravity left over from an earlier item. The coin-price branch below adds them back
		// when it needs them.
		boolean isCenterButton = button instanceof DrawableCenterButton;
		if (isCenterButton) {
			//中央へ
			button.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
					null);
			button.setGravity(Gravity.CENTER);
		}
		switch (status) {
		case READ: {
			ButtonType buttonType = ButtonType.PRICE;
			setReadButton(context, button, item);
			break;
		}
		case DOWNLOAD: {
			// 無料もしくは購入済みの場合
			boolean isFreeOrPurchased;
			// Coin items count as free when their price is missing or "0", other items when their
			// code is "0", and any purchased item counts as well. Example: a coin item priced
			// "120" that is not yet purchased gets the Purchase caption.
			if (item.isCoinPurchase()) {
				// 物理価格がついている場合
				isFreeOrPurchased = item.getPrice() == null
						|| item.getPrice().equals("0") || item.isPurchased();
			} else {
				isFreeOrPurchased = item.getCode().equals("0") || item.isPurchased();
			}
			if (!isFreeOrPurchased) {
				button.setText(context
						.getString(R.string.button_purchase));
				button.setBackgroundResource(R.drawable.bg_price_button);
				setButtonEnabled(button, isButtonAvailable(item,
						ButtonType.PRICE));
				button.setTextSize(14);
				button.setTextColor(context.getResources().getColor(
						R.color.default_thema_button_text_color));
			} else {
				button.setText(context
						.getString(R.string.button_download));
				button.setBackgroundResource(R.drawable.bg_price_button);
				setButtonEnabled(button, isButtonAvailable(item,
						ButtonType.PRICE));
				// ProductListの場合は小さいフォント
				if (type == ScreenType.SCREEN_TYPE_PRODUCTLIST) {
					// Product-list rows get 9 sp text and detail screens 11 sp, both smaller than
					// the 14 used elsewhere.
					button.setTextSize(9f);
				} else {
					button.setTextSize(11f);
				}
				button.setTextColor(context.getResources().getColor(
						R.color.default_thema_button_text_color));
			}
			break;
		}
		case DOWNLAODING:
			ViewerStarter.isFeatureDisabled();
			setDownloadingButton(context, button, item, ButtonType.PRICE);
			break;
		case WAITING:
			setWaitingButton(context, button, item, ButtonType.PRICE);
			break;
		case ALREADY_PURCHASED:
			setAlreadyBoughtButton(context, button, bar, item);
			break;
		case NORMAL:
			// A free item that is both purchased and downloaded shows as already bought. Otherwise
			// it offers Acquire or Free, and the button stays disabled while
			// StoreConfig.isPurchaseLocked holds.
			if (item.isFree()) {
				if (item.isPurchased() && item.isPurchasedAndDownloaded()) {
					setAlreadyBoughtButton(context, button, bar, item);
				} else {
					ButtonStatus bstatus = ButtonStatus.NORMAL;
					StoreConfig.getUnusedString();
					if (StoreConfig.hasRequiredContents(item)) {
						button.setText(context.getString(R.string.button_acquire));
					} else {
						button.setText(context.getString(R.string.free_price_text));
					}
					button.setBackgroundResource(R.drawable.bg_price_button);
					if (StoreConfig.isPurchaseLocked(item)) {
						setButtonEnabled(button, false);
					} else {
						setButtonEnabled(button, isButtonAvailable(item,
								ButtonType.PRICE));
					}
					button.setTextSize(14);
					button.setTextColor(context.getResources().getColor(
							R.color.default_thema_button_text_color));

				}
			} else {
				// A paid item that is already purchased shows as already bought.
				if (item.isPurchased()) {
					// 既に購入済みの場合
					setAlreadyBoughtButton(context, button, bar, item);
				} else {
					// priceAvailable is static, so it is reset to true for each priced item. The
					// branches below clear it when no price can be shown, and it is read only at
					// the end of this branch, where it keeps the button disabled.
					priceAvailable = true;
					String price = null;
					// Subscriptions take their price from the cached StoreSubscriptionItem:
					// monthPrice for MONTH and yearPrice for YEAR. Any other renewable value, or
					// no cached entry, leaves price null.
					if (item.getContentsType() == ContentsType.subscription) {
						StoreSubscriptionItem subscriptionItem = getSubscriptionItem(item.contentId);
						if (subscriptionItem != null) {
							if (renewable.equals(AutoRenewable.MONTH)) {
								price = subscriptionItem.monthPrice;
							} else if (renewable.equals(AutoRenewable.YEAR)) {
								price = subscriptionItem.yearPrice;
							}
						} else {
							price = null;
						}
						// With no cached price, a one-item price request goes to manager, but only
						// when an observer was given. Meanwhile the button shows the unavailable
						// caption chosen below.
						if (price == null) {
							if (observer != null) {
								// 価格を取得できていない場合は価格情報を要求する
								List<MGOnlineContentsListItem> list = new ArrayList<MGOnlineContentsListItem>();
								list.add(item);
								manager.requestPriceInfo(list, observer);
							}
						}
						// JPY prices are whole units: "980" is parsed to 980 and passed to
						// StringUtils.formatInteger before it fills the month or year format.
						// Integer.valueOf throws NumberFormatException on non-numeric text.
						if (price != null
								&& "JPY".equals(getSubscriptionCurrency(item.contentId))) {
							int priceInteger = Integer.valueOf(price);
							bar.setVisibility(View.GONE);
							if (renewable.equals(AutoRenewable.MONTH)) {
								String priceText = StringUtils
										.formatInteger(priceInteger);
								button.setText(String.format(context.getString(R.string.MGV_SUBSCRIPTION_PRICE_FORMAT_MONTH_JPY), priceText));
							} else if (renewable.equals(AutoRenewable.YEAR)) {
								String priceText = StringUtils
										.formatInteger(priceInteger);
								button.setText(String.format(
												context.getString(R.string.MGV_SUBSCRIPTION_PRICE_FORMAT_YEAR_JPY),
												priceText));
							}
						} else if (price != null
								&& "USD".equals(getSubscriptionCurrency(item.contentId))) {
							// USD prices are stored in cents: "499" becomes 499 / 100f = 4.99
							// before StringUtils.formatDecimal formats it.
							bar.setVisibility(View.GONE);
							Float priceFloat = Integer.valueOf(price)
									/ (float) (100);
							if (renewable.equals(AutoRenewable.MONTH)) {
								String priceText = StringUtils.formatDecimal(priceFloat);
								button.setText(String.format(context.getString(R.string.MGV_SUBSCRIPTION_PRICE_FORMAT_MONTH_USD), priceText));
							} else if (renewable.equals(AutoRenewable.YEAR)) {
								String priceText = StringUtils.formatDecimal(priceFloat);
								button.setText(String.format(context.getString(R.string.MGV_SUBSCRIPTION_PRICE_FORMAT_YEAR_USD), priceText));
							}
						} else {
							// This branch covers no usable price and any currency other than JPY
							// or USD. For kind 0 or 1 the bar becomes visible, priceAvailable is
							// cleared (which disables the button), and the _JPY captions are used
							// for kind 0 and the _USD captions for kind 1. Any other kind only
							// shows "***" and leaves enabling to isButtonAvailable.
							if (0 == item.getKind()) {
								bar.setVisibility(View.VISIBLE);
								priceAvailable = false;
								if (renewable.equals(AutoRenewable.MONTH)) {
									button.setText(context.getString(R.string.MGV_SUBSCRIPTION_UNAVAILABLE_MONTH_JPY));
								} else if (renewable.equals(AutoRenewable.YEAR)) {
									button.setText(context.getString(R.string.MGV_SUBSCRIPTION_UNAVAILABLE_YEAR_JPY));
								} else {
									button.setText("***");
								}
							} else if (1 == item.getKind()) {
								bar.setVisibility(View.VISIBLE);
								priceAvailable = false;
								if (renewable.equals(AutoRenewable.MONTH)) {
									button.setText(context.getString(R.string.MGV_SUBSCRIPTION_UNAVAILABLE_MONTH_USD));
								} else if (renewable.equals(AutoRenewable.YEAR)) {
									button.setText(context.getString(R.string.MGV_SUBSCRIPTION_UNAVAILABLE_YEAR_USD));
								} else {
									button.setText("***");
								}
							} else {
								button.setText("***");
							}
						}
					} else {
						// ボタン文字列設定
						if (item.isCoinPurchase()) {
							// 物理価格設定
							if (item.getPrice() == null) {
								// A coin item without a price cannot be bought. It gets the
								// impossible-purchase caption, and priceAvailable false disables
								// the button below.
								button.setText(context
										.getString(R.string.coin_price_impossible_purchase));
								priceAvailable = false;
							} else {
								// A price of "0" shows as free. Any other value shows
								// item.getPriceCode() in the coin format, not the parsed number.
								int itemPrice = Integer.valueOf(item.getPrice());
								if (itemPrice == 0) {
									button.setText(context
											.getString(R.string.free_price));
								} else {
									button.setText(String.format(context
											.getString(R.string.coin_price_no_unit),
											item.getPriceCode()));
								}
								// Only a DrawableCenterButton gets the coin icon. Product lists
								// get their icon left-aligned; detail screens get the series icon
								// aligned left and vertically centered; both sit 5 px from the
								// text. A zero price stays centered with no icon.
								if (isCenterButton) {
									if (itemPrice == 0) {

										button.setGravity(Gravity.CENTER);
									} else if (type == ScreenType.SCREEN_TYPE_PRODUCTLIST) {
										button.setCompoundDrawablesWithIntrinsicBounds(
												context.getResources().getDrawable(R.drawable.product_list_ic_charka),
												null, null, null);
										button.setGravity(Gravity.LEFT);
										button.setCompoundDrawablePadding(5);
									} else {
										button.setCompoundDrawablesWithIntrinsicBounds(
												context.getResources().getDrawable(R.drawable.naruto_series_ic_charka),
												null, null, null);
										button.setGravity(Gravity.LEFT
												| Gravity.CENTER_VERTICAL);
										button.setCompoundDrawablePadding(5);
									}
								}
							}
						} else {
							// Non-coin prices come from the item's code. Kind 0 formats
							// getNumericCode with the JPY format; kind 1 treats the code as cents
							// ("250" becomes 2.50 via formatDecimal); any other kind shows "***".
							if (0 == item.getKind()) {
								button.setText(String.format(context
										.getString(R.string.price_format_JPY),
										item.getNumericCode()));
							} else if (1 == item.getKind()) {
								Float priceFloat = Integer.valueOf(item
										.getCode()) / (float) (100);
								button.setText(String.format(context
										.getString(R.string.MGV_BOOKLIST_LABEL_FORMAT_PRICE_USD),
										StringUtils.formatDecimal(priceFloat)));
							} else {
								button.setText("***");
							}
						}
					}
					// Subscription captions take their size from a dimension resource; other
					// prices use 14.
					if (item.getContentsType() == ContentsType.subscription) {
						button.setTextSize(context
								.getResources()
								.getDimensionPixelSize(
										R.dimen.productlist_subscription_price_text_size));
					} else {
						button.setTextSize(14);
					}
					button.setBackgroundResource(R.drawable.bg_price_button);
					// A price that could not be shown keeps the button disabled, even when the
					// item's status would allow a purchase.
					if (priceAvailable) {
						setButtonEnabled(button,
								isButtonAvailable(item, ButtonType.PRICE));
					} else {
						setButtonEnabled(button, false);
					}
					button.setTextColor(context.getResources().getColor(
							R.color.default_thema_button_text_color));
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the Downloading caption. The look-inside variant uses the preview background and the
	 * disabled look-inside text color; the price variant uses the theme colors. Whether the button
	 * is enabled still follows isButtonAvailable for the given button type.
	 */
	private static void setDownloadingButton(Context context, Button button,
			MGOnlineContentsListItem item, ButtonType buttonType) {
		button.setText(context.getString(R.string.contents_downloading));
		button.setTextSize(14);
		if (buttonType == ButtonType.LOOKINSIDE) {
			button.setBackgroundResource(R.drawable.bg_preview_button);
			button.setTextColor(context.getResources().getColor(
					R.color.look_inside_button_text_color_disabled));
		} else {
			button.setBackgroundResource(R.drawable.bg_price_button);
			button.setTextColor(context.getResources().getColor(
					R.color.default_thema_button_text_color));
		}
		setButtonEnabled(button, isButtonAvailable(item, buttonType));
		button.setDrawingCacheEnabled(true);
		button.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
	}

	/**
	 * Shows the waiting caption, styled per button type as in setDownloadingButton.
	 */
	private static void setWaitingButton(Context context, Button button,
			MGOnlineContentsListItem item, ButtonType buttonType) {
		button.setText(context.getString(R.string.contents_download_waiting));
		button.setTextSize(14);
		if (buttonType == ButtonType.LOOKINSIDE) {
			button.setBackgroundResource(R.drawable.bg_preview_button);
			button.setTextColor(context.getResources().getColor(
					R.color.look_inside_button_text_color_disabled));
		} else {
			button.setBackgroundResource(R.drawable.bg_price_button);
			button.setTextColor(context.getResources().getColor(
					R.color.default_thema_button_text_color));
		}
		button.setDrawingCacheEnabled(true);
		button.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
		// 立ち読みのプログレッシブダウンロード中
		if (item.getStatus() == ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {
			// While the look-inside part downloads progressively, the button is disabled outright;
			// every other waiting state defers to isButtonAvailable.
			setButtonEnabled(button, false);
		} else { // その他のダウンロード待機中
			setButtonEnabled(button, isButtonAvailable(item, buttonType));
		}
	}

	/**
	 * Read caption, or Open for wallpapers. The button is always enabled, whatever the item's
	 * status.
	 */
	private static void setReadButton(Context context, Button button,
			MGOnlineContentsListItem item) {
		if (item.getContentsType() == ContentsType.wallpaper) {
			button.setText(context.getString(R.string.STORE_BTN_OPEN));
		} else {
			button.setText(context.getString(R.string.STORE_BTN_READ));
		}
		button.setBackgroundResource(R.drawable.bg_price_button);
		button.setTextSize(14);
		button.setTextColor(context.getResources().getColor(
				R.color.default_thema_button_text_color));
		setButtonEnabled(button, true);
	}

	/**
	 * Shows the already-bought caption, with a separate caption for subscriptions. The button is
	 * enabled only when the item is not hidden, isButtonAvailable allows PRICE, and the item is
	 * neither bulk_buying nor subscription. An enabled button gets the price background and a
	 * disabled one the preview background. bar may be null.
	 */
	private static void setAlreadyBoughtButton(Context context, Button button,
			ProgressBar bar, MGOnlineContentsListItem item) {
		ButtonStatus status = ButtonStatus.ALREADY_PURCHASED;
		StoreConfig.getUnusedString();
		if(item.getContentsType() == ContentsType.subscription) {
			button.setText(context.getString(R.string.MGV_ALREADY_SUBSCRIPTION_BOUGHT));
		} else {
			button.setText(context.getString(R.string.MGV_ALREADY_BOUGHT));
		}
		boolean buttonEnabled = false;
		if (!item.isHidden()) {
			buttonEnabled = isButtonAvailable(item, ButtonType.PRICE);
		}
		if (item.getContentsType() == ContentsType.bulk_buying) {
			buttonEnabled = false;
		}
		if (item.getContentsType() == ContentsType.subscription) {
			buttonEnabled = false;
		}
		if (buttonEnabled) {
			button.setBackgroundResource(R.drawable.bg_price_button);
		} else {
			button.setBackgroundResource(R.drawable.bg_preview_button);
		}
		if (bar != null) {
			bar.setVisibility(View.GONE);
		}
		setButtonEnabled(button, buttonEnabled);
		if (item.getContentsType() == ContentsType.subscription) {
			button.setTextSize(context.getResources().getDimensionPixelSize(
					R.dimen.detail_about_subscription_text_size));
		} else {
			button.setTextSize(14);
		}
		button.setTextColor(context.getResources().getColor(
				R.color.already_bought_button_text_color));
	}

	/**
	 * Draws the preview button. It is shown only for ready items that
	 * StoreConfig.hasRequiredContents rejects; otherwise it is made invisible. The switch uses
	 * ButtonStatus ordinals, so its cases depend on the enum's declaration order. Ordinals without
	 * a case leave the button's look as it was and only make it visible.
	 */
	public static void setLookInsideButton(Context context, Button button,
			MGOnlineContentsListItem item) {
		if (item.isReady() && !StoreConfig.hasRequiredContents(item)) {
			ButtonStatus status = item.getSecondaryButtonStatus();
			// ButtonStatusの序数で分岐する
			switch (status.ordinal()) {
			case 1:
				// 立ち読みボタン
				button.setText(context.getString(R.string.coin_button_preview));
				button.setBackgroundResource(R.drawable.bg_preview_button);
				boolean lookInsideButtonAvailable = isButtonAvailable(
						item, ButtonType.LOOKINSIDE);
				setButtonEnabled(button, lookInsideButtonAvailable);
				if (lookInsideButtonAvailable) {
					button.setTextColor(context
							.getResources()
							.getColor(
									R.color.naruto_contentview_preview_text_color));
				} else {
					button.setTextColor(context
							.getResources()
							.getColor(
									R.color.look_inside_button_text_color_disabled));
				}
				button.setTextSize(14);
				// Text-based items never show the preview button; the early return skips the
				// VISIBLE call after the switch.
				if (ReaderUtils.isTextBased(item)) {
					button.setVisibility(View.INVISIBLE);
					return;
				}
				break;
			case 3:
				// ダウンロード中
				ViewerStarter.isFeatureDisabled();
				setDownloadingButton(context, button, item,
						ButtonType.LOOKINSIDE);
				break;
			case 5: {
				// 読む
				ButtonType buttonType = ButtonType.LOOKINSIDE;
				setReadButton(context, button, item);
				break;
			}
			case 6:
				// ダウンロード待ち
				setWaitingButton(context, button, item, ButtonType.LOOKINSIDE);
				break;
			default:
				break;
			}
			ViewerStarter.isFeatureDisabled();
			button.setVisibility(View.VISIBLE);
		} else {
			button.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Picks the contents-type icon. A null item and any type not listed both get the comic icon.
	 */
	public static void setContentsTypeIcon(ImageView icon,
			MGOnlineContentsListItem item) {
		if (item == null) {
			icon.setImageResource(R.drawable.detail_comic_icon_ipad);
		} else {
			ContentsType type = item.getContentsType();
			switch (type) {
			case comic:
				icon.setImageResource(R.drawable.detail_comic_icon_ipad);
				break;
			case novel:
				icon.setImageResource(R.drawable.detail_novel_icon_ipad);
				break;
			case bunko:
				icon.setImageResource(R.drawable.detail_bunko_icon_ipad);
				break;
			case magazine:
				icon.setImageResource(R.drawable.detail_magazine_icon_ipad);
				break;
			case wallpaper:
				icon.setImageResource(R.drawable.detail_wall_icon_ipad);
				break;
			case bulk_buying:
				icon.setImageResource(R.drawable.detail_bulk_icon_ipad);
				break;
			default:
				icon.setImageResource(R.drawable.detail_comic_icon_ipad);
				break;
			}
		}
	}

	/**
	 * Gives the same result as setContentsTypeIcon; the local screen type has no effect on the
	 * icon.
	 */
	public static void setContentsTypeIconDetail(ImageView icon,
			MGOnlineContentsListItem item) {
		ScreenType type = ScreenType.SCREEN_TYPE_DETAIL;
		setContentsTypeIcon(icon, item);
	}

	/**
	 * A button is available unless item.checkWith reports true for a checker that matches a busy
	 * or finished status. The two lists differ. PRICE is also blocked by PURCHASED_AND_DOWNLOADED,
	 * progressive content download and look-inside queuing. LOOKINSIDE is also blocked by
	 * DOWNLOAD_WAITING, content queuing and PURCHASED_AND_NODOWNLOADED. Example: a
	 * PURCHASED_AND_NODOWNLOADED item keeps its price button enabled but disables its preview.
	 */
	private static boolean isButtonAvailable(MGOnlineContentsListItem item,
			ButtonType type) {
		boolean isAvailable;
		if (type == ButtonType.PRICE) {
			isAvailable = !item
					.checkWith(new MGOnlineContentsListItem.ContentsStatusCheckable() {
						@Override
						public boolean check(MGOnlineContentsListItem item) {
							ContentsStatus status = item.getStatus();
							return status == ContentsStatus.CONTENTS_DOWNLOADING
									|| status == ContentsStatus.DOWNLOAD_NOTIFY_WAITING
									|| status == ContentsStatus.LOOKINSIDE_DOWNLOADING
									|| status == ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING
									|| status == ContentsStatus.PURCHASED_AND_DOWNLOADED
									|| status == ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING
									|| status == ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING;
						}
					});
		} else {
			isAvailable = !item
					.checkWith(new MGOnlineContentsListItem.ContentsStatusCheckable() {
						@Override
						public boolean check(MGOnlineContentsListItem item) {
							ContentsStatus status = item.getStatus();
							return status == ContentsStatus.CONTENTS_DOWNLOADING
									|| status == ContentsStatus.DOWNLOAD_WAITING
									|| status == ContentsStatus.DOWNLOAD_NOTIFY_WAITING
									|| status == ContentsStatus.LOOKINSIDE_DOWNLOADING
									|| status == ContentsStatus.CONTENTS_DOWNLOAD_QUEUING
									|| status == ContentsStatus.PURCHASED_AND_NODOWNLOADED
									|| status == ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING;
						}
					});
		}
		return isAvailable;
	}

	/**
	 * A disabled button is unclickable and drawn at alpha 100 of 255, about 39% opaque; enabling
	 * restores 0xff (255). The alpha goes on the background drawable the button holds at call
	 * time, so each caller sets the background resource before calling this.
	 */
	private static void setButtonEnabled(Button button, boolean enabled) {
		if (enabled) {
			button.getBackground().setAlpha(0xff); // 完全に不透明
			button.setEnabled(true);
		} else {
			button.getBackground().setAlpha(100); // 半透明
			button.setEnabled(false);
		}
	}

	/**
	 * Starts a subscription purchase. The price-button event moves the item's state, then
	 * purchaseContent runs with a check-order listener. When that listener gets BILLING with error
	 * 0, the purchase runs a second time with a listener that resets the item via onDownloadError
	 * on any outcome, and a user-dependent contents-list sync starts. Any other check result
	 * returns false.
	 */
	private static void startPurchase(final Context context,
			final MGOnlineContentsListItem item,
			final MGPurchaseContentsManager manager,
			final SyncManager syncManager,
			final ConnectionNotifyListener listener,
			final PurchaseProcess process) {
		// The event is applied a second time when the first one left the item showing a download
		// button.
		item.applyEvent(ActionEventType.PUSH_PRICE_BUTTON);
		if (item.isDownloadButton()) {
			item.applyEvent(ActionEventType.PUSH_PRICE_BUTTON);
		}
		manager.purchaseContent(context, item, listener, false, false, false,
				new OnCheckOrderNotifyListener() {
					@Override
					public boolean onCheckOrder(
							int onError,
							OnCheckOrderNotifyListener.CheckOrderType checkOrderType,
							List<SubContent> compAddtionalStatusCodes) {
						if (checkOrderType == OnCheckOrderNotifyListener.CheckOrderType.BILLING
								&& onError == 0) {
							manager.purchaseContent(context, item, listener,
									false, false, false,
									new OnCheckOrderNotifyListener() {
										@Override
										public boolean onCheckOrder(
												int onError,
												OnCheckOrderNotifyListener.CheckOrderType checkOrderType,
												List<SubContent> compAddtionalStatusCodes) {
											item.onDownloadError();
											return true;
										}
									}, process);
							syncManager
									.startSync(
											SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND,
											false);
							return true;
						}
						return false;
					}
				}, process);
	}

	/**
	 * Starts buying or downloading from the price button. Both paths use DownloadPlan(true,
	 * isFreeBundled, isPurchased, false): downloadChecked true and resetRetry set to isPurchased,
	 * in the field order startSelectContent copies. show, bringToFront and visible are true and
	 * reset is false. A purchased item goes through startDownload; other items go straight to
	 * startDownloadWithListener, and both end in the same call.
	 */
	public static boolean purchaseAndDownload(final Context context,
			final MGOnlineContentsListItem item,
			final MGPurchaseContentsManager manager,
			final MGDatabaseManager databaseManager,
			final SyncManager syncManager,
			final ConnectionNotifyListener listener, boolean isPurchased,
			final MGFileManager fileManager,
			final StartDownloadResultListener resultListener,
			final PurchaseProcess process) {
		if (item.isPurchased()) {
			return startDownload(context, item, manager,
					databaseManager, syncManager, listener,
					new DownloadPlan(true, item.isFreeBundled(),
							isPurchased, false), true, true, fileManager,
					resultListener, true, false, process);
		} else {
			return startDownloadWithListener(context, item, manager,
					databaseManager, syncManager, listener,
					new DownloadPlan(true, item.isFreeBundled(),
							isPurchased,
							false), true, true, fileManager,
					resultListener, true, false, null, process);
		}
	}

	/**
	 * A locked item returns true with no download work, so callers treat it as started. Otherwise
	 * every argument is passed on to startDownloadWithListener, with no select listener.
	 */
	public static boolean startDownload(final Context context,
			final MGOnlineContentsListItem item,
			final MGPurchaseContentsManager manager,
			final MGDatabaseManager databaseManager,
			final SyncManager syncManager,
			final ConnectionNotifyListener listener, DownloadPlan downloadPlan,
			boolean show, boolean bringToFront,
			final MGFileManager fileManager,
			final StartDownloadResultListener resultListener, boolean visible,
			boolean reset, PurchaseProcess process) {
		if (item.locked) {
			// コンテンツ状態がロック中の場合
			return true;
		}
		ViewerStarter.isFeatureDisabled();
		return startDownloadWithListener(context, item, manager,
				databaseManager, syncManager, listener, downloadPlan, show,
				bringToFront, fileManager, resultListener, visible, reset,
				null, process);
	}

	/**
	 * Returns true when the download or viewer action started. It returns false when nothing
	 * started, or when the one-time bulk alert was shown instead; in that case the alert's OK
	 * re-enters this method. item.setVisible(visible) is applied before either path.
	 */
	public static boolean startDownloadWithListener(final Context context,
			final MGOnlineContentsListItem item,
			final MGPurchaseContentsManager manager,
			final MGDatabaseManager databaseManager,
			final SyncManager syncManager,
			final ConnectionNotifyListener listener, DownloadPlan downloadPlan,
			boolean show, boolean bringToFront,
			final MGFileManager fileManager,
			final StartDownloadResultListener resultListener, boolean visible,
			boolean reset, SelectContentsListener selectListener,
			PurchaseProcess process) {
		if (item.locked) {
			// コンテンツ状態がロック中の場合
			return true;
		}
		item.setVisible(visible);
		// 一括購入の確認ダイアログは一度だけ表示する
		String dk = context
				.getResources()
				.getString(
						R.string.APPDATA_KEY_ALREADY_SHOW_BULK_BUYING_ALERT_DIALOG);
		// The alert shows for a bulk_buying item when the preference is unset, and for any item
		// when the preference holds anything other than "TRUE". "TRUE" is stored right after the
		// alert is shown, not after it is answered. So pressing OK re-enters this method, finds
		// "TRUE" and goes on to startContentsDownload.
		if ((item.getContentsType() == ContentsType.bulk_buying && databaseManager
				.getStringPreference(dk) == null)
				|| (databaseManager.getStringPreference(dk) != null && !databaseManager.getStringPreference(
						dk).equals("TRUE"))) {
			showBulkBuyingAlert(context, item, manager, databaseManager,
					syncManager, listener, downloadPlan, show, bringToFront,
					fileManager, resultListener, visible, reset, process);
			databaseManager.putStringPreference(dk, "TRUE");
			// false tells the caller nothing has started yet; the alert's own handler reports the
			// result.
			return false;
		} else {
			return startContentsDownload(context, item, manager,
					databaseManager, syncManager, listener, downloadPlan,
					bringToFront, fileManager, resultListener, reset,
					selectListener, process);
		}
	}

	/**
	 * Asks once before a bulk purchase. OK reruns startDownloadWithListener, which now skips the
	 * alert, and posts result 1 through sendStartResult only when that call returns true; a false
	 * result was already posted inside startContentsDownload. The other button resets the item via
	 * onDownloadError and reports code 2 directly, not through the main handler. The cancel
	 * callback does nothing.
	 */
	private static void showBulkBuyingAlert(final Context context,
			final MGOnlineContentsListItem item,
			final MGPurchaseContentsManager manager,
			final MGDatabaseManager databaseManager,
			final SyncManager syncManager,
			final ConnectionNotifyListener listener,
			final DownloadPlan downloadPlan, final boolean show,
			final boolean bringToFront,
			final MGFileManager fileManager,
			final StartDownloadResultListener resultListener,
			final boolean visible, final boolean reset,
			final PurchaseProcess process) {
		MGDialogManager.showCancelableTwinBtnAlert(context,
				context.getResources().getString(
						R.string.bulk_buying_alert_dialog),
				context.getResources().getString(R.string.dialog_ok),
				context.getResources().getString(R.string.dialog_cancel), false,
				new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
					@Override
					public void onResult(boolean ok) {
						if (ok) {
							boolean result = startDownloadWithListener(
									context, item, manager, databaseManager,
									syncManager, listener, downloadPlan, show,
									bringToFront, fileManager,
									resultListener, visible, reset, null,
									process);
							if (result) {
								sendStartResult(resultListener, item, result);
							}
						} else {
							item.onDownloadError();
							if (resultListener != null) {
								resultListener.onResult(2, item);
							}
						}
					}

					@Override
					public void onCancel() {
					}
				});
	}

	/**
	 * Decides whether a start that did not happen is reported as code 3, and whether
	 * startSelectContent takes its purchase path. A short id that both starts with "SHSA" and
	 * contains "FREE" always gives false, as do purchased or free items. For all other items the
	 * answer is isViewerPossibleDevice.
	 */
	private static boolean isLookInsideAllowed(
			MGOnlineContentsListItem listItem, boolean isViewerPossibleDevice) {
		boolean result;
		if (listItem.getShortId().startsWith("SHSA")
				&& listItem.getShortId().contains("FREE")) {
			return false;
		} else {
			if (listItem.isPurchased() || listItem.isFree()) {
				result = false;
			} else {
				result = isViewerPossibleDevice;
			}
			return result;
		}
	}

	/**
	 * Prepares the item, loads its license when the manager allows a download, applies the
	 * price-button event, then runs through doAction the action the item's state now calls for. A
	 * false result is posted to resultListener here, and notifyDownloadResult is told in both
	 * cases. A license reaches doAction only when it has no permission and fileManager exists; the
	 * result of verifyLicenseJar does not affect that.
	 */
	private static boolean startContentsDownload(Context context,
			MGOnlineContentsListItem listItem,
			MGPurchaseContentsManager contentsManager,
			MGDatabaseManager databaseManager, SyncManager syncManager, ConnectionNotifyListener listener,
			DownloadPlan downloadPlan, boolean bringToFront, MGFileManager fileManager, StartDownloadResultListener resultListener,
			boolean reset, SelectContentsListener selectListener, PurchaseProcess process) {
		contentsManager.prepareItem(listItem, downloadPlan.downloadChecked);
		boolean result = false;

		MGLicense license = null;

		if (contentsManager.canDownload(listItem, downloadPlan.downloadChecked)) {
			license = contentsManager.loadLicenseForId(listItem.contentId, LoadLicenseSortMode.SORT_MINIMAL);
			// A license that carries a permission is deleted and dropped here; startLookInside
			// does the opposite and drops a license without one.
			if ((license != null) && (license.permission != null)) {
				MGPurchaseContentsManager.deleteLicenseFile(listItem.contentId);
				license = null;
			}

			if (license != null) {
				if (fileManager == null) {
					license = null;
				} else {
					contentsManager.verifyLicenseJar(license, fileManager);
				}
			}
		}

		// The events come after prepareItem and the license check, so the getDoActionType call
		// below reflects the press. The second event follows when the item then shows a download
		// button.
		listItem.applyEvent(ActionEventType.PUSH_PRICE_BUTTON);
		if (listItem.isDownloadButton()) {
			listItem.applyEvent(ActionEventType.PUSH_PRICE_BUTTON);
		}

		result = doAction(context, listItem, contentsManager, databaseManager, syncManager, listItem.getDoActionType(),
				listener, downloadPlan, true, bringToFront, fileManager, license, reset,
				selectListener, process);
		if (!result) {
			sendStartResult(resultListener, listItem, result);
		}

		contentsManager.notifyDownloadResult(context, listItem, listener, downloadPlan, reset, result);

		return result;
	}

	/**
	 * Result codes are 1 when the start happened, 3 when it did not but isLookInsideAllowed(item,
	 * true) holds, and 0 otherwise. The code is fixed on the calling thread and delivered on the
	 * main thread; a null listener is logged and skipped. Example: an unpurchased paid item whose
	 * start returns false gets 3, unless its short id starts with SHSA and contains FREE.
	 */
	private static void sendStartResult(final StartDownloadResultListener resultListener, final MGOnlineContentsListItem item, final boolean result) {
		final int resultCode;
		if (result) {
			resultCode = 1;
		} else if (isLookInsideAllowed(item, true)) {
			resultCode = 3;
		} else {
			resultCode = 0;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (resultListener == null) {
					Log.e("PUBLIS","StoreUtils:sendResult listener == null!!");
					return;
				}
				resultListener.onResult(resultCode, item);
			}
		});
	}

	/**
	 * Handles the preview button. The full license is loaded only when the item is not ready,
	 * offers a trial, show is set and no look-inside is in progress. A license without a
	 * permission is deleted. A verified license marks the item LOOKINSIDE_DOWNLOADED; an
	 * unverified EPUB-type one marks it LOOKINSIDE_PROGRESSIVE_DOWNLOADING. Then doAction runs
	 * with DownloadPlan(show, isFreeBundled, bringToFront, true), show false and bringToFront
	 * true. A locked item returns true with nothing done.
	 */
	public static boolean startLookInside(final Context context,
			final MGOnlineContentsListItem item,
			final MGPurchaseContentsManager manager,
			final MGDatabaseManager databaseManager,
			final SyncManager syncManager,
			final ConnectionNotifyListener listener, boolean show,
			boolean bringToFront, final MGFileManager fileManager) {
		if (item.locked) {
			// コンテンツ状態がロック中の場合
			return true;
		}

		ViewerStarter.isFeatureDisabled();
		MGLicense license = null;
		boolean LookInsideLicenseVerify = (!item.isReady()
				&& item.trialAvailable
				&& show && !item.isLookinsideInProgress()) ? true
				: false;
		if (LookInsideLicenseVerify) {
			license = manager.loadLicenseForId(item.contentId,
					LoadLicenseSortMode.SORT_FULL);
			if ((license != null) && (license.permission == null)) {
				MGPurchaseContentsManager.deleteLicenseFile(item.contentId);
				license = null;
			}

			if (license != null) {
				if (fileManager == null) {
					license = null;
				} else if (manager.verifyLicenseJar(license, fileManager)) {
					item.setStatus(ContentsStatus.LOOKINSIDE_DOWNLOADED);
				} else {
					// A kept count of -1 is replaced by 0 before isEpubType is asked.
					int kept = MGContentsManager.getKeptCount(license);
					if (MGContentsManager.isEpubType((kept != -1) ? kept : 0)
							&& item.getStatus() != ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {
						item.setStatus(ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING);
					}
				}
			}
		}
		item.applyEvent(ActionEventType.PUSH_LOOK_INSIDE_BUTTON);
		return doAction(context, item, manager, databaseManager, syncManager, item.getDoActionType(),
				listener, new DownloadPlan(show, item.isFreeBundled(), bringToFront, true), false,
				true, fileManager, license, false, null, PurchaseProcess.NONE);
	}

	/**
	 * Dispatches on action. SELECT_CONTENTS hands off to startSelectContent and returns its
	 * result. START_VIEWER asks the manager to start and, on success, opens the viewer only when
	 * bringToFront is set; a refusal updates the item through updateDownloadStatus and returns
	 * false. START_VIEWER_STREAMING opens the streaming viewer when bringToFront is set. Streaming
	 * and any other action return true; other actions only log the status.
	 */
	private static boolean doAction(Context context, MGOnlineContentsListItem item, MGPurchaseContentsManager manager,
			MGDatabaseManager databaseManager,
			SyncManager syncManager, DoActionType action,
			ConnectionNotifyListener listener, DownloadPlan downloadPlan, boolean show, boolean bringToFront,
			MGFileManager fileManager,
			MGLicense license, boolean reset, SelectContentsListener selectListener, PurchaseProcess process) {
		boolean result = true;
		switch (action) {
		case SELECT_CONTENTS:
			return startSelectContent(context, item, manager, databaseManager, syncManager,
					listener, downloadPlan, show, bringToFront, fileManager, license, reset, selectListener,
					process);
		case START_VIEWER:
			ViewerStarter.isFeatureDisabled();
			result = manager.startViewerAction(item, listener, downloadPlan,
					false, license, reset);
			if (result) {
				if (bringToFront) {
					startViewer(context, item, databaseManager, manager, syncManager, item.isLookinsideDownloaded());
				}
				return result;
			}
			updateDownloadStatus(item);
			return result;
		case START_VIEWER_STREAMING:
			if (bringToFront) {
				startViewerStreaming(context, item, databaseManager, item.isProgressiveDownloading(), fileManager, manager, syncManager);
			}
			break;
		default:
			Log.e("PUBLIS","StoreUtils:doAction action=default!! status="
					+ item.getStatus() + "doAction=" + item.getDoActionType());
			break;
		}
		return true;
	}
	
	/**
	 * Opens the viewer in streaming mode under viewerLock. The start is skipped with a log when
	 * item or fileManager is null, or when a viewer started less than a second ago. The content
	 * counts as present when <contentId>/info_1_0_0.json exists or the database has contents info
	 * for the id; the viewer then opens with isLookInside = show and IsStreaming = true. Otherwise
	 * the item is held as the current detail item, if none is held yet. In both cases the
	 * one-second starting flag is set.
	 */
	public static void startViewerStreaming(final Context context, final MGOnlineContentsListItem item,
			final MGDatabaseManager databaseManager, final boolean show, final MGFileManager fileManager,
			final MGPurchaseContentsManager manager, final SyncManager syncManager) {
		synchronized (viewerLock) {
			ViewerStarter.isFeatureDisabled();
			if (item == null || fileManager == null || isViewerStarting()) {
				Log.e("PUBLIS","StoreUtils:startViewerStreaming skip start viewer");
			} else {
				StringBuilder pathSb = new StringBuilder();
				pathSb.append(item.contentId);
				pathSb.append(File.separatorChar);
				pathSb.append("info_1_0_0.json");
				if (MGFileManager.existsFile(pathSb.toString()) || 
						databaseManager.getContentsInfo(item.contentId) != null) {
					Bundle args = item.getExtras();
					args.putBoolean("isLookInside", show);
					args.putBoolean("IsStreaming", true);
					ViewerStarter.start(context, item, databaseManager,
							manager, syncManager);
					setCurrentDetailItem(null);
					// 立ち読みビューア開始を通知
					manager.markStreamingStarted(item.contentId);
				} else {
					setCurrentDetailItem(item);
				}
				setViewerStarting(true);
				StoreUtils.scheduleViewerReset();
			}
		}
	}

	// 1秒後にビューア起動中フラグを戻す
	private static void scheduleViewerReset() {
		// Posted to the main looper, so the flag clears on the UI thread 1000 ms after the start.
		// Until then isViewerStarting stays true and both kinds of viewer start are skipped.
		StoreUtils.mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setViewerStarting(false);
			}
		}, 1000);
	}

	/**
	 * Used when the manager refuses a viewer start. A pending download notice wins over readiness,
	 * so an item that is both becomes DOWNLOAD_NOTIFY_WAITING. A ready item otherwise becomes
	 * LOOKINSIDE_DOWNLOADING, and any other item keeps its status.
	 */
	private static void updateDownloadStatus(MGOnlineContentsListItem item) {
		// 取得した状態をコンテンツリストアイテムに反映
		if (item.isDownloadNotifyWaiting()) {
			item.setStatus(ContentsStatus.DOWNLOAD_NOTIFY_WAITING);
		} else if (item.isReady()) {
			item.setStatus(ContentsStatus.LOOKINSIDE_DOWNLOADING);
		}
	}

	/**
	 * Opens the non-streaming viewer with isLookInside = show and IsStreaming = false, clears the
	 * held detail item and sets the one-second starting flag. A further call within that second
	 * only logs.
	 */
	public static void startViewer(final Context context,
			final MGOnlineContentsListItem item,
			final MGDatabaseManager databaseManager,
			final MGContentsManager contentsManager,
			final SyncManager syncManager, final boolean show) {
		synchronized (viewerLock) {
			if (isViewerStarting()) {
				Log.e("PUBLIS",
						"StoreUtils:startViewer skip starting viewer");
			} else {
				Bundle args = item.getExtras();
				args.putBoolean("isLookInside", show);
				args.putBoolean("IsStreaming", false);
				ViewerStarter.start(context, item, databaseManager,
						contentsManager, syncManager);
				setCurrentDetailItem(null);
				setViewerStarting(true);
				StoreUtils.scheduleViewerReset();
			}
		}
	}

	/**
	 * Keeps, in input order, the ids that MGContentsManager.getOnlineItem cannot find, which are
	 * the ones that still need fetching. Example: ids [A, B] where only A is known give [B]; an
	 * empty array gives an empty list.
	 */
	private static List<String> filterUnownedIds(String[] allContentsId) {
		List<String> ids = new ArrayList<String>();
		for (String contentsId : allContentsId) {
			// マスター情報を持っていないコンテンツを集める
			if (MGContentsManager.getOnlineItem(contentsId) == null) {
				ids.add(contentsId);
			}
		}
		return ids;
	}

	/**
	 * Starts a bulk_buying purchase. Ids of the set's contents that are not known yet are fetched
	 * first, and the fetch listener then purchases or reports its error. The shared check-order
	 * listener turns PUBLIS_CHECK_ORDER or BILLING with error 0 into the download-confirm dialog.
	 * It turns PUBLIS_CHECK_ORDER with error 6 into a dialog listing the sub contents already
	 * owned. Other outcomes return false.
	 */
	private static void startWithCheckOrder(final Context context,
			final MGOnlineContentsListItem listItem,
			final MGPurchaseContentsManager contentsManager,
			final MGDatabaseManager databaseManager, final SyncManager syncManager,
			final ConnectionNotifyListener listener,
			final DownloadPlan downloadPlan, final MGFileManager fileManager,
			final SelectContentsListener selectListener,
			final PurchaseProcess process) {
		final OnCheckOrderNotifyListener onCheckOrder = new OnCheckOrderNotifyListener() {
			@Override
			public boolean onCheckOrder(
					int onError,
					OnCheckOrderNotifyListener.CheckOrderType checkOrderType,
					final List<SubContent> compAddtionalStatusCodes) {
				if (checkOrderType == OnCheckOrderNotifyListener.CheckOrderType.PUBLIS_CHECK_ORDER) {
					if (onError == 0) {
						showBulkBuyingConfirm(context, listItem, contentsManager, databaseManager, fileManager, syncManager,
								listener, downloadPlan.downloadChecked, downloadPlan.resetRetry, process, null);
						return true;
					} else if (onError == 6) {
						// this is passed along, so a confirmed repurchase reports back to the same
						// listener.
						showPurchasedContentsConfirm(context, listItem, contentsManager,
								listener, downloadPlan.downloadChecked, downloadPlan.resetRetry, this, compAddtionalStatusCodes,
								process);
						return true;
					} else {
						return false;
					}
				} else if (checkOrderType == OnCheckOrderNotifyListener.CheckOrderType.BILLING
						&& onError == 0) {
					showBulkBuyingConfirm(context, listItem,
							contentsManager, databaseManager, fileManager, syncManager, listener, downloadPlan.downloadChecked,
							downloadPlan.resetRetry, process, null);
					return true;
				}
				return false;
			}
		};

		MGTaskManager.GetContentsListConnectionListener getContentsListConnectionListener =  new MGTaskManager.GetContentsListConnectionListener() {
			@Override
			public void onContentsListAcquired(int err, String key) {
				if (selectListener != null) {
					selectListener.onSelectEnd();
				}
				// A fetch error puts the item into its download-error state, tells the listener
				// the error code and shows the error dialog. Success goes on to the purchase.
				if (err != 0) {
					listItem.applyEvent(ActionEventType.RECEIVE_DOWNLOAD_ERROR);
					if (listener != null) {
						listener.onNotify(0, err, listItem.contentId, null, null);
					}
					MGDialogManager.showErrorCodeDialog(context, err, null);
				} else {
					contentsManager.purchaseContent(context, listItem,
							listener, downloadPlan.downloadChecked, downloadPlan.resetRetry, false,
							onCheckOrder, process);
				}
			}
		};

		// The missing ids are those of getBulkContentIds that have no online item yet.
		startOrGetContents(context, listItem, contentsManager, listener, downloadPlan, selectListener, process, filterUnownedIds(listItem.getBulkContentIds()), onCheckOrder, getContentsListConnectionListener);
	}

	/**
	 * When offline, the item gets a download error, and error -12 goes to the listener and the
	 * error dialog. When online with no ids missing, the purchase starts at once with
	 * checkOrderNotifyListener. Otherwise onSelectStart is signalled and the missing ids are
	 * requested; getContentsListConnectionListener continues when they arrive, and both such
	 * listeners built in this class call onSelectEnd.
	 */
	private static void startOrGetContents(Context context, MGOnlineContentsListItem listItem,
										   MGPurchaseContentsManager contentsManager, ConnectionNotifyListener listener, DownloadPlan downloadPlan,
										   SelectContentsListener selectListener,
										   PurchaseProcess process, List<String> ids,
										   OnCheckOrderNotifyListener checkOrderNotifyListener, MGTaskManager.GetContentsListConnectionListener getContentsListConnectionListener) {
		if (MGConnectionManager.isOffline()) {
			listItem.applyEvent(ActionEventType.RECEIVE_DOWNLOAD_ERROR);
			if (listener != null) {
				listener.onNotify(0, -12,
						listItem.contentId, null, null);
			}
			MGDialogManager.showErrorCodeDialog(context,
					-12, null);
		} else {
			if (ids.size() == 0) {
				// マスター情報をすべて持っている場合は購入開始
				contentsManager.purchaseContent(context, listItem, listener,
						downloadPlan.downloadChecked, downloadPlan.resetRetry, false,
						checkOrderNotifyListener, process);
			} else {
				if (selectListener != null) {
					selectListener.onSelectStart();
				}
				MGPurchaseContentsManager.requestContentsChunk(contentsManager, ids, getContentsListConnectionListener, true);
			}
		}
	}

	/**
	 * 一括購入の場合ダウンロードの開始処理
	 */
	public static void startBulkDownload(final Context context, final MGOnlineContentsListItem listItem, final MGPurchaseContentsManager contentsManager,
			final MGDatabaseManager databaseManager,
			final SyncManager syncManager, final ConnectionNotifyListener listener, final MGFileManager fileManager, final SelectContentsListener selectListener, final OnCheckOrderNotifyListener checkOrderNotifyListener, final List<MGLightContentsListItem> list) {
		// A null or empty selection does nothing.
		if (list == null || list.size() == 0) {
			return;
		}
		final List<String> ids = new ArrayList<String>();
		for (MGLightContentsListItem item : list) {
			ids.add(item.contentId);
		}
		// Both flags passed to the plan come from isPagedContents for the set's short id. The
		// plan's downloadChecked and resetRetry are what the later calls read.
		boolean pagedContents = MGContentsManager.isPagedContents(listItem.getShortId());
		final DownloadPlan downloadPlan = new DownloadPlan(pagedContents, pagedContents, false);
		final OnCheckOrderNotifyListener onCheckOrder = new OnCheckOrderNotifyListener() {
			@Override
			public boolean onCheckOrder(
					int onError,
					OnCheckOrderNotifyListener.CheckOrderType checkOrderType,
					final List<SubContent> compAddtionalStatusCodes) {
				// The caller's own check-order listener is asked first. Only when it returns false
				// does a PUBLIS_CHECK_ORDER or BILLING success open the download confirm, with the
				// selected ids, so only those items are downloaded.
				if (checkOrderNotifyListener != null
						&& checkOrderNotifyListener.onCheckOrder(onError,
								checkOrderType, compAddtionalStatusCodes)) {
					return true;
				}
				if (checkOrderType == OnCheckOrderNotifyListener.CheckOrderType.PUBLIS_CHECK_ORDER
						|| checkOrderType == OnCheckOrderNotifyListener.CheckOrderType.BILLING) {
					if (onError == 0) {
						showBulkBuyingConfirm(context, listItem, contentsManager, databaseManager, fileManager, syncManager,
								listener, downloadPlan.downloadChecked, downloadPlan.resetRetry, PurchaseProcess.NORMAL, ids);
						return true;
					} else {
						return false;
					}
				}
				return false;
			}
		};

		final MGTaskManager.GetContentsListConnectionListener getContentsListConnection = new MGTaskManager.GetContentsListConnectionListener() {
			@Override
			public void onContentsListAcquired(int err, String key) {
				if (selectListener != null) {
					selectListener.onSelectEnd();
				}
				if (err != 0) {
					listItem.applyEvent(ActionEventType.RECEIVE_DOWNLOAD_ERROR);
					if (listener != null) {
						listener.onNotify(0, err, listItem.contentId, null, null);
					}
					MGDialogManager.showErrorCodeDialog(context, err, null);
				} else {
					startBulkDownloadTask(context, contentsManager, listItem,
							listener, downloadPlan.downloadChecked, downloadPlan.resetRetry,
							onCheckOrder, PurchaseProcess.NORMAL, list);
				}
			}
		};
		// When every selected id is already known, the background task starts at once; otherwise
		// the missing ids are fetched first and the fetch listener starts the task.
		List<String> unownedIds = filterUnownedIds(ids.toArray(new String[ids.size()]));
		if (unownedIds.size() == 0) {
			startBulkDownloadTask(context, contentsManager, listItem, listener, downloadPlan.downloadChecked,
					downloadPlan.resetRetry, onCheckOrder, PurchaseProcess.NORMAL, list);
		} else {
			startOrGetContents(context, listItem, contentsManager,
					listener, downloadPlan, selectListener,
					PurchaseProcess.NORMAL, unownedIds,
					onCheckOrder, getContentsListConnection);
		}
	}

	/**
	 * 一括購入の場合のバックグラウンド処理
	 */
	private static void startBulkDownloadTask(final Context context,
			final MGPurchaseContentsManager contentsManager,
			final MGOnlineContentsListItem listItem,
			final ConnectionNotifyListener listener, final boolean bringToFront, final boolean visible,
			final OnCheckOrderNotifyListener onCheckOrder,
			final PurchaseProcess process, final List<MGLightContentsListItem> list) {
		// Runs in two steps. The background step records each selected item's price through
		// updateContentField and collects the ids in list order. The main-thread step then starts
		// the set's purchase by id. The caller passes the plan's downloadChecked and resetRetry as
		// bringToFront and visible, and they reach purchaseContentById in those positions.
		AsyncTask<Void, Void, List<String>> task = new AsyncTask<Void, Void, List<String>>() {
			@Override
			protected void onPostExecute(List<String> ids) {
				// The set's checkout ends with a code other than 0 to its listener (too few coins, a
				// cancel, an error): its ids then no longer stand for the next purchase. After a
				// purchase, the "Download all" answer clears them.
				ConnectionNotifyListener setListener = new ConnectionNotifyListener() {
					@Override
					public boolean onNotify(int result, int errorCode, String contentId, MGLightContentsListItem item, List<SubContent> subContents) {
						if (errorCode != 0) {
							contentsManager.bulkContentIds = null;
						}
						// The caller's listener still gets every notice; with no caller listener
						// the answer is false.
						return listener != null && listener.onNotify(result, errorCode, contentId, item, subContents);
					}
				};
				// Listener and ids are stored on the manager before purchaseContentById, so they
				// are in place when it reports. After the call the item is set to
				// DOWNLOAD_NOTIFY_WAITING, and the manager's own connectionNotifyListener is told
				// with result 0 and code 5.
				contentsManager.bulkPurchaseListener = setListener;
				contentsManager.bulkContentIds = ids;
				contentsManager.purchaseContentById(
				context, listItem.contentId,
				setListener, bringToFront, visible, false, onCheckOrder, process);
				listItem.setStatus(ContentsStatus.DOWNLOAD_NOTIFY_WAITING);
				contentsManager.connectionNotifyListener.onNotify(0, 5, listItem.contentId, null, null);
			}

			@Override
			protected List<String> doInBackground(Void... params) {
				// Runs on the thread pool at minimum priority; nothing in this step touches views.
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				// マスター情報を自分でデータベースに登録する
				List<String> ids = new ArrayList<String>();
				for (MGLightContentsListItem item : list) {
					contentsManager.updateContentField(item.contentId, item.getPrice());
					ids.add(item.contentId);
				}
				return ids;
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Handles SELECT_CONTENTS by contents type. Subscriptions record their renewal period on the
	 * cached subscription entry and go to startPurchase; bulk_buying goes to startWithCheckOrder;
	 * both return true. Items that isLookInsideAllowed(item, show) rejects try to start the
	 * viewer. All other items start a purchase and return false, so when reached from
	 * startContentsDownload, sendStartResult reports 3 for them.
	 */
	private static boolean startSelectContent(Context context, MGOnlineContentsListItem listItem,
			MGPurchaseContentsManager contentsManager, MGDatabaseManager databaseManager,
			SyncManager syncManager, ConnectionNotifyListener listener, DownloadPlan downloadPlan,
			boolean show, boolean bringToFront, MGFileManager fileManager, MGLicense license, boolean reset, SelectContentsListener selectListener, PurchaseProcess process) {
		boolean result = true;
		// With show false this is always false, so the viewer path is taken.
		boolean isViewerPossibleDevice = isLookInsideAllowed(listItem, show);
		// visible is true only when show is set and the item offers a trial; it is passed to
		// startViewerAction.
		boolean visible = show && listItem.trialAvailable;
		if (listItem.getContentsType() == ContentsType.subscription) {
			StoreSubscriptionItem subscriptionItem = getSubscriptionItem(listItem.contentId);
			if (subscriptionItem != null) {
				subscriptionItem.autoRenewable = getAutoRenewable(listItem);
			} else {
				Log.e("PUBLIS","startSelectContent::subscription information did not exist.");
			}
			startPurchase(context, listItem, contentsManager, syncManager, listener, process);
		} else if (listItem.getContentsType() == ContentsType.bulk_buying) { // 一括購入の場合
			startWithCheckOrder(context, listItem, contentsManager, databaseManager, syncManager, listener, downloadPlan, fileManager, selectListener, process);
		} else if (!isViewerPossibleDevice) {
			boolean availableViwer = false;

			// Copy of the plan with its last flag false, used for the follow-up doAction.
			DownloadPlan consumedDownloadPlan = new DownloadPlan(downloadPlan.downloadChecked,
					downloadPlan.fbr, downloadPlan.resetRetry, false);

			if (listItem.isProgressiveDownloading() || listItem.isReady() || listItem.isLookinsideDownloaded()) {
				availableViwer = true;
			}

			if (!availableViwer && !MGContentsManager.isLicensedOnline(listItem.getShortId())) {
				ViewerStarter.isFeatureDisabled();
			}

			result = contentsManager.startViewerAction(listItem,
					listener, downloadPlan, visible, license, reset);
			// Once the manager starts the view, streaming contents open through
			// START_VIEWER_STREAMING. Other contents apply RECEIVE_DOWNLOADED first, then run
			// whatever action the item now reports.
			if (result) {
				if(contentsManager.isStreamingContents(listItem)){
					doAction(context, listItem, contentsManager, databaseManager, syncManager, DoActionType.START_VIEWER_STREAMING,
							listener, consumedDownloadPlan, true, bringToFront, fileManager, license, reset, null, process);
				}else {
					listItem.applyEvent(ActionEventType.RECEIVE_DOWNLOADED);
					doAction(context, listItem, contentsManager, databaseManager,
							syncManager, listItem.getDoActionType(), listener, consumedDownloadPlan,
							show, bringToFront, fileManager, license, reset, null, process);
				}
			}
		} else {
			contentsManager.purchaseContent(context, listItem, listener,
					downloadPlan.downloadChecked, downloadPlan.resetRetry, false, null, process);
			result = false;
		}
		return result;
	}

	/**
	 * With an item: returns false when the item does not show a download button; otherwise it
	 * flushes a progressive look-inside status or resets any other status, and returns true. With
	 * null: every list item whose button status is DOWNLOAD is handled the same way inside
	 * runContentsListOperationWrite. The result is then true when at least one item changed, which
	 * is when the runner returns 1.
	 */
	public static boolean applyStatusChange(MGOnlineContentsListItem listItem) {
		// 単一の処理
		if (listItem != null) {
			if (!listItem.isDownloadButton()) {
				return false;
			}
			if (listItem.getStatus() == ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {
				listItem.flushStatus();
			} else {
				listItem.resetStatus();
			}
			return true;
		}
		int result = MGPurchaseContentsManager.runContentsListOperationWrite(new MGContentsManager.ContentsListOperationRunner() {
			@Override
			public int run(List<MGOnlineContentsListItem> list) {
				boolean updated = false;
				for (MGOnlineContentsListItem item : list) {
					if (item.getButtonStatus() == ButtonStatus.DOWNLOAD) {
						if (item.getStatus() == ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING) {
							item.flushStatus();
						} else {
							item.resetStatus();
						}
						updated = true;
					}
				}
				if (updated) {
					return 1;
				}
				return 0;
			}
		});
		return result == 1;
	}

	/**
	 * null clears the held item, first turning off its needs-refresh flag. A non-null item is
	 * taken, with needs-refresh set, only while nothing is held; a second item is ignored until a
	 * null clears the first.
	 */
	public static void setCurrentDetailItem(MGOnlineContentsListItem item) {
		synchronized (currentItemLock) {
			if (item == null) {
				if (currentDetailItem != null) {
					currentDetailItem.setNeedsRefresh(false);
				}
				currentDetailItem = item;
			} else if (currentDetailItem == null) {
				item.setNeedsRefresh(true);
				currentDetailItem = item;
			}
		}
	}

	/**
	 * Read under the same lock that setCurrentDetailItem writes under.
	 */
	static MGOnlineContentsListItem getCurrentDetailItem() {
		synchronized (currentItemLock) {
			return currentDetailItem;
		}
	}

	/**
	 * Callers that already hold viewerLock, as both viewer starts do, re-enter it, since Java
	 * monitors are reentrant.
	 */
	public static boolean isViewerStarting() {
		synchronized (viewerLock) {
			return viewerStarting;
		}
	}

	private static void setViewerStarting(boolean value) {
		synchronized (viewerLock) {
			viewerStarting = value;
		}
	}

	/**
	 * Whether the item may be listed in the store: hidden items are not.
	 */
	public static boolean isDisplayable(MGOnlineContentsListItem item) {
		// A null item gives false; the item must also report isVisible.
		return item != null && item.isVisible() && !item.isHidden();
	}

	/**
	 * PPV (pay-per-view) contents carry a free flag; they are read by renting them with coins.
	 */
	public static boolean isPpvContent(MGOnlineContentsListItem item) {
		// Only whether free-flag text is present is checked, not its content.
		return item.getFreeFlagText() != null;
	}

	/**
	 * True when a list has no contents to show, for example after a failed creation.
	 */
	static boolean isNoContentsError(List<StoreListViewAdapter.ContentIdWithIndex> contentIds) {
		return contentIds == null || contentIds.isEmpty();
	}

	/**
	 * Remembers the item whose download waits for the screen; null clears it.
	 */
	static void setPendingDownloadItem(MGOnlineContentsListItem item) {
		// Only the content id is kept, in pendingKey.
		pendingKey = (item == null) ? null : item.contentId;
	}

	/**
	 * Lets a download that waits (DOWNLOAD_WAITING) go on, as its download notice does.
	 */
	static void startWaitingDownload(MGOnlineContentsListItem item) {
		// Items in any other status are left unchanged.
		if (item.getStatus() == ContentsStatus.DOWNLOAD_WAITING) {
			item.applyEvent(ActionEventType.RECEIVE_DOWNLOAD_NOTIFICATION);
		}
	}

	/**
	 * A server sort condition, for example "deliver_start_date desc".
	 */
	public static String createSortCondition(String sortKey, String sortOrder) {
		// No checks: a null argument comes out as the text "null" in the result.
		return sortKey + " " + sortOrder;
	}

	/**
	 * The key of a list made from one tag of a tag group, for example "STORE_FRONT/NEW".
	 */
	public static String createListKey(SLIM_CONFIG.TagGroupType tagGroupType, String tag) {
		// The enum's toString forms the prefix.
		return tagGroupType + "/" + tag;
	}

	/**
	 * Brackets the fetch of missing master info: onSelectStart is called before the request,
	 * onSelectEnd when it completes, with or without an error.
	 */
	public static interface SelectContentsListener {
		public void onSelectStart();
		public void onSelectEnd();
	}

	/**
	 * Result codes from this class: 1 started, 3 not started but look-inside allowed, 0 not
	 * started, 2 bulk alert refused.
	 */
	public static interface StartDownloadResultListener {
		public void onResult(int result, MGOnlineContentsListItem item);
	}

	/**
	 * Receives the newest content id of a subscription, the subscription id itself when the
	 * subscription has no contents, or null when no list came back.
	 */
	public static interface RequestCheckLatestSubContentsListener {
		public void onLatestContentId(String contentId);
	}

	// nullは末尾に並べる
	public static final Comparator<StoreListViewAdapter.ContentIdWithIndex> contentIdComparator = new Comparator<StoreListViewAdapter.ContentIdWithIndex>() {
		@Override
		public int compare(StoreListViewAdapter.ContentIdWithIndex lhs, StoreListViewAdapter.ContentIdWithIndex rhs) {
			String lhsString = lhs.text;
			String rhsString = rhs.text;
			if (lhsString == null && rhsString == null) {
				return 0;
			} else if (lhsString == null) {
				return 1;
			} else if (rhsString == null) {
				return -1;
			}
			return lhsString.compareTo(rhsString);
		}
	};

	interface onDownloadCancelListener {
	}

	/**
	 * Scans StoreConfig.searchTypeComparators in order. The first pair whose key equals searchType
	 * wins, and its value is cast without a type check. With no match, items sort by name.
	 */
	@SuppressWarnings("unchecked")
	public static final Comparator<MGOnlineContentsListItem> getSearchComparator(SearchConfig.SearchType searchType) {
		for (Pair pair : StoreConfig.searchTypeComparators) {
			if (((SearchConfig.SearchType) pair.first).equals(searchType)) {
				return (Comparator<MGOnlineContentsListItem>) pair.second;
			}
		}

		return MGOnlineContentsListItem.sortByName;
	}

	@SuppressWarnings("unchecked")
	public static Comparator<MGOnlineContentsListItem> getTagGroupComparator(SLIM_CONFIG.TagGroupType tagGroupType, String categoryType) {
		if (tagGroupType == SLIM_CONFIG.TagGroupType.STORE_FRONT) {
			for (Pair pair : StoreConfig.storeFrontComparators) {
				if (((String) pair.first).equals(categoryType)) {
					return (Comparator<MGOnlineContentsListItem>) pair.second;
				}
			}
		} else {
			for (Pair pair : StoreConfig.tagGroupComparators) {
				if (pair.first == tagGroupType) {
					return (Comparator<MGOnlineContentsListItem>) pair.second;
				}
			}
		}

		return new MGOnlineContentsListItem.SortCodeAndTitleComparator(tagGroupType, categoryType);
	}

	/**
	 * Same first-match scan over StoreConfig.indexSearchComparators, falling back to title order.
	 */
	@SuppressWarnings("unchecked")
	static Comparator<SearchIndexContentsItem> getIndexComparator(SearchConfig.SearchType searchType) {
		for (Pair pair : StoreConfig.indexSearchComparators) {
			if (((SearchConfig.SearchType) pair.first).equals(searchType)) {
				return (Comparator<SearchIndexContentsItem>) pair.second;
			}
		}
		return SearchIndexContentsItem.titleComparator;
	}

	/**
	 * Fills a list view with one row holding text on the screen background color, with no divider.
	 * The list is disabled and not focusable, so it only shows a message.
	 */
	public static void setSingleTextList(final Context context,
			ListView listView, String text) {
		if (listView == null) {
			listView = new ListView(context);
			listView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			listView.setFastScrollEnabled(true);
		}
		// ArrayAdapter reads its items from this one-element array.
		String names[] = { "" };
		names[0] = text;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				R.layout.store_simple_list_item, names) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				view.setBackgroundColor(context.getResources().getColor(
						R.color.screenbackground));
				return view;
			}
		};
		listView.setAdapter(adapter);
		listView.setDividerHeight(0);
		listView.setEnabled(false);
		listView.setFocusable(false);
		listView.setFocusableInTouchMode(false);
	}

	// ダウンロード中か
	static boolean isAnyContentsDownloading(
			List<StoreListViewAdapter.ContentIdWithIndex> downloadingListChild) {

		// Null or empty input gives false. Each entry is looked up by content id: null ids are
		// skipped, unknown ids are logged and skipped, and the first item that
		// isDownloadingOrQueued accepts ends the scan with true.
		if (downloadingListChild == null || downloadingListChild.isEmpty()) {
			return false;
		}
		for (StoreListViewAdapter.ContentIdWithIndex contentIdWithIndex : downloadingListChild) {
			String contentId = contentIdWithIndex.contentId;
			if (contentId != null) {
				MGOnlineContentsListItem item = MGPurchaseContentsManager.getOnlineItem(contentId);
				if (item != null) {
					if (isDownloadingOrQueued(item)) {
						return true; // ダウンロード中のコンテンツがある場合はtrue
					}
				} else {
					Log.w("PUBLIS","StoreUtils:isContentsDownloading MGOnlineContentsListItem is null. cid = " + contentId);
				}
			}
		}
		return false;
	}

	// ダウンロード待ち
	static boolean isAnyContentsDownloadWaiting(
			List<StoreListViewAdapter.ContentIdWithIndex> downloadingListChild) {

		// Same scan as isAnyContentsDownloading, but it matches only DOWNLOAD_WAITING, a status
		// that is not in the switch of isDownloadingOrQueued.
		if (downloadingListChild == null || downloadingListChild.isEmpty()) {
			return false;
		}
		for (StoreListViewAdapter.ContentIdWithIndex contentIdWithIndex : downloadingListChild) {
			String contentId = contentIdWithIndex.contentId;
			if (contentId != null) {
				MGOnlineContentsListItem item = MGPurchaseContentsManager.getOnlineItem(contentId);
				if (item != null) {
					if (item.getStatus() == ContentsStatus.DOWNLOAD_WAITING) {
						return true; // ダウンロード待機中のコンテンツがある場合はtrue
					}
				} else {
					Log.w("PUBLIS","StoreUtils:isContentsDownloadWaiting MGOnlineContentsListItem is null. cid = " + contentId);
				}
			}
		}
		return false;
	}

	public static boolean isTrialAvailable(MGOnlineContentsListItem item) {
		boolean availale = item.trialAvailable;
		return availale;
	}

	/**
	 * True when item.isDownloading() holds, or when checkWith reports a match for the queued,
	 * notify-waiting, downloading or progressive statuses of either full contents or look-inside.
	 * DOWNLOAD_WAITING is not among them.
	 */
	public static boolean isDownloadingOrQueued(final MGOnlineContentsListItem item) {
		if (item.isDownloading()) {
			return true;
		}

		return item.checkWith(new MGOnlineContentsListItem.ContentsStatusCheckable() {
			@Override
			public boolean check(MGOnlineContentsListItem item) {
				ContentsStatus status = item.getStatus();
				switch (status) {
					case DOWNLOAD_NOTIFY_WAITING:
					case CONTENTS_DOWNLOAD_QUEUING:
					case CONTENTS_DOWNLOADING:
					case CONTENTS_PROGRESSIVE_DOWNLOADING:
					case LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING:
					case LOOKINSIDE_DOWNLOADING:
					case LOOKINSIDE_PROGRESSIVE_DOWNLOADING:
						return true;
					default:
						return false;
				}
			}
		});
	}

	/**
	 * Returns null when no subscription entry is cached for the key, which sends setStoreButton to
	 * its price-unavailable branch.
	 */
	private static String getSubscriptionCurrency(String key){
		StoreSubscriptionItem subscriptionItem = subscriptionItems.get(key);

		return (subscriptionItem == null ? null : subscriptionItem.currency);
	}

	/**
	 * Picks the period a subscription is sold with: MONTH if any offered period is MONTH, else
	 * YEAR if any is YEAR, else NONE. Non-subscriptions always get NONE. Example: [YEAR, MONTH]
	 * gives MONTH, [YEAR] gives YEAR, and [] gives NONE.
	 */
	public static MGOnlineContentsListItem.AutoRenewable getAutoRenewable(MGOnlineContentsListItem item) {
		if (item.getContentsType() == ContentsType.subscription) {
			ArrayList<MGOnlineContentsListItem.AutoRenewable> autoRenewables = item
					.getAutoRenewables();
			AutoRenewable result = AutoRenewable.NONE;
			boolean flagExistNoneRenewable = false;
			for (MGOnlineContentsListItem.AutoRenewable autoRenewable : autoRenewables) {
				if (autoRenewable == AutoRenewable.MONTH) {
					result = AutoRenewable.MONTH;
					break;
				} else if (autoRenewable == AutoRenewable.YEAR) {
					flagExistNoneRenewable = true;
				}
			}
			if (result == AutoRenewable.NONE && flagExistNoneRenewable) {
				result = AutoRenewable.YEAR;
			}
			return result;
		} else {
			return AutoRenewable.NONE;
		}
	}

	/**
	 * Entries are keyed by content id, as setStoreButton and startSelectContent look them up.
	 */
	public static StoreSubscriptionItem getSubscriptionItem(String key) {
		return subscriptionItems.get(key);
	}

	/**
	 * A put replaces any earlier entry for the same key.
	 */
	public static void putSubscriptionItem(String key, StoreSubscriptionItem item) {
		subscriptionItems.put(key, item);
	}

	/**
	 * Runs GetLatestContentIdFromSubscriptionIdTask on the shared thread pool; the listener is
	 * called on the main thread from onPostExecute.
	 */
	public static void requestLatestSubContent(String subscriptionId, MGPurchaseContentsManager purchaseManager, RequestCheckLatestSubContentsListener contentsListener) {
		AsyncTask<Void, Void, MGContentsManager.LightContentsList> asyncTask =
				new GetLatestContentIdFromSubscriptionIdTask(subscriptionId, purchaseManager, contentsListener);
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	/**
	 * Loads the subscription's contents sorted by deliver_start_date descending, so the first item
	 * is the most recently delivered, and hands that item's id to the listener.
	 */
	static class GetLatestContentIdFromSubscriptionIdTask extends AsyncTask<Void, Void, MGContentsManager.LightContentsList> {
		private String subscriptionId = null;
		private MGPurchaseContentsManager purchaseManager = null;
		private RequestCheckLatestSubContentsListener listener = null;

		GetLatestContentIdFromSubscriptionIdTask(String subscriptionId, MGPurchaseContentsManager purchaseManager, RequestCheckLatestSubContentsListener listener) {
			this.subscriptionId = subscriptionId;
			this.purchaseManager = purchaseManager;
			this.listener = listener;
		}

		@Override
		protected MGContentsManager.LightContentsList doInBackground(Void... params) {
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			return purchaseManager.loadSubscriptionContents(null, subscriptionId, "deliver_start_date desc", 1, 3);
		}

		@Override
		protected void onPostExecute(MGContentsManager.LightContentsList list) {
			// No list at all gives null; an empty list is logged and falls back to the
			// subscription id itself.
			if(list == null) {
				listener.onLatestContentId(null);
			} else {
				List<MGLightContentsListItem> listItems = list.items;
				if(listItems == null || listItems.isEmpty()) {
					Log.e("PUBLIS", "StoreUtils:getLatestContentIdFromSubscriptionId() content is not existed.");
					listener.onLatestContentId(subscriptionId);
				} else {
					listener.onLatestContentId(listItems.get(0).contentId);
				}
			}
		}
	}

	/**
	 * Asks whether to download the set's contents now or later. Either answer clears
	 * bulkContentIds and resets listItem through onDownloadError. After showing the dialog, it
	 * also triggers a user-dependent contents-list sync. When list is given, the sync is posted
	 * directly. Otherwise it runs after a purchaseContent whose check-order listener posts the
	 * sync and returns true on any outcome.
	 */
	static void showBulkBuyingConfirm(final Context context, final MGOnlineContentsListItem listItem,
			final MGPurchaseContentsManager contentsManager, final MGDatabaseManager databaseManager, final MGFileManager fileManager,
			final SyncManager syncManager, final ConnectionNotifyListener listener, final boolean bringToFront,
			final boolean visible, final PurchaseProcess process, final List<String> list) {
		MGDialogManager.showTwinBtnAlert(context,
				context.getResources().getString(
						R.string.bulk_buying_contents_download_confirm_message),
				context.getResources().getString(R.string.dialog_yes),
				context.getResources().getString(R.string.dialog_later),
				new MGDialogManager.TwinBtnAlertDlgListener() {
					@Override
					public void onResult(boolean ok) {
						// The set's checkout is over: its ids no longer stand for the next purchase.
						contentsManager.bulkContentIds = null;
						// The set's item (it may be one of its chapters) leaves its waiting state before the chapters' states are read.
						listItem.onDownloadError();
						// Yes shows a progress dialog and starts, on a background AsyncTask, a
						// download for each of the set's items whose status matches mask 544; the
						// items come from list when given, else from listItem's bulk ids. It then
						// waits 500 ms before the dialog closes. Each download uses show false,
						// bringToFront false, no result listener, visible true and reset false.
						if (ok) {
							final ProgressDialog dialog = MGDialogManager.createCancelableProgressDialog(
									context, "", false, null);
							dialog.show();
							AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
								@Override
								protected void onPostExecute(Void a) {
									if (dialog != null && dialog.isShowing()) {
										dialog.dismiss();
									}
								}

								@Override
								protected Void doInBackground(Void... params) {
									Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
									List<MGOnlineContentsListItem> contentsItems;
									if (list == null) {
										contentsItems = contentsManager.getItemsByIds(Arrays.asList(listItem.getBulkContentIds()));
									} else {
										contentsItems = contentsManager.getItemsByIds(list);
									}
									for (final MGOnlineContentsListItem contentsItem : contentsItems) {
										if (contentsItem.matchesStatusMask(544)) {
											// Plan fields in the order startSelectContent copies
											// them: downloadChecked from isPagedContents, fbr from
											// isFreeBundled, resetRetry from visible, and a last
											// flag of false.
											DownloadPlan downloadPlan = new DownloadPlan(
													MGPurchaseContentsManager.isPagedContents(contentsItem.getShortId()),
													contentsItem.isFreeBundled(), visible, false);
											StoreUtils.startDownloadWithListener(
													context, contentsItem,
													contentsManager, databaseManager,
													syncManager, listener,
													downloadPlan, false, false, fileManager,
													null, true,
													false, null,
													process);
										}
									}
									// 500ms待つ
									SystemClock.sleep(500);
									return null;
								}
							};
							task.execute();
						}
					}
				});
		if (list != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					syncManager.startSync(SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND, true);
				}
			});
		} else {
			contentsManager.purchaseContent(
					context,
					listItem,
					listener,
					bringToFront,
					visible,
					false,
					new OnCheckOrderNotifyListener() {
						@Override
						public boolean onCheckOrder(
								int onError,
								OnCheckOrderNotifyListener.CheckOrderType checkOrderType,
								List<SubContent> compAddtionalStatusCodes) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									syncManager
											.startSync(
													SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND,
													true);
								}
							});
							return true;
						}
					}, process);
		}
	}

	/**
	 * Lists the sub contents already owned, one title per line after the confirm message, each
	 * with an index prefix, and asks whether to buy anyway. OK repeats purchaseContent with its
	 * third flag true and the same onCheckOrder, so a further check result comes back to that
	 * listener. Cancel resets the item through onDownloadError.
	 */
	static void showPurchasedContentsConfirm(final Context context,
			final MGOnlineContentsListItem listItem, final MGPurchaseContentsManager contentsManager,
			final ConnectionNotifyListener listener, final boolean bringToFront,
			final boolean visible, final OnCheckOrderNotifyListener onCheckOrder,
			final List<SubContent> compAddtionalStatusCodes, final PurchaseProcess process) {
		StringBuilder builder = new StringBuilder();
		builder.append(context.getResources().getString(
				R.string.bulk_buying_purchased_contents_confirm_message));
		// An empty list leaves only the header message.
		for (SubContent s : compAddtionalStatusCodes) {
			builder.append("\n");
			builder.append(context.getResources().getString(
					R.string.bulk_buying_purchased_contents_confirm_message_list_index));
			builder.append(s.title);
		}
		MGDialogManager
				.showTwinBtnAlert(context,
						new String(builder),
						context.getResources().getString(R.string.dialog_ok),
						context.getResources().getString(R.string.dialog_cancel),
						new MGDialogManager.TwinBtnAlertDlgListener() {
							@Override
							public void onResult(boolean ok) {
								if (ok) {
									contentsManager.purchaseContent(context,
											listItem, listener, bringToFront,
											visible, true, onCheckOrder,
											process);
								} else {
									listItem.onDownloadError();
								}
							}
						});
	}
}
