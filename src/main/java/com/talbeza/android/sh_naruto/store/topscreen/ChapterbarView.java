/*
 * A toolbar for the chapter list, with bookmark, search, previous/next, monochrome, chakura charge
 * and minigame buttons, a show-read switch, and a read-count label. Every constructor calls
 * initView, which inflates the layout into this view, wires the buttons and sets the label to a
 * zero count. setManager must be called before setMono, because setMono writes through
 * databaseManager. setManager restores the color mode and the switch position from preferences.
 * Most buttons and the switch forward to the OnClickChapterBar set through setmOnClickChapterBar,
 * while search and minigame open a browser directly and send analytics events.
 */
package com.talbeza.android.sh_naruto.store.topscreen;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.talbeza.android.sh_naruto.BrowserStarter;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;

public class ChapterbarView extends LinearLayout implements View.OnClickListener {
	private ImageButton bookmarkButton;
	private ImageButton searchButton;
	private ImageButton nextButton;
	private ImageButton previousButton;
	private ImageButton monochromeButton;
	private ImageButton chakuraChargeButton;
	private ImageButton minigameButton;
	private SwitchCompat readSwitch;
	private TextView completeReadingText;

	/**
	 * True means monochrome. setMono keeps this in step with the MONO_COLOR preference and the
	 * button icon.
	 */
	public boolean monoColorEnabled = true;
	private OnClickChapterBar clickListener;

	public boolean pendingFlag = false;

	protected MGDatabaseManager databaseManager;

	/**
	 * Only setVisibleAdstir changes this, and it also notifies the listener.
	 */
	public boolean adstirVisible = true;

	public ChapterbarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	public ChapterbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ChapterbarView(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		// Passing true for attachToRoot makes the layout's views children of this view, so
		// rootView is this view itself.
		View rootView = LayoutInflater.from(context).inflate(R.layout.chapter_top_bar, this, true);
		bookmarkButton = (ImageButton) rootView.findViewById(R.id.btn_bookmark);
		searchButton = (ImageButton) rootView.findViewById(R.id.btn_search);
		nextButton = (ImageButton) rootView.findViewById(R.id.btn_next);
		previousButton = (ImageButton) rootView.findViewById(R.id.btn_previous);
		monochromeButton = (ImageButton) rootView.findViewById(R.id.btn_monochrome);
		chakuraChargeButton = (ImageButton) rootView.findViewById(R.id.btn_chakura_charge) ;
		minigameButton = (ImageButton) rootView.findViewById(R.id.btn_open_minigame);
		readSwitch= (SwitchCompat) rootView.findViewById(R.id.switch_status);
		// Checked is the default until setManager restores the saved state. The listener is
		// attached later, in setupSwitchListener, so this call fires no callback.
		readSwitch.setChecked(true);

		completeReadingText = (TextView) rootView.findViewById(R.id.tv_complete_reading);

		bookmarkButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		previousButton.setOnClickListener(this);
		monochromeButton.setOnClickListener(this);
		chakuraChargeButton.setOnClickListener(this);
		minigameButton.setOnClickListener(this);

		setupSwitchListener();

		String chapterCountFormat = getContext().getString(R.string.count_chapter);
		// Before any count is known, the label is formatted with zero for both the current and the
		// total value.
		String chapterCountString = String.format(chapterCountFormat, 0, 0).toString();
		completeReadingText.setText(chapterCountString);
	}

	public void setManager(MGDatabaseManager databaseManager) {

		this.databaseManager = databaseManager;
		// Color mode is chosen only when the stored string is exactly "false". A missing value, an
		// empty value or any other value selects monochrome.
		if (!TextUtils.isEmpty(this.databaseManager.getStringPreference("IS_LAST_WORK_TOKEN_COLOR"))
				&& this.databaseManager.getStringPreference("IS_LAST_WORK_TOKEN_COLOR").equals("false")) {
			monoColorEnabled = false;
		} else {
			monoColorEnabled = true;
		}

		// setMono writes the chosen mode back as MONO_COLOR, which is a different key from the one
		// just read.
		setMono(monoColorEnabled);

		// Read Switch Position
		boolean status = this.databaseManager.getBooleanPreference("SWITCH_KEY_SHOW_READ_CONTENT", true);
		readSwitch.setChecked(status);
	}

	public final void updateChapterCount(final String current, final String total) {
		// The update is posted to the label's message queue, so callers on any thread get the
		// formatting and setText done on the UI thread.
		completeReadingText.post(new Runnable() {
			@Override
			public void run() {
				String chapterCountFormat = getContext().getString(R.string.count_chapter);
				String chapterCountString = String.format(chapterCountFormat, current, total).toString();
				completeReadingText.setText(chapterCountString);
			}
		});
	}

	private void setupSwitchListener()
	{
		readSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// With no listener set, a toggle sends no event and is not saved to preferences.
				if(clickListener!=null){
					clickListener.onShowReadChanged(isChecked);
					ChapterbarView.sendEvent("list_action", "switch_show_already_read", String.valueOf(isChecked));
					//ON/OFF 状態の保存
					if(databaseManager!= null){
						databaseManager.putBooleanPreference("SWITCH_KEY_SHOW_READ_CONTENT", isChecked);
					}
				}
			}
		});
	}

	public final boolean isReadSwitchChecked() {
		if (this.readSwitch == null) {
			// Before the view is built, this reports true, the same as the switch's default.
			return true;
		}
		return this.readSwitch.isChecked();
	}



	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_bookmark:
				if (clickListener != null) {
					clickListener.onBookmarkClick();
				}
				break;
			case R.id.btn_search:
				ChapterbarView.sendEvent("show_view", "search", null);
				// The search button opens the special_collection_url resource with the header
				// hidden and the external interface enabled. It does not go through the listener.
				String specialcollectionurl = getResources().getString(R.string.special_collection_url);
				Bundle searchBundle = new Bundle();
				searchBundle.putBoolean("withoutHeader", true);
				searchBundle.putBoolean("useExtInterface", true);
				BrowserStarter.startDefaultBrowser(getContext(), specialcollectionurl, searchBundle);
				break;
			case R.id.btn_next:
				if (clickListener != null) {
					clickListener.onNextClick();
				}
				break;
			case R.id.btn_previous:
				if (clickListener != null) {
					clickListener.onPreviousClick();
				}
				break;
			case R.id.btn_monochrome:
				if (clickListener != null) {
					clickListener.onMonochromeClick();
				}
				break;
			case R.id.btn_chakura_charge:
				if (clickListener != null) {
					clickListener.onChakuraChargeClick();
				}
				break;
			case R.id.btn_open_minigame:
				// The minigame button uses the same browser flags as search but logs a get_coin
				// event.
				sendEvent("get_coin", "get_coin_once_a_day", null);
				String minigameUrl = getResources().getString(R.string.minigame_url);
				Bundle minigameBundle = new Bundle();
				minigameBundle.putBoolean("withoutHeader", true);
				minigameBundle.putBoolean("useExtInterface", true);
				BrowserStarter.startDefaultBrowser(getContext(), minigameUrl, minigameBundle);
				break;
		}
	}

	public void setmOnClickChapterBar(OnClickChapterBar onClicListener) {
		clickListener = onClicListener;
	}

	/**
	 * Enable Mono Color
	 */
	public void setMono(boolean monoColor) {
		// Stores the mode as the string "true" or "false" and swaps the icon. databaseManager must
		// already be set.
		if (monoColor) {
			this.databaseManager.putStringPreference("MONO_COLOR", "true");
			monochromeButton.setImageResource(R.drawable.top_menu_ic_monochrome);
		} else {
			this.databaseManager.putStringPreference("MONO_COLOR", "false");
			monochromeButton.setImageResource(R.drawable.top_menu_ic_color);
		}
		monoColorEnabled = monoColor;
	}

	public void setVisibleAdstir(boolean isOpen) {
		adstirVisible = isOpen;
		if (clickListener != null) {
			clickListener.onAdstirVisibilityChanged(adstirVisible);
		}
	}

	public enum StatusChapter {
		TOP, CENTER, BOTTOM, OTHER, TOP_ALL, TOP_CHAPTER
	}

	/**
	 * TOP disables previous, BOTTOM disables next, CENTER enables both and OTHER disables both.
	 * TOP_ALL and TOP_CHAPTER change only the previous button and leave next as it was.
	 */
	public final void setChapterStatus(StatusChapter type) {
		switch (type) {
			case TOP:
				nextButton.setImageResource(R.drawable.top_menu_ic_next);
				previousButton.setImageResource(R.drawable.top_menu_ic_back);
				nextButton.setEnabled(true);
				previousButton.setEnabled(false);
				break;
			case CENTER:
				nextButton.setImageResource(R.drawable.top_menu_ic_next);
				previousButton.setImageResource(R.drawable.top_menu_on_ic_back);
				nextButton.setEnabled(true);
				previousButton.setEnabled(true);
				break;
			case BOTTOM:
				nextButton.setImageResource(R.drawable.top_menu_off_ic_next);
				previousButton.setImageResource(R.drawable.top_menu_on_ic_back);
				nextButton.setEnabled(false);
				previousButton.setEnabled(true);
				break;
			case OTHER:
				nextButton.setImageResource(R.drawable.top_menu_off_ic_next);
				previousButton.setImageResource(R.drawable.top_menu_ic_back);
				nextButton.setEnabled(false);
				previousButton.setEnabled(false);
				break;
			case TOP_ALL:
				previousButton.setImageResource(R.drawable.top_menu_ic_back);
				previousButton.setEnabled(false);
				break;
			case TOP_CHAPTER:
				previousButton.setImageResource(R.drawable.top_menu_on_ic_back);
				previousButton.setEnabled(true);
				break;
		}
	}

	public interface OnClickChapterBar {
		void onBookmarkClick();
		void onShowReadChanged(boolean isChecked);
		void onMonochromeClick();
		void onAdstirVisibilityChanged(boolean isShow);
		void onPreviousClick();
		void onNextClick();
		void onChakuraChargeClick();
	}

	/**
	 * アナリティクス送信
	 * @param action
	 * @param label
	 * @param value
	 */
	private static void sendEvent( String action , String label, String value) {
		// The last three analytics arguments are always null.
		AnalyticsConfig.getAnalyticsAction().sendEvent(action, label, value, null, null, null);
	}

	public void setEnableMonoColorBtn(boolean enable, boolean isMonochrome) {
		monochromeButton.setEnabled(enable);
		// Enabling and visibility are set independently. INVISIBLE still keeps the button's space
		// in the bar.
		monochromeButton.setVisibility(isMonochrome ? View.VISIBLE : View.INVISIBLE);
	}
}
