/*
 * Shows a confirmation popup for spending coins on an episode or a book. Its text comes from
 * string and boolean arguments in the fragment's Bundle, and its cover from the public
 * contentsItem field. onCreateDialog builds the layout and hides each view whose argument is
 * absent. The two buttons, and a cancel, report to the listener set through the static
 * setClickListener and then dismiss. setOwnCoinValue and setPositiveEnabled may be called before
 * or after the dialog exists; they store their value first, so a dialog built later picks it up.
 */
package com.talbeza.android.sh_naruto.store.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;

public class CoinConsumptionDialog extends DialogFragment {

	/**
	 * A cancel of the dialog is also delivered here, as onNegativeClick.
	 */
	static public interface DialogOnClickListener{
		/**
		 * ポップアップのネガティブ側のボタンが押されたことを通知するcallback
		 */
		public void onNegativeClick();

		/**
		 * ポップアップのポジティブ側のボタンが押されたことを通知するcallback
		 */
		public void onPositiveClick();
	}

	/**
	 * Public-field holder for dialog settings. Its constructor only records the activity and
	 * clears fragment; every other field keeps the default shown.
	 */
	static public class Builder {
		public Activity activity = null;
		public Fragment fragment = null;
		public String episodeNumber = null;
		public String subtitle = null;
		public String dialogTitle = null;
		public String priceCoinText = null;
		public String ownCoinText = null;
		public String ownCoinValue = null;
		public String positiveButtonText = null;
		public String negativeButtonText = null;
		public boolean isEpisode = true; //ポップアップの表示対象がエピソードの場合はtrue、書籍の場合はfalse
		public DialogOnClickListener clickListener = null;
		public int animationResId = 0;
		/** false: only the two buttons close the dialog */
		public boolean cancelable = true;

		public <A extends Activity> Builder(final A activity) {
			this.activity = activity;
			this.fragment = null;
		}
	}

	/**
	 * Not kept in the arguments, so for an episode it has to be assigned before onCreateDialog
	 * runs, when the cover view copies it.
	 */
	public MGOnlineContentsListItem contentsItem; //エピソードの表紙表示用
	private DialogOnClickListener clickListener = null;
	/**
	 * Kept so that a setPositiveEnabled call made before the dialog exists still takes effect when
	 * onCreateDialog builds the button.
	 */
	private boolean positiveEnabled = true;
	/**
	 * Parsed coin balance, or -1 when the value is missing or is not an integer.
	 */
	private int ownCoinAmount = -1;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getInt returns 0 for an absent key, so a missing id, like any id of 0 or below, leaves
		// the window's default animation.
		int animationId = getArguments().getInt("dialogAnimationResourcesId");
		if(animationId > 0) {
			getDialog().getWindow().getAttributes().windowAnimations = animationId;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity());
		// The no-title feature must be requested before setContentView, or the framework throws.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.coin_consumption_dialog);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setCanceledOnTouchOutside(false); // 画面外タップでダイアログが消えないようにする

		final String episodeNumber = getArguments().getString("episodeNumber");
		final String subtitle = getArguments().getString("subtitle");
		final String dialogTitle = getArguments().getString("dialogTitle");
		final String priceCoinText = getArguments().getString("priceCoinText");
		final String ownCoinText = getArguments().getString("ownCoinText");
		final String ownCoinValue = getArguments().getString("ownCoinValue");
		final String positiveButtonText = getArguments().getString("positiveButtonText");
		final String negativeButtonText = getArguments().getString("negativeButtonText");
		// getBoolean gives false for an absent key, so a missing flag is handled as a book: the
		// cover, the episode number and the subtitles are hidden.
		final boolean isEpisode = getArguments().getBoolean("isEpisode");

		final CoverImageView dialogCoverImage = (CoverImageView) dialog.findViewById(R.id.dialog_cover_image);
		if (isEpisode) {
			dialogCoverImage.contentsItem = this.contentsItem;
			dialogCoverImage.refreshImage();
		} else {
			dialogCoverImage.setVisibility(View.GONE); //書籍の場合は非表示
		}

		final TextView dialogEpisodeNumber = (TextView) dialog.findViewById(R.id.dialog_episode_number);
		if (isEpisode && episodeNumber != null) {
			dialogEpisodeNumber.setText(episodeNumber);
		} else {
			dialogEpisodeNumber.setVisibility(View.GONE); //設定されていない場合は非表示
		}

		final TextView dialogSubtitle11 = (TextView) dialog.findViewById(R.id.dialog_subtitle_1);
		final TextView dialogSubtitle12 = (TextView) dialog.findViewById(R.id.dialog_subtitle_2);
		if (isEpisode && subtitle != null) {
			// 空白を含む場合は2行に分けて表示する
			String[] subTitleLines = null;
			// Example: "Vol 1 Title" splits into "Vol", "1" and "Title". Only the first two pieces
			// are shown, so the text after the second space is dropped. A subtitle with no space,
			// or one that splits into a single piece such as "A ", goes whole onto the first line.
			if (!TextUtils.isEmpty(subtitle) && subtitle.contains(" ")) {
				subTitleLines = subtitle.split(" ");
			}
			if (subTitleLines != null && subTitleLines.length > 1) {
				dialogSubtitle11.setText(subTitleLines[0]);
				dialogSubtitle12.setText(subTitleLines[1]);
			} else {
				dialogSubtitle11.setText(subtitle);
			}
		} else {
			dialogSubtitle11.setVisibility(View.GONE); //設定されていない場合は非表示
			dialogSubtitle12.setVisibility(View.GONE); //設定されていない場合は非表示
		}

		final TextView dialogTitleView = (TextView) dialog.findViewById(R.id.dialog_title);
		if (dialogTitle != null) {
			dialogTitleView.setText(dialogTitle);
		} else {
			dialogTitleView.setVisibility(View.GONE); //設定されていない場合は非表示
		}

		final TextView dialogPriceCoin = (TextView) dialog.findViewById(R.id.dialog_price_coin);
		if (priceCoinText != null) {
			dialogPriceCoin.setText(priceCoinText);
		} else {
			dialogPriceCoin.setVisibility(View.GONE); //設定されていない場合は非表示
		}

		final TextView dialogOwnCoin = (TextView) dialog.findViewById(R.id.dialog_own_coin);
		final TextView dialogOwnCoinValue = (TextView) dialog.findViewById(R.id.dialog_own_coin_value);
		final ProgressBar dialogOwnCoinProgress = (ProgressBar) dialog.findViewById(R.id.dialog_own_coin_progress);
		dialogOwnCoinProgress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#febb0b"), PorterDuff.Mode.SRC_ATOP);
		if (ownCoinText != null) {
			dialogOwnCoin.setText(ownCoinText);
			if (ownCoinValue != null) {
				dialogOwnCoinValue.setText(ownCoinValue);
				try {
					// A value such as "1,200" fails to parse: ownCoinAmount becomes -1 while the
					// text is still shown as given.
					ownCoinAmount = Integer.parseInt(ownCoinValue);
				} catch(NumberFormatException e) {
					ownCoinAmount = -1;
				}
				dialogOwnCoinProgress.setVisibility(View.GONE);
			} else {
				// 所持コインが未取得の場合はプログレスバーを表示する
				dialogOwnCoinValue.setText(getString(R.string.default_coin_value));
				dialogOwnCoinProgress.setVisibility(View.VISIBLE);
			}
		} else { //所持コインの表示が必要なければ消す
			dialogOwnCoin.setVisibility(View.GONE);
			dialogOwnCoinValue.setVisibility(View.GONE);
			dialogOwnCoinProgress.setVisibility(View.GONE);
		}

		final Button positiveButton = (Button) dialog.findViewById(R.id.dialog_positive_button);
		// Disabled before the text check, so when no positive text is given the button stays
		// inert, with no listener and its layout label.
		positiveButton.setEnabled(false);
		if (positiveButtonText != null) { //設定されていない場合ボタンは設定しない
			positiveButton.setText(positiveButtonText);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if(clickListener != null) {
						clickListener.onPositiveClick();
					}
					// The listener is called before dismiss, while the fragment is still shown.
					dismiss();
				}
			});
			// positiveEnabledとボタンのenabledとalphaを設定する
			positiveButton.setEnabled(positiveEnabled);
			if (positiveEnabled) {
				positiveButton.setAlpha(1.0f);
			} else {
				positiveButton.setAlpha(0.5f);
			}
		}

		final Button negativeButton = (Button) dialog.findViewById(R.id.dialog_negative_button);
		// Unlike the positive button, a negative button without text keeps its enabled state; it
		// just has no listener.
		if (negativeButtonText != null) { //設定されていない場合ボタンは設定しない
			negativeButton.setText(negativeButtonText);
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if(clickListener != null) {
						clickListener.onNegativeClick();
					}
					dismiss();
				}
			});
		}

		return dialog;
	}

	/**
	 * Reached through back or an explicit cancel while the dialog is cancelable; an outside touch
	 * cannot cancel because of setCanceledOnTouchOutside(false). The listener hears it as a
	 * negative click, then dismiss removes the fragment.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// キャンセルの場合はネガティブ側のボタンと同じ扱いにする
		if(clickListener != null) {
			clickListener.onNegativeClick();
		}
		dismiss();

	};

	@Override
	public void onResume() {
		super.onResume();
		// The listener lives only in this instance's memory, so a fragment recreated by the system
		// starts with null here and closes itself rather than showing buttons that report to no
		// one.
		if(clickListener == null) {
			dismiss(); // リスナーが設定されていない場合は閉じる
		}
	}

	/**
	 * 所持コインのポップアップ内表示を更新する。
	 * (所持コインが非同期処理で取得されるケースを想定。プログレスバーが消える。)
	 *
	 * @param value
	 */
	public final void setOwnCoinValue(String value) {
		// Written to the arguments first, so a dialog created later shows this value in
		// onCreateDialog. When the dialog does not exist yet, the method stops after this, and
		// ownCoinAmount is set only once onCreateDialog parses the stored value.
		final Bundle args = this.getArguments();
		if (args != null) {
			args.putString("ownCoinValue", value);
		}
		final Dialog popupDialog = getDialog();
		if (popupDialog == null) { //ダイアログがまだ生成されていない場合
			return;
		}
		final TextView dialogOwnCoinValue = (TextView) popupDialog.findViewById(R.id.dialog_own_coin_value);
		dialogOwnCoinValue.setText(value);
		this.hideProgressBar();
		try {
			// Same parsing rule as onCreateDialog: text that is not an integer stores -1.
			ownCoinAmount = Integer.parseInt(value);
		} catch(NumberFormatException e) {
			ownCoinAmount = -1;
		}
	}

	/**
	 * 所持コインのプログレスバーを非表示にする
	 */
	private void hideProgressBar() {
		final Dialog popupDialog = getDialog();
		if (popupDialog == null) {
			return;
		}
		final ProgressBar dialogOwnCoinProgress = (ProgressBar) popupDialog.findViewById(R.id.dialog_own_coin_progress);
		dialogOwnCoinProgress.setVisibility(View.GONE);
	}

	/**
	 * 「購入」ボタンの有効/無効を設定する
	 * @param enabled （trueの場合は有効て.falseの場合は無効にする
	 */
	public final void setPositiveEnabled(boolean enabled) {
		// Stored before the null check, so onCreateDialog applies it when the dialog is built
		// later. Half alpha marks the disabled state, matching onCreateDialog.
		positiveEnabled = enabled;
		final Dialog popupDialog = getDialog();
		if (popupDialog == null) {
			return;
		}
		final Button positiveButton = (Button) popupDialog.findViewById(R.id.dialog_positive_button);
		positiveButton.setEnabled(enabled);
		if (enabled) {
			positiveButton.setAlpha(1.0f);
		} else {
			positiveButton.setAlpha(0.5f);
		}
	}

	/**
	 * ダイアログのクリックリスナーを設定する
	 * @param dialog
	 * @param clickListener
	 */
	public static void setClickListener(CoinConsumptionDialog dialog, DialogOnClickListener clickListener) {
		// The field is not saved in the arguments, so each new instance needs this call, or
		// onResume dismisses it.
		dialog.clickListener = clickListener;
	}
}
