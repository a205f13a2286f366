/*
 * Shows a viewer's settings as a stack of pages built from the XML resource passed in the "data"
 * extra, either full screen or as a centred dialog over the reader. loadPage walks that XML once,
 * creating one widget per known tag and nesting it in the list of the SettingPage that encloses
 * it. showPage inflates a page, lays it out over the others and appends it to widgetStack; the
 * back key, the image picker result and selector choices remove the top page again. Widgets read
 * and write the shared PublisPreferenceManager, and some defer their writes to restoreValue, which
 * runs when a page is popped by the back key and for the whole tree in onDestroy, before the
 * manager's save. A broadcast receiver shows or dismisses a loading dialog and closes the screen
 * on reader events.
 */
package com.talbeza.android.sh_naruto.viewer.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore.MediaColumns;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.preference.PublisPreferenceManager;
import com.talbeza.android.sh_naruto.util.BookInfoUtils;
import com.talbeza.android.sh_naruto.viewer.ibunko.DownloadFont;
import com.talbeza.android.sh_naruto.viewer.ibunko.ReaderActivity;
import com.talbeza.android.sh_naruto.viewer.ibunko.ReaderUtils;
import com.talbeza.android.sh_naruto.viewer.magazine.MGViewerActivity;
import com.talbeza.android.sh_naruto.widget.TapAreaIndicator;
import com.talbeza.android.sh_naruto.widget.TempCustomListView;
import com.talbeza.android.util.ScreenUtils;
import com.talbeza.android.widget.SizeChangeCatchableLinearLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ビューワ設定画面クラス
 */
public class SettingViewerActivity extends CustomActivity {
	@SuppressWarnings("unused") final String TAG = "SettingViewerActivity";
	/**
	 * Put into the saved state only when recreation is caused by rotation; onCreate then blocks
	 * touches for 500 ms if the source is a ReaderActivity.
	 */
	final String ORIENTATION_CHANGED_KEY = "orientation_changed";
	/**
	 * Carries changedToOtherApp across recreation so the next onResume still calls
	 * ViewerUtil.onResumeViewer.
	 */
	final String CHANGED_TO_OTHER_APP_KEY = "changed_to_other_app";

	/**
	 * Id of the settings XML for the root page, from the "data" extra; also compared with known
	 * ids to pick dialog resizing, the brightness key and the font index mappings.
	 */
	int settingsResId;

	/**
	 * Pages currently shown, in the order opened: showPage appends and popPage removes, so the
	 * last element is the visible page and the first is the root.
	 */
	private LinkedList<SettingBaseWidget> widgetStack = null;
	/**
	 * Outermost page returned by loadPage; it owns the whole widget tree, so onDestroy runs
	 * restoreValue and release through it.
	 */
	private SettingBaseWidget rootWidget;

	/**
	 * Static like touchBlocked, so any instance's delayed post clears the shared flag.
	 */
	private static final Runnable unblockTouchRunnable = new Runnable() {
		@Override
		public final void run() {
			touchBlocked = false;
		}
	};
	/**
	 * The no-argument Handler binds to the looper of the thread that initialises this class; the
	 * delayed unblock runs there.
	 */
	private static final Handler handler = new Handler();
	/**
	 * While true, dispatchTouchEvent drops every touch event; set in onCreate after a rotation and
	 * cleared 500 ms later.
	 */
	private static boolean touchBlocked = false;

	/**
	 * Singleton fetched in onCreate; all widgets read, write and observe settings through it.
	 */
	PublisPreferenceManager preferenceManager = null;
	/**
	 * Screen that opened the settings, set through setSourceActivity before this activity starts;
	 * it chooses which window brightness changes go to, whether change messages are sent and how
	 * the tap-area indicator is oriented.
	 */
	private static CustomActivity sourceActivity = null;
	public static void setSourceActivity(CustomActivity activity) {
		sourceActivity = activity;
	}

	private BookInfoUtils.FileMode fileMode = null;
	/**
	 * Must equal the request code used by SettingSelector when it opens the image picker, because
	 * onActivityResult only saves the picked path for this code.
	 */
	private final int PICK_IMAGE_REQUEST_CODE = 0x1100;

	// ダイアログのサイズ設定用
	private final float dialogWidthRatio = 0.8f;
	/**
	 * Applied as the window alpha in dialog mode; the width ratio above scales the shorter screen
	 * side in showAsDialog.
	 */
	private final float dialogAlpha = 0.9f;
	
	/**
	 * True after a pause that was neither rotation nor finishing; the next onResume then calls
	 * ViewerUtil.onResumeViewer and clears it.
	 */
	private boolean changedToOtherApp = false;
	/**
	 * From the "asDialog" extra; besides the window setup it makes font choices go through the
	 * font download check in saveValueAndNotify.
	 */
	private boolean asDialog = false;
	/**
	 * loadPage drops the sound checkbox unless this is true; it is forced true whenever the screen
	 * is not a dialog.
	 */
	private boolean showSoundSettings = false;

	/**
	 * Non-null only while the loading progress is shown; the receiver refuses a second dialog and
	 * SettingInitializer ignores clicks while it is set.
	 */
	private MGDialogManager dialogManager = null;
	
	/** ルートレイアウト */
	private FrameLayout rootFrame = null;
	/** タップ領域表示コンテナ */
	private FrameLayout tapAreaFrame = null;
	/**
	 * Frame the TapAreaIndicator draws into; the indicator below is created lazily by sliders and
	 * the initializer and dropped in onPause.
	 */
	private LinearLayout tapAreaIndicatorFrame = null;
	private TapAreaIndicator tapAreaIndicator = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// getExtras() must be non-null; getInt returns 0 when "data" is absent, which loadPage
		// would then try to open as an XML resource.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		settingsResId = extras.getInt("data");
		asDialog = extras.getBoolean("asDialog", false);
		showSoundSettings = extras.getBoolean("SHOW_SOUND_SETTINGS", false);
		fileMode = (BookInfoUtils.FileMode)intent.getSerializableExtra("FILE_MODE");
		if (fileMode == null) {
			fileMode = BookInfoUtils.FileMode.FILEMODE_AOZORA;
		}

		// Window features and attributes are changed before super.onCreate and setContentView
		// because requestFeature must run before any content is set.
		if (asDialog == true) {
			getWindow().requestFeature(android.view.Window.FEATURE_NO_TITLE);
			WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
			layoutParams.alpha = dialogAlpha;
			getWindow().setAttributes(layoutParams);
			// SYSTEM_UI_FLAG_FULLSCREEN is only available from API level 16.
			if (Build.VERSION.SDK_INT >= 16) {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
			}
		} else {
			showSoundSettings = true;
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_viewer_activity);
		rootFrame = findViewById(R.id.setting_viewer_activity);
		tapAreaFrame = findViewById(R.id.reader_tap_area);
		
		tapAreaIndicatorFrame = findViewById(R.id.tap_area_indicator);
		
		// 背景をタップしたら閉じる
		rootFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// showAsDialog makes each page consume its own touches, so only taps outside the
				// page reach this listener and close the screen.
				finish();
				return;
			}
		});

		// Only recreation restores these; removeCallbacks first keeps a single pending unblock, so
		// the block lasts 500 ms from the latest rotation.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(ORIENTATION_CHANGED_KEY) == true && sourceActivity instanceof ReaderActivity) {
				// 画面回転直後はタッチを一時的にブロックする
				touchBlocked = true;
				handler.removeCallbacks(unblockTouchRunnable);
				handler.postDelayed(unblockTouchRunnable, 500);
			}
			changedToOtherApp = savedInstanceState.getBoolean(CHANGED_TO_OTHER_APP_KEY, false);
		}

		widgetStack = new LinkedList<SettingBaseWidget>();

		preferenceManager = PublisPreferenceManager.getInstance();
		if (preferenceManager == null) {
			throw new RuntimeException("SettingViewerActivity:PublisPreferenceManager couldn't create");
		}

		// Brightness handled through the manager targets the reader's window when there is a
		// source; onDestroy clears this reference.
		if (sourceActivity != null) {
			preferenceManager.window = sourceActivity.getWindow();
		} else {
			preferenceManager.window = getWindow();
		}
		// loadPage builds the whole tree; showPage then inflates the root, lays it out and makes
		// it the first stack entry.
		rootWidget = loadPage(settingsResId);

		((SettingPage)rootWidget).showPage();

		if (asDialog) {// 設定タイプごとにサイズを調整
			// For these four layouts the page is laid out again as a dialog each time its size
			// changes.
			if (settingsResId == R.xml.setting_comic_top
					|| settingsResId == R.xml.setting_viewer_epub_fixedlayout_top
					|| settingsResId == R.xml.setting_viewer_omf_advanced_top
					|| settingsResId == R.xml.setting_viewer_pdf_top) {
				// サイズが変わったらダイアログとして表示し直す
				((SizeChangeCatchableLinearLayout)((SettingPage)rootWidget).pageView).setOnSizeChangedListener(new SizeChangeCatchableLinearLayout.OnSizeChangedListener() {
					@Override
					public final void onSizeChanged() {
						View pageView = ((SettingPage)rootWidget).pageView;
						showAsDialog(pageView);
					}
				});
			}
		}
		// Registered with the reader's action filter for the activity's lifetime and unregistered
		// in onDestroy.
		this.registerReceiver(readerStateReceiver, ReaderActivity.createActionFilter());
	}

	/**
	 * Detaches the page view, sizes it to 80% of the shorter display side, centres it and re-adds
	 * it last to rootFrame so it draws above earlier pages.
	 */
	private void showAsDialog(final View pageView) {
		// ダイアログサイズを変更する
		ViewGroup dialog = ((ViewGroup)pageView.getParent());
		// addView fails for a view that already has a parent, so the page is removed first; this
		// also lets a page already shown be moved back to the top.
		if (dialog != null) {
			dialog.removeView(pageView);
		}
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// scaledDensity is multiplied and then divided, so it cancels; e.g. a 1080 x 1920 display
		// gives 1080 * 0.8 = 864 px wide.
		float width = displayMetrics.widthPixels < displayMetrics.heightPixels?
				displayMetrics.widthPixels * displayMetrics.scaledDensity * dialogWidthRatio / displayMetrics.scaledDensity:
					displayMetrics.heightPixels * displayMetrics.scaledDensity * dialogWidthRatio / displayMetrics.scaledDensity;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)width, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = android.view.Gravity.CENTER;
		pageView.setLayoutParams(params);
		// 背面をクリックされないようにする
		pageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming every touch keeps taps on the page from reaching rootFrame's click
				// listener, which would close the screen.
				return true;
			}
		});
		rootFrame.addView(pageView);
		
		// The tap-area frame is raised after the page is added so the indicator stays drawn above
		// it.
		tapAreaFrame.bringToFront();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only a return from another app runs the viewer resume hook; the flag is cleared so
		// ordinary resumes skip it.
		if (changedToOtherApp == true) {
			ViewerUtil.onResumeViewer(this);
			changedToOtherApp = false;
		}
	}

	@Override
	public void onPause() {
		// The indicator is dropped so the next slider or initializer use creates a fresh one.
		if (tapAreaIndicator != null) {
			tapAreaIndicator.hide();
			tapAreaIndicator = null;
		}
		
		super.onPause();
		// 画面回転・終了以外（他アプリへの切り替え）の場合のみ処理する
		if(!isConfigurationChanging() && !isFinishing()) {
			// isConfigurationChanging checks only the orientation bit, so every other pause that
			// isn't finishing counts as leaving for another app.
			ViewerUtil.onPauseViewer(this, false);
			changedToOtherApp = true;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed () {
		super.onBackPressed();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// ページの準備ができていない場合は何もしない
			if (sourceActivity instanceof ReaderActivity) {
				// While the reader's page isn't ready the back key is consumed and nothing is
				// popped.
				ReaderActivity r = (ReaderActivity)sourceActivity;
				if (!r.isPageViewReady()) {
					return true;
				}
			}
			// peek() on a LinkedList reads the head, the root page, while the page handled below
			// is getLast(), the visible one.
			if (widgetStack.peek() instanceof SettingPage == false) break;
			SettingPage settingPage = (SettingPage)widgetStack.getLast();
			boolean ret = settingPage.onKey(settingPage.pageView, keyCode, event);

			// onKey has already popped the page; restoreValue then saves whatever its widgets
			// deferred.
			settingPage.restoreValue();
			return ret;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onActivityResult(int reqestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && reqestCode == PICK_IMAGE_REQUEST_CODE) {
			try {
				Uri uri = data.getData();
				// The projection order makes column 0 the file path that is stored below.
				Cursor cursor = managedQuery(
						uri,
						new String[] {
								MediaColumns.DATA, MediaColumns.DISPLAY_NAME
						},
						null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					String filepath = cursor.getString(0);
					// 選択された画像のパスをプリファレンスに保存
					preferenceManager.setValue(R.string.setting_key_background, filepath);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Runs for every result, including cancel and other codes, so the top page closes, or the
		// screen finishes when only the root is left.
		popPage();
	}

	@Override
	public void onDestroy () {
		super.onDestroy();

		// Deferred values are written before save() persists the manager; release runs later
		// because it removes slider observers and drops contexts.
		rootWidget.restoreValue();
		preferenceManager.save();

		widgetStack.clear();
		widgetStack = null;

		rootWidget.release();
		rootWidget = null;

		preferenceManager.window = null;
		
		if (readerStateReceiver != null) {
			unregisterReceiver(readerStateReceiver);
			readerStateReceiver = null;
		}
		if (dialogManager != null) {
			dialogManager.dismissProgress();
			dialogManager = null;
		}
	}

	@Override
	protected void onSaveInstanceState (Bundle outState) {
		// Marks the state as a rotation only when not finishing and the orientation is changing;
		// otherwise a stale mark from earlier is removed.
		if (!isFinishing() && (getChangingConfigurations() & ActivityInfo.CONFIG_ORIENTATION) > 0) {
			outState.putBoolean(ORIENTATION_CHANGED_KEY, true);
		} else {
			// 画面回転以外の場合は、ORIENTATION_CHANGEDは持ち越さない。
			outState.remove(ORIENTATION_CHANGED_KEY);
		}
		// 画面回転以外の場合は他アプリへの切り替えとみなす
		if (isConfigurationChanging() == false){
			// Any save that isn't for rotation counts as leaving for another app, so the flag is
			// saved true.
			changedToOtherApp = true;
		}
		outState.putBoolean(CHANGED_TO_OTHER_APP_KEY, changedToOtherApp);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// 画面回転直後はタッチイベントを破棄する
		if (touchBlocked == true) {
			// Returning true consumes the event, so nothing under the window sees it while
			// blocked.
			return true;
		}else{
			return super.dispatchTouchEvent(event);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Only the comic top page is laid out again on each focus change, both gain and loss.
		if (asDialog) {
			if (settingsResId == R.xml.setting_comic_top) {
				View pageView = ((SettingPage)rootWidget).pageView;
				showAsDialog(pageView);
			}
		}
	}
	
	private boolean isConfigurationChanging(){
		// Only the orientation bit counts; other configuration changes report false.
		return (getChangingConfigurations() & ActivityInfo.CONFIG_ORIENTATION) > 0; 
	}
	
	/**
	 * Removes the top page and shows the one below; with one page or none left it finishes the
	 * screen and clears changedToOtherApp.
	 */
	private void popPage() {
		int top = widgetStack.size();
		if(top <= 1) {
			changedToOtherApp = false;
			finish();
			return;
		}

		// With stack [root, sub] of size 2, oldWidget is root at index 0 and topWidget is sub at
		// index 1; root is moved back to the top and scrolled to its first row before sub's view
		// is removed.
		SettingBaseWidget oldWidget = widgetStack.get(top - 2);
		SettingBaseWidget topWidget = widgetStack.get(top - 1);

		SettingPage newPage = (SettingPage)oldWidget;
		showAsDialog(newPage.pageView);

		// 戻り先ページのリストを先頭に戻す
		FrameLayout frame = (FrameLayout)newPage.pageView.findViewById(R.id.setting_preference_contents);
		for (int i =0; i < frame.getChildCount(); i++) {
			if (frame.getChildAt(i) instanceof ListView) {
				((ListView)frame.getChildAt(i)).setSelection(0);
			}
		}
		// The popped page stays in its parent's adapter, so opening it again runs showPage and
		// inflates a new view.
		rootFrame.removeView(((SettingPage)topWidget).pageView);
		widgetStack.remove(topWidget);
	}


	private SettingPage loadPage(int resid) {
		// リソースからXmlPullParserオブジェクトを取得
		XmlResourceParser xml = getResources().getXml(resid);
		// cur is the page whose list receives new widgets; itemstack holds the enclosing pages.
		SettingBaseWidget cur = null;

		try {
			Stack<SettingBaseWidget> itemstack = new Stack<SettingBaseWidget>();
			while (true) {
				int type = xml.next();
				// getName() is null for text and document events, so name is only used in the tag
				// branches.
				String name = xml.getName();
				SettingBaseWidget item = null;

				if (type == XmlPullParser.END_DOCUMENT) {
					break;
				} else if(type == XmlPullParser.START_TAG) {
					AttributeSet attrs = Xml.asAttributeSet(xml);

					if (name.equals("SettingPage")) {
						item = new SettingPage(this, attrs);
					} else if (name.equals("SettingSlider")) {
						item = new SettingSlider(this, attrs);
					} else if (name.equals("SettingToggles")) {
						item = new SettingToggles(this, xml);
					} else if (name.equals("SettingSelector")) {
						item = new SettingSelector(this, xml);
						// The font-size-percent selector is still built, which consumes its item
						// tags, and then discarded so it never appears.
						if (item.keyResId == R.string.setting_key_fontsize_percent) {
							item = null;
						}
					} else if (name.equals("SettingInitializer")) {
						item = new SettingInitializer(this, xml);
					} else if (name.equals("SettingCheckbox")) {
						item = new SettingCheckbox(this, xml);
						// The sound checkbox is dropped when showSoundSettings is false.
						if (item.keyResId == R.string.setting_key_sound && !showSoundSettings) {
							item = null;
						}
					} else {
						continue;
					}

					if (item == null) {
						continue;
					}
					// cur is null only for the outermost page, which has no parent list to join.
					if (cur != null) {
						SettingPage curPage = (SettingPage)cur;
						if(item != null) {
							curPage.listAdapter.items.add(item);
						}
					}

					// Only pages become containers; other widgets are leaves, and Selector and
					// Toggles have already read their own child tags.
					if (name.equals("SettingPage")) {
						itemstack.push(item);
						cur = item;
					}

				} else if (type == XmlPullParser.END_TAG) {
					if (name.equals("SettingPage")) {
						// For <SettingPage A><SettingPage B/></SettingPage>: end of B pops B and
						// peek gives A; end of A pops A, peek throws on the empty stack, and cur
						// stays A, which is returned.
						cur = itemstack.pop();
						// curが最上位になるとEmptyStackException発生。
						try {
							cur = itemstack.peek();
						} catch (EmptyStackException e) {
						}
					}
				}
			}
		} catch (XmlPullParserException e) {
			Log.e("PUBLIS", "XmlPullParserException :" + e.getMessage());
		} catch (IOException e) {
			Log.e("PUBLIS", "IOException :" + e.getMessage());
		}

		// On a parse error the error is logged and whatever cur holds at that point is returned.
		xml.close();
		return (SettingPage)cur;
	}

	/**
	 * 下位の設定項目をListViewで表示するページ
	 */
	class SettingPage extends SettingBaseWidget
	implements View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener {
		/**
		 * Child widgets in XML order, filled by loadPage and shown as this page's list rows.
		 */
		SettingViewListAdapter listAdapter = null;
		public SettingPage(Context context, AttributeSet attrs) {
			super(context, attrs);
			listAdapter = new SettingViewListAdapter();
		}
		/**
		 * Root view inflated by showPage; null before the page is first shown and after release.
		 */
		View pageView = null;

		/**
		 * Reached through the parent page's onItemClick when this page's row is tapped, and opens
		 * the page.
		 */
		@Override public void onClick(View v) {
			showPage();
		}

		/**
		 * Inflates a new page view on each call and pushes this page, so every open adds a stack
		 * entry.
		 */
		protected final boolean showPage() {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			SizeChangeCatchableLinearLayout r =
				(SizeChangeCatchableLinearLayout)inflater.inflate(R.layout.setting_preference_screen_on_viewer, null);

			if(r == null) {
				return false;
			}
			// タイトルを設定
			TextView title = r.findViewById(android.R.id.title);
			if(title != null) {
				title.setText(this.title);
			}

			// メイン部　アタッチ
			FrameLayout contents = (FrameLayout)r.findViewById(R.id.setting_preference_contents);
			if (contents == null) {
				throw new RuntimeException("SettingViewerActivity : showView() couldn't find \"setting_preference_contents\"");
			}

			View list = inflater.inflate(R.layout.setting_listview, null);
			if(list == null) {
				throw new RuntimeException("SettingViewerActivity : showView() couldn't inflate \"setting_listview\"");
			}

			((ListView)list).setDivider(null);

			// A page whose only child is a selector lists the selector's options directly, and
			// choosing one saves it and goes back.
			if(listAdapter.getCount() == 1 && listAdapter.getItem(0) instanceof SettingSelector) {
				// アイテムがSettingSelectorひとつだけの場合は
				// SettingSelectorの項目を直接ListViewに表示する
				SettingSelector s = (SettingSelector)listAdapter.getItem(0);
				s.attachList((ListView)list);
				// selectedIndex must be set before the list draws so the chosen option gets the
				// checked radio.
				s.syncSelection();
			} else {
				attachList((ListView)list);
			}

			contents.addView(list);

			// フッタのバックボタンを押した時に前画面に戻れるように設定
			View back_button = r.findViewById(R.id.setting_preference_screen_back_button);
			// The footer button calls the activity's onBackPressed, which here only defers to the
			// platform default and does not go through popPage.
			back_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});

			pageView = r;

			// Attaching through showAsDialog places the new page above those already shown.
			showAsDialog(pageView);

			widgetStack.add(this);
			return true;
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only ACTION_UP is handled; on KEY_UP every key is consumed and only back pops the
			// page.
			if(event.getAction() != KeyEvent.ACTION_UP) {
				return false;
			}

			// 戻るキーで前画面に戻る
			if(keyCode == KeyEvent.KEYCODE_BACK) {
				popPage();
			}

			return true;
		}

		private void attachList(ListView list) {
			list.setOnItemClickListener(this);
			list.setAdapter(listAdapter);
		}

		/**
		 * Row for a subpage in its parent's list; the arrow is added only when a new row is
		 * inflated, so recycled rows don't collect extra arrows.
		 */
		@Override
		public final View createView(View convertView) {
			View view = convertView;
			if (view == null) {
				view = inflateLayout(R.layout.setting_page_item);
				view.findViewById(R.id.setting_pageitem_frame);
				LinearLayout frame = view.findViewById(R.id.setting_page_child_frame_right);
				if (frame != null) {
					// 下位ページがあることを示す矢印
					ImageView arrow = new ImageView(context);
					arrow.setBackgroundResource(R.drawable.productslist_arrow);
					frame.addView(arrow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
			}

			TextView title = view.findViewById(android.R.id.title);
			if (title != null) {
				title.setText(this.title);
			}
			return view;
		}

		/**
		 * Forwards the tap to the widget; only SettingPage overrides onClick, so other enabled
		 * rows do nothing here.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			((SettingBaseWidget)parent.getItemAtPosition(position)).onClick(view);
		}

		/**
		 * Recurses through subpages, so calling it on the root saves every deferred value in the
		 * tree.
		 */
		@Override
		public final void restoreValue() {
			int count = listAdapter.getCount();
			for (int i = 0; i < count; i++) {
				((SettingBaseWidget)listAdapter.getItem(i)).restoreValue();
			}
		}

		/**
		 * Children are released before the adapter is dropped; releasing sliders also removes them
		 * as manager observers.
		 */
		@Override
		public final void release() {
			int count = listAdapter.getCount();
			for (int i = 0; i < count; i++) {
				((SettingBaseWidget)listAdapter.getItem(i)).release();
			}
			listAdapter = null;
			if (pageView != null) {
				((FrameLayout)pageView.findViewById(R.id.setting_preference_contents)).removeAllViews();
			}
			pageView = null;
			super.release();
		}

		class SettingViewListAdapter extends BaseAdapter {
			final ArrayList<SettingBaseWidget> items;
			public SettingViewListAdapter() {
				items = new ArrayList<SettingBaseWidget>();
			}

			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			/**
			 * VIEWTYPE_MAX has ordinal 6, one type per widget class listed before it, so a
			 * recycled row handed to createView always came from the same widget class.
			 */
			@Override
			public int getViewTypeCount() {
				// 取りうるViewTypeの総数
				return WidgetViewType.VIEWTYPE_MAX.ordinal();
			}

			@Override
			public int getItemViewType(int position) {
				// WidgetのViewTypeを返す
				return WidgetViewType.typeOf(items.get(position)).ordinal();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Each slider gets a weak reference to the list, used to set wrapContentEnabled
				// while its bar is touched; the parent must be a TempCustomListView.
				SettingBaseWidget w = items.get(position);
				if (w instanceof SettingSlider) {
					((SettingSlider)w).listRef = new WeakReference<TempCustomListView>((TempCustomListView)parent);
				}
				return w.createView(convertView);
			}

			@Override
			public boolean isEnabled(int position) {
				return items.get(position).isEnabled();
			}

			/**
			 * false makes the ListView ask isEnabled for each row, so rows that return false can't
			 * be tapped.
			 */
			@Override
			public boolean areAllItemsEnabled() {
				return false;
			}
		}
	}


	class SettingBaseWidget {
		View view = null;
		Context context = null;
		/**
		 * Resource id of the preference key from android:key; stays 0 when the tag has no key.
		 */
		int keyResId = 0;
		String title = null;
		String summary = null;

		public SettingBaseWidget(Context context, AttributeSet attrs) {
			this.context = context;
			readAttributes(attrs);
		}

		/**
		 * セッティング画面リスト項目用のViewを返す。継承してサブクラスで実装する。
		 * convertViewがnullでない場合のみ再利用していい。
		 * @param convertView 再利用できるかもしれないView
		 * @return 画面項目View
		 */
		public View createView(View convertView) {
			return view;
		}

		/**
		 * Fills title and summary when the inflated layout has those ids.
		 */
		protected final View inflateLayout(int resource) {
			LayoutInflater infrator =
				(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = infrator.inflate(resource, null);
			TextView tv = view.findViewById(android.R.id.title);
			if (tv != null)
				tv.setText(title);

			tv = view.findViewById(android.R.id.summary);
			if (tv != null)
				tv.setText(summary);

			return view;
		}

		/**
		 * TypedArray indexes follow attrIDs, so 1 is title, 2 key and 3 summary; android:text at
		 * index 0 is requested but not read.
		 */
		private void readAttributes(AttributeSet attrs) {
			final int [] attrIDs = new int [] {
					android.R.attr.text,
					android.R.attr.title,
					android.R.attr.key,
					android.R.attr.summary
			};

			TypedArray a = context.obtainStyledAttributes(attrs, attrIDs);
			int n = a.getIndexCount();
			for(int i = 0; i < n; i++) {
				final int index = a.getIndex(i);

				switch(index) {

				case 1:
					title = a.getString(index);
					break;

				case 2:
					keyResId = a.getResourceId(index, 0);
					break;

				case 3:
					summary = a.getString(index);
					break;
				}
			}
			a.recycle();
		}

		/**
		 * Resources.parseBundleExtra reads the tag's own android:name and android:value pair into
		 * the Bundle; null is returned when it throws XmlPullParserException.
		 */
		final Bundle parseBundle(String tagname, AttributeSet attrs) {
			Bundle result = new Bundle();
			try {
				context.getResources().parseBundleExtra(tagname, attrs, result);
			} catch (XmlPullParserException e) {
				result = null;
			}

			return result;
		}

		/**
		 * Returns null for null attributes; callers recycle the returned array.
		 */
		final TypedArray obtainTypedArray(AttributeSet attrs, final int[] idsField) {
			if(attrs == null) {
				return null;
			}

			return context.obtainStyledAttributes(attrs, idsField);
		}

		protected final void saveValue(Object value) {
			saveValueAndNotify(value, true);
		}
		
		/**
		 * Every non-font write here also reaches the reader when notifyChange is true and the
		 * source is a ReaderActivity.
		 */
		protected final void saveValueAndNotify(Object value, boolean notifyChange) {
			
			// In dialog mode the font key is stored as an int, where 2 means gothic and anything
			// else mincho. If the fonts are not all installed, a download dialog is shown first
			// and the value is stored only on result 0. Results 1 and -101 end silently, and any
			// other result shows an error toast.
			if (asDialog == true && keyResId == R.string.setting_key_font) {
				// value.toString() must parse as an int, so the font value is an Integer or a
				// numeric string.
				final int parseInt = Integer.parseInt(value.toString());
				final DownloadFont.TYPE fontType = toFontType(parseInt);
				final Object fontArchivePath = DownloadFont.FONT_ARCHIVE_PATH;
				final BookInfoUtils.FileMode mode = fileMode;
				DownloadFont dnf = new DownloadFont(context, fontType);
				if (dnf.isAllFontsInstalled() == false) {
					// The orientation stays fixed from showing the download dialog until onResult
					// unlocks it.
					setOrientationLock(true);
					dnf.showDownloadDialog(new DownloadFont.OnDownloadListener() {
						@Override
						public final void onResult(int result) {
							setOrientationLock(false);
							if (result == 0) {
								preferenceManager.setValue(keyResId, parseInt);
							} else if (result != 1 && result != -101) {
								Toast.makeText(context, R.string.dnfont_error, Toast.LENGTH_SHORT).show();
							}
						}
					});
					// The value is then written only inside onResult, and this path skips the
					// reader notification below.
					return;
				}
				// フォントがインストール済みの場合はそのまま保存
				preferenceManager.setValue(keyResId, parseInt);
			} else if (keyResId >= 0) {
				preferenceManager.setValue(keyResId, value);
			}
			
			// Sends what=10 to the reader's messageHandler; sliders saving on every progress step
			// pass false so nothing is sent per step.
			if (sourceActivity instanceof ReaderActivity && notifyChange) {
				((ReaderActivity)sourceActivity).messageHandler.sendEmptyMessage(10);
			}
		}

		/**
		 * Locks to landscape when the current configuration is landscape and to portrait for
		 * anything else; unlocking requests SCREEN_ORIENTATION_UNSPECIFIED.
		 */
		private void setOrientationLock(boolean lock) {
			CustomActivity cx = (CustomActivity)context;
			if (lock == true) {
				int orientation = cx.getResources().getConfiguration().orientation;
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					cx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					cx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			} else {
				cx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}
		
		private DownloadFont.TYPE toFontType(int index) {
			return index == 2 ? DownloadFont.TYPE.GOTHIC : DownloadFont.TYPE.MINCHO;
		}

		/**
		 * Parses the stored value's string form, so the stored value must print as an int; a
		 * negative key gives 0.
		 */
		protected final int getIntValue() {
			if(keyResId < 0) {
				return 0;
			}
			return Integer.parseInt(preferenceManager.getValue(keyResId).toString());
		}

		/**
		 * Drops the context; SettingSlider.onStopTrackingTouch returns early once it is null.
		 */
		public void release() {
			context = null;
		}

		/**
		 * Widgets that defer saving override this to write their pending value.
		 */
		public void restoreValue() {}

		public boolean isEnabled() {
			return true;
		}

		public void onClick(View view) { }

	}


	final class SettingCheckbox extends SettingBaseWidget 
	{
		/**
		 * Weak so the widget keeps no strong hold on the row's CheckBox.
		 */
		private WeakReference<CheckBox> checkBoxRef = null;
		/**
		 * -1 means never clicked; otherwise 1 or 0 from the last click, written by restoreValue.
		 */
		private int pendingValue = -1;

		public SettingCheckbox(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public final void restoreValue() {
			if(pendingValue != -1) {
				saveValue(pendingValue);
			}
		}

		/**
		 * The row itself isn't tappable; only the CheckBox inside it takes clicks.
		 */
		@Override
		public final boolean isEnabled() {
			return false;
		}

		@Override
		public final View createView(View convertView) {
			View layout = convertView;
			if(layout == null) {
				layout = inflateLayout(R.layout.setting_preference);
			}
			TextView title = (TextView)layout.findViewById(R.id.pref_title);
			if(title != null) {
				title.setText(this.title);
			}

			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup parent = (ViewGroup)layout.findViewById(R.id.pref_widget_frame);
			if(parent != null) {
				// The CheckBox is inflated into the widget frame only once per row view, so
				// recycled rows keep a single box.
				if(parent.findViewById(R.id.preference_checkbox) == null) {
					inflater.inflate(R.layout.setting_preference_checkbox, parent);
				}

				checkBoxRef = new WeakReference<CheckBox>((CheckBox)layout.findViewById(R.id.preference_checkbox));
				CheckBox checkBox = checkBoxRef.get();
				if(checkBox != null) {
					// Checked when the stored int is above 0.
					checkBox.setChecked(getIntValue() > 0);
					checkBox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							CheckBox checkBox = (CheckBox)view;
							boolean isChecked = checkBox.isChecked();
							// Every click records the state, but only the follow-system-brightness
							// key is applied and saved at once.
							pendingValue = isChecked?1:0;
							
							// 端末の明るさ設定に追従する設定の場合は、画面の明るさとseekbarの有効状態を変更する
							if(keyResId == R.string.setting_key_follow_system_brightness) {

								// The same window choice as onCreate: the source's window when
								// there is one, else this activity's.
								Window windowp = null;
								if (sourceActivity != null) {
									windowp = sourceActivity.getWindow();
								} else {
									windowp = getWindow();
								}
								if (windowp == null) {
									return;
								}

								WindowManager.LayoutParams layoutParam = windowp.getAttributes();

								if (pendingValue == 1) {
									int userBrightness = 0;
									int brightnessMode = 0;
									
									try {
										if (sourceActivity != null) {
											userBrightness = Settings.System.getInt(sourceActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
											brightnessMode = Settings.System.getInt(sourceActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
										} else {
											userBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
											brightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
										}
									} catch (Settings.SettingNotFoundException e) {
										// If a setting is missing both values keep 0, and mode 0
										// is SCREEN_BRIGHTNESS_MODE_MANUAL, so the window falls to
										// the 0.01 floor below.
										Log.e("PUBLIS","no such setting found.");
									}
									if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC){
										// -1を設定すると端末側の設定に合わせる
										layoutParam.screenBrightness = -1.0f;
									} else {
										if (userBrightness >= 0) {
											// The system value runs 0 to 255, e.g. 128 gives 128 /
											// 255 ≈ 0.50; 0 gives 0 and is raised to 0.01.
											layoutParam.screenBrightness = (float)userBrightness/255;
											if (layoutParam.screenBrightness <= 0.0f) {
												layoutParam.screenBrightness = 0.01f;
											}
										}
									}
									// Looked up across the activity's views, so a seekbar with
									// this id must be on screen when the box is clicked.
									SeekBar seekbar = ((SeekBar)findViewById(R.id.setting_seekbar));
									seekbar.setEnabled(false);
								} else {
									// Turning follow off applies the app's own stored brightness,
									// read from the comic key for the image-based layouts and the
									// novel key otherwise.
									int brightnessSettingKeyId = R.string.setting_key_novel_brightness;
									if (settingsResId == R.xml.setting_comic_top
										|| settingsResId == R.xml.setting_viewer_comic_top
										|| settingsResId == R.xml.setting_viewer_epub_fixedlayout_top
										|| settingsResId == R.xml.setting_viewer_omf_advanced_top
										|| settingsResId == R.xml.setting_viewer_pdf_top){
										brightnessSettingKeyId = R.string.setting_key_comic_brightness;
									}
									// The stored value is a percent held as an Integer, e.g. 40
									// gives 0.40; 0 is raised to 0.01.
									layoutParam.screenBrightness =
											((Integer)preferenceManager.getValue(brightnessSettingKeyId)).intValue() / 100.0f;
									if (layoutParam.screenBrightness <= 0.0f) {
										layoutParam.screenBrightness = 0.01f;
									}
									SeekBar seekbar = ((SeekBar)findViewById(R.id.setting_seekbar));
									seekbar.setEnabled(true);
								}
								
								// The window changes first, then the value is saved and the reader
								// notified.
								windowp.setAttributes(layoutParam);

								saveValue(pendingValue);
							}
						}
					});
				}
			}

			return layout;
		}
	}


	class SettingInitializer extends SettingBaseWidget {
		/**
		 * Preference key ids taken from the attributes initialize1, initialize2 and so on; each is
		 * passed to updateSetting when the button is tapped.
		 */
		ArrayList<Integer> itemIds = null;
		Button button = null;

		public SettingInitializer(Context context, XmlPullParser xml) {
			super(context, Xml.asAttributeSet(xml));

			itemIds = new ArrayList<Integer>();
			AttributeSet a = (AttributeSet)Xml.asAttributeSet(xml);
			int id = 0;
			int i = 0;
			// Reads until the first missing index, e.g. initialize1 and initialize2 present and
			// initialize3 absent gives two ids; a gap stops the list early.
			do {
				id = a.getAttributeResourceValue(null, 
						("initialize" + Integer.toString(++i)),-1);

				if (id == -1) {
					break;
				}
				itemIds.add(id);
			} while(true);

			// A title given as a resource reference replaces the one readAttributes read; a
			// literal string returns -1 here and keeps the earlier value.
			id = a.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "title", -1);
			if (id != -1) {
				title = context.getString(id);
			}
		}

		/**
		 * The row is disabled; its button handles the tap.
		 */
		@Override
		public final boolean isEnabled() {
			return false;
		}

		@Override
		public final View createView(View convertView) {
			View view = convertView;
			if (view == null) {
				view = inflateLayout(R.layout.setting_initializer);
			}

			// Holds the button of the most recently built row.
			button = view.findViewById(R.id.setting_initializer_button);
			if(button != null) {
				if(title != null) {
					button.setText(title);
				}

				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// initializeN属性で指定されたプリファレンスを順に初期化する
						if (dialogManager != null) return; // ロード中は初期化しない
						// Keys are handled in attribute order.
						for(int i = 0; i < itemIds.size(); i++) {
							int itemId = itemIds.get(i);
							preferenceManager.updateSetting(itemId);
							if (itemId == R.string.setting_key_novel_tap_page_move_area || itemId == R.string.setting_key_comic_tap_page_move_area) {
								// A source that isn't an MGViewerActivity is cast to
								// ReaderActivity, so the source must be one of the two.
								if(tapAreaIndicator == null) {
									if(sourceActivity instanceof MGViewerActivity) {
										tapAreaIndicator = new TapAreaIndicator (true, false, tapAreaIndicatorFrame);
									} else {
										ReaderActivity activity = (ReaderActivity)sourceActivity;
										MGOnlineContentsListItem item = activity.contentsItem;
										tapAreaIndicator = new TapAreaIndicator(ReaderUtils.isHorizontalScroll(item), ReaderUtils.isTextBased(item), tapAreaIndicatorFrame);
									}
								}
								tapAreaIndicator.showContainer(context);
								tapAreaIndicator.hideImmediately();
							}
						}
					}
				});
			}
			return view;
		}
	}

	class SettingSelector extends SettingBaseWidget
	implements AdapterView.OnItemClickListener {
		/**
		 * Options listed by attachList, filled from the selector's item tags.
		 */
		private SelectorItemAdapter adapter = null;
		/**
		 * android:layout of the selector tag; 0 makes the adapter inflate setting_page_item.
		 */
		private int layoutResId = 0;
		/**
		 * Position drawn with a checked radio; -1 until syncSelection runs.
		 */
		private int selectedIndex = -1;

		/**
		 * The parser arrives on the <SettingSelector> start tag and leaves on its end tag, so
		 * loadPage resumes after the selector's items.
		 */
		public SettingSelector(Context context, XmlPullParser xml) {
			super(context, Xml.asAttributeSet(xml));

			adapter = new SelectorItemAdapter(context);
			try {
				while(true) {
					int xmlEventType = xml.getEventType();
					String tag = xml.getName();

					// The loop ends only on the selector's own end tag; the start tag supplies the
					// row layout.
					if(tag.equals("SettingSelector")) {
						if(xmlEventType == XmlPullParser.END_TAG) {
							break;	// 終了タグが処理されたらループを抜ける
						}

						AttributeSet attrs = Xml.asAttributeSet(xml);

						if(attrs != null) {
							final int[] idsField = new int [] {
									android.R.attr.layout
							};

							TypedArray a = obtainTypedArray(attrs, idsField);
							layoutResId = a.getResourceId(0, 0);
							a.recycle();
						}

					} else if(tag.equals("item")) {
						SelectorItem item = new SelectorItem(Xml.asAttributeSet(xml));
						adapter.items.add(item);
						// Steps past the item's end tag before the loop's own next().
						xml.next();
					}

					xml.next();
				}

			} catch(XmlPullParserException e) {
				Log.e("PUBLIS", "XmlPullParserException :" + e.getMessage());
			} catch(IOException e) {
				Log.e("PUBLIS", "IOException :" + e.getMessage());
			}

		}

		/**
		 * Inside a page with several items the row is a plain setting_listview; the options are
		 * listed only when the selector is a page's sole child.
		 */
		@Override
		public final View createView(View convertView) {
			return convertView == null? super.inflateLayout(R.layout.setting_listview):
				convertView;
		}

		/**
		 * Picks the value for the tapped option, saves it and then sends a back key so the page
		 * closes.
		 */
		@Override
		public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
			final SelectorItem item = (SelectorItem)adapter.getItem(position);
			if(item == null) {
				return;
			}

			// 他アプリから画像選択する場合
			if((item.flags & SelectorItem.FLAG_GALLERY) > 0) {
				// Same value as PICK_IMAGE_REQUEST_CODE; onActivityResult saves the picked path
				// and pops the page, so this path doesn't pop here.
				final int REQUEST_CODE = 0x1100;
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, REQUEST_CODE);

				return;
			}

			// Outside font keys the option position is stored as is.
			int i = position;

			// フォントはビューワ種別ごとに選択位置を設定値に変換する
			if(keyResId == R.string.setting_key_font) {
				// Maps position to the stored font value per layout: viewer top 1 gives 2 and 0
				// gives 0; EPUB 1 gives 1 and 2 gives 2; XMDF 0 gives 1 and 1 gives 2; positions
				// past the enum fall to the default.
				if(settingsResId == R.xml.setting_viewer_top) {
				    switch(NovelFont.fromIndex(position)) {
				    case GOTHIC:
				        i = 2;break;
				    default:
				        i = 0;break;
				    }
				} else if(settingsResId == R.xml.setting_viewer_epub_novel_top) {
				    switch(EpubNovelFont.fromIndex(position)) {
				    case MINCHO:
				        i = 1;break;
				    case GOTHIC:
				        i = 2;break;
				    default:
				        i = 0;break;
				    }
				} else if (settingsResId == R.xml.setting_viewer_xmdf_novel_top) {
				    switch(XmdfNovelFont.fromIndex(position)) {
				    case GOTHIC:
				        i = 2;break;
				    default:
				        i = 1;break;
				    }
				}
			}

			// 保存して画面を閉じる
			saveValueAndNotify(i, true);
			// Dispatched through the activity so onKeyUp pops the page and runs restoreValue,
			// unless the reader's page isn't ready, when it is consumed and the page stays.
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}

		public final void attachList(ListView list) {
			list.setAdapter(adapter);
			list.setOnItemClickListener(this);
		}

		/**
		 * Inverse of the mapping in onItemClick: EPUB stored 2 gives position 2, viewer top stored
		 * 2 gives 1, and XMDF stored 0 or 1 gives 0; unknown values pick the first entry.
		 */
		public final void syncSelection() {
			int value = getIntValue();

			if(keyResId == R.string.setting_key_font) {
				if(settingsResId == R.xml.setting_viewer_top) {
					switch(value) {
					case 0: value = NovelFont.MINCHO_OR_ASCONTENT.ordinal(); break;
					case 1: value = NovelFont.MINCHO_OR_ASCONTENT.ordinal(); break;
					case 2: value = NovelFont.GOTHIC.ordinal(); break;
					default: value = NovelFont.MINCHO_OR_ASCONTENT.ordinal(); break;
					}
				} else if(settingsResId == R.xml.setting_viewer_epub_novel_top) {
					switch(value) {
					case 0: value = EpubNovelFont.ASCONTENT.ordinal(); break;
					case 1: value = EpubNovelFont.MINCHO.ordinal(); break;
					case 2: value = EpubNovelFont.GOTHIC.ordinal(); break;
					default: value = EpubNovelFont.ASCONTENT.ordinal(); break;
					}
				} else if(settingsResId == R.xml.setting_viewer_xmdf_novel_top) {
					switch(value) {
					case 0: value = XmdfNovelFont.MINCHO.ordinal(); break;
					case 1: value = XmdfNovelFont.MINCHO.ordinal(); break;
					case 2: value = XmdfNovelFont.GOTHIC.ordinal(); break;
					default: value = XmdfNovelFont.MINCHO.ordinal(); break;
					}
				}
			}

			selectedIndex = value;
		}

		/**
		 * One option: android:text is its required name and android:background its icon; an
		 * android:name of loadImageFromOtherApp with a true value marks the gallery option.
		 */
		class SelectorItem {
			public SelectorItem(AttributeSet attrs) {
				final int[] idsField = new int [] {
						android.R.attr.background,
						android.R.attr.text,
				};

				TypedArray a = obtainTypedArray(attrs, idsField);
				// parseBundle reads the item's name and value pair; a null result leaves flags at
				// 0.
				Bundle e = parseBundle("item", attrs);
				name = a.getString(1);
				iconResId = a.getResourceId(0, 0);
				if (name == null) {
					throw new Resources.NotFoundException("SettingSelector.addItem() \"itemname\" couldn't be found");
				}

				flags = 0;
				if(e != null) {
					if(e.getBoolean("loadImageFromOtherApp", false)) {
						flags |= FLAG_GALLERY;
					}
				}

				a.recycle();
			}

			/**
			 * Bit in flags that makes a tap open the image picker instead of saving a value.
			 */
			final static int FLAG_GALLERY = 0x01;

			String name;
			int iconResId;
			int flags;
		}

		/**
		 * ListView用のサブアダプタ
		 */
		class SelectorItemAdapter extends BaseAdapter {
			final ArrayList<SelectorItem> items;

			private final Context context;
			private final LayoutInflater inflater;
			public SelectorItemAdapter(Context context) {
				inflater = LayoutInflater.from(context);
				items = new ArrayList<SelectorItem>();
				this.context = context;
			}

			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
					return position;
			}

			/**
			 * Selected and unselected rows get separate recycling pools, so a recycled row's radio
			 * already has the right check state.
			 */
			@Override
			public int getViewTypeCount() {
				return 2;
			}

			@Override
			public int getItemViewType(int position) {
				if(selectedIndex == position) {
					// 選択中
					return 1;
				} else {
					// 未選択
					return 0;
				}
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				SelectorItem item = items.get(position);

				if(view == null) {
					// A layout given on the selector tag wins over the default row.
					int resId = layoutResId > 0? layoutResId: R.layout.setting_page_item;
					view = inflater.inflate(resId, null);
					if(view == null) {
						return null;
					}
				}

				TextView t = view.findViewById(android.R.id.title);
				if(t != null) {
					t.setText(item.name);
				}

				if(item.iconResId > 0) {
					// create icon
					LinearLayout frame = view.findViewById(R.id.setting_page_child_frame_left);
					if(frame != null) {
						ImageView imageView = null;
						// すでにセットされている場合はそのImageViewを再利用する
						if (frame.getChildCount() > 0) {
							// A recycled row reuses its first child ImageView so icons don't pile
							// up.
							if (frame.getChildAt(0) instanceof ImageView) {
								imageView = (ImageView)frame.getChildAt(0);
							}
						}
						if (imageView == null) {
							imageView = new ImageView(context);
							// LayoutParams sizes are in pixels, so the icon is 30 x 30 px.
							frame.addView(imageView, new ViewGroup.LayoutParams(30, 30));
						}
						imageView.setBackgroundResource(item.iconResId);
						imageView.setPadding(5, 0, 0, 0);
					}
				}

				LinearLayout frame = view.findViewById(R.id.setting_page_child_frame_right);
				// The radio is added and checked only in a new row; recycled rows keep theirs,
				// which stays right because of the two view types.
				if(frame.getChildCount() == 0) {
					RadioButton radio = new RadioButton(context);
					radio.setClickable(false);	// ボタンのクリック時のリスナを無効とする
					radio.setFocusable(false);

					if(selectedIndex == position) {
						radio.setChecked(true);
					} else {
						radio.setChecked(false);
					}

					frame.addView(radio);
				}

				return view;
			}

			@Override
			public boolean isEnabled(int position) {
				return true;
			}

		}
	}


	class SettingToggles extends SettingBaseWidget
	implements CompoundButton.OnCheckedChangeListener {
		/**
		 * Starts as a reference to null, never null itself; after a check it refers to the one
		 * checked button.
		 */
		WeakReference<ToggleButton> buttonRef =
		new WeakReference<ToggleButton>(null);
		ArrayList<ToggleItem> toggleItems =null;
		/**
		 * Set by any button click; restoreValue saves only after a user choice and createView then
		 * shows that pending choice.
		 */
		boolean userToggled = false;

		/**
		 * Consumes tags through </SettingToggles>, so loadPage never sees the items.
		 */
		public SettingToggles(final Context context, XmlResourceParser xml)	{
			super(context, Xml.asAttributeSet(xml));

			toggleItems = new ArrayList<ToggleItem>();
			if(toggleItems == null) {
				throw new RuntimeException("Couldn't create ArrayList<ToggleItem>");
			}

			try {
				while(true) {
					int type = xml.getEventType();
					final String name = xml.getName();

					if(name.equals("SettingToggles")) {
						if(type == XmlResourceParser.END_TAG) {
							break;
						}

					} else if(name.equals("item")) {
						// <item>タグが来たので、アイテムを作成する
						// ラベルと戻り値の値を両方読み込む
						AttributeSet attrs = (AttributeSet)Xml.asAttributeSet(xml);
						ArrayList<ToggleItem> array = toggleItems;
						final int[] idsField = new int[] {
								android.R.attr.value,
								android.R.attr.text
						};

						TypedArray a = context.obtainStyledAttributes(attrs, idsField);
						String label = a.getString(1);
						if(label == null) {
							label = "";
						}

						// value comes from an android:name="integer" pair, else android:value as a
						// resource id, else the item's position, e.g. the third bare item gets 2.
						int value = 0;
						Bundle bundle = parseBundle("item", attrs);
						if(bundle != null) {
							value = bundle.getInt("integer", array.size());
						} else {
							value = a.getResourceId(0, array.size());
						}
						array.add(new ToggleItem(label, value));
						a.recycle();
						// Steps past the item's end tag before the loop's own next().
						xml.next();
					}

					xml.next();
				}

			} catch(XmlPullParserException e) {
				Log.e("PUBLIS", "XmlPullParserException :" + e.getMessage());
			} catch (IOException e) {
				Log.e("PUBLIS", "XmlPullParserException :" + e.getMessage());
			}
		}

		/**
		 * Radio-group behaviour: the newly checked button is made unclickable so it can't be
		 * unchecked, and the old one is unchecked and made clickable again.
		 */
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			ToggleButton curButton = buttonRef.get();
			if(curButton != null) {
				// setChecked(false) re-enters this method for the old button; the lines after it
				// then restore its clickability and point buttonRef at the new button.
				curButton.setChecked(false);
				curButton.setClickable(true);	// 選択が外れたので、クリック禁止を解除
			}

			button.setClickable(false);

			buttonRef.clear();
			buttonRef =	new WeakReference<ToggleButton>((ToggleButton)button);
		}

		/**
		 * Saves the checked button's tag, its item value, only after a user click.
		 */
		@Override
		public final void restoreValue() {
			ToggleButton oneButton = buttonRef.get();
			if(oneButton != null && userToggled) {
				saveValue(oneButton.getTag(R.string.setting_view_tag_key));
			}
		}

		@Override
		public final View createView(final View convertView) {
			View view = null;
			boolean abandon = false;

			// A recycled row is dropped when its root has a different number of children than
			// there are items.
			abandon = convertView instanceof LinearLayout &&
			((ViewGroup)convertView).getChildCount() != toggleItems.size();

			LinearLayout toggleContainer = null;
			if(convertView != null && !abandon) {
				// 再利用可能
				view = convertView;
				toggleContainer = view.findViewById(R.id.setting_toggles_toggleframe);
			} else {
				// 再利用できない場合は
				// 項目数に合わせてコンテナを再構成する
				view = inflateLayout(R.layout.setting_toggles);
				toggleContainer = view.findViewById(R.id.setting_toggles_toggleframe);
				if(toggleContainer != null) {
					LayoutInflater inflater = (LayoutInflater)context.getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					// One button per item, each with weight 1 so they share the width equally.
					for(int i = 0; i < toggleItems.size(); i++) {
						// ToggleButtonを生成
						ToggleButton button =
							(ToggleButton)inflater.inflate(R.layout.setting_toggle_item, null);

						// 等間隔になるようにweightを指定
						toggleContainer.addView(button, new LinearLayout.LayoutParams(-1, -1, 1f));
					}
				}
			}

			// A choice not saved yet stays chosen when the row is built again (the page shown again).
			int selection = userToggled && buttonRef.get() != null? (Integer)buttonRef.get().getTag(R.string.setting_view_tag_key): getIntValue();
			// XMDF小説のページアニメーションは「なし」以外をスライドとして扱う
			if (keyResId == R.string.setting_key_page_animation
					&& settingsResId == R.xml.setting_viewer_xmdf_novel_top) {
				// For XMDF page animation any stored value except none is shown as slide.
				switch (selection) {
					case R.id.btn_set_oper_pa_none:
						selection = R.id.btn_set_oper_pa_none;
						break;

					default:
						selection = R.id.btn_set_oper_pa_slide;
				}
			}

			// 選択状態を設定
			for(int i = 0; i < toggleItems.size(); i++) {
				ToggleItem item = toggleItems.get(i);
				ToggleButton button = (ToggleButton)toggleContainer.getChildAt(i);
				// The listener is set before setChecked so checking a button runs onCheckedChanged
				// and records it in buttonRef.
				button.setOnCheckedChangeListener(this);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						userToggled = true;
					}
				});
				button.setTextOff(item.label);
				button.setTextOn(item.label);
				button.setText(item.label);
				button.setTag(R.string.setting_view_tag_key, item.value);

				// While the activity is finishing, no button is checked.
				if(item.value == selection && !isFinishing()) {
					button.setChecked(true);
				}

			}

			if(buttonRef == null) {
				ToggleButton toggle0 = (ToggleButton)toggleContainer.getChildAt(0);
				toggle0.setChecked(true);
			}

			return view;
		}

		class ToggleItem {
			public ToggleItem(String label, int value) {
				this.label = label;
				this.value = value;
			}

			String label;
			int value;
		}
	}


	// このオブジェクトとUIをつなげるonSeekBarChangeListener,Observerも兼ねる
	final class SettingSlider extends SettingBaseWidget
	implements SeekBar.OnSeekBarChangeListener, Observer {
		/**
		 * Set by the page adapter's getView; the bar's touch listener uses it.
		 */
		WeakReference<TempCustomListView> listRef;// SeekBar操作中のリスト制御に使う
		
		/**
		 * Chosen by the applyChange value: save on each progress step, save on release, or keep
		 * the value in lastProgress for restoreValue.
		 */
		final int MODE_PROGRESS = 1;
		final int MODE_STOP_TRACKING = 2;
		final int MODE_NONE = 4;        // restoreValue時に反映

		WeakReference<SeekBar> seekBarRef = null;
		Drawable leftIcon = null;
		Drawable rightIcon = null;
		String unitSuffix;
		int applyMode;
		int maxValue = 100;
		/**
		 * Progress waiting for restoreValue; -1 means none, and a manager update for this key
		 * discards it.
		 */
		int lastProgress = -1;

		/**
		 * TypedArray indexes follow the requested array: 0 max, 1 unit suffix, 2 left icon, 3
		 * right icon.
		 */
		public SettingSlider(Context context, AttributeSet attrs) {
			super(context, attrs);

			TypedArray a = context.obtainStyledAttributes(attrs, new int[] {
					android.R.attr.max,
					android.R.attr.text,
					android.R.attr.drawableLeft,
					android.R.attr.drawableRight
			});

			// Tap-area sliders range up to half the screen width, e.g. 1080 px gives 540; font
			// size uses 0 to 70 with 70 added on save, so the stored percent runs 70 to 140.
			if(keyResId == R.string.setting_key_novel_tap_page_move_area || keyResId == R.string.setting_key_comic_tap_page_move_area) {
				// タップ領域設定の最大値：画面幅／２
				maxValue = (int)(ScreenUtils.getScreenWidth(preferenceManager.context) * 0.5f);
			} else if (keyResId == R.string.setting_key_fontsize_percent) {
				// 下限70%指定とする
				maxValue = 70;
			} else {
				maxValue = a.getInt(0, 100);
			}

			if(a.hasValue(1)) {
				unitSuffix = a.getString(1);
			}

			if(a.hasValue(2)) {
				leftIcon = a.getDrawable(2);
			}

			if(a.hasValue(3)) {
				rightIcon = a.getDrawable(3);
			}

			a.recycle();

			applyMode = MODE_NONE;
			// Reads an android:name="applyChange" pair from the slider tag; any other value, or
			// none, keeps MODE_NONE.
			Bundle b = parseBundle("SettingSlider", attrs);
			if(b != null) {
				String value = b.getString("applyChange");
				if(value != null) {
					if(value.equals("onProgressChanged")) {
						applyMode = MODE_PROGRESS;
					} else if(value.equals("onStopTrackingTouch")) {
						applyMode = MODE_STOP_TRACKING;
					}
				}
			}

			// Registered for manager changes until release removes it.
			preferenceManager.addObserver(this);
		}

		/**
		 * The manager passes the changed key id; for this key the pending progress is dropped and
		 * the bar and summary show the stored value.
		 */
		@Override
		public void update(Observable observable, Object arg) {
			if(!(observable instanceof PublisPreferenceManager)) {
				return;
			}

			if(arg.equals(keyResId)) {
				lastProgress = -1;
				SeekBar bar = seekBarRef != null? seekBarRef.get(): null;
				if(bar != null) {
					if (keyResId == R.string.setting_key_fontsize_percent) {
						bar.setProgress(getIntValue() - 70);
					} else {
						bar.setProgress(getIntValue());
					}
					if (keyResId == R.string.setting_key_novel_tap_page_move_area || keyResId == R.string.setting_key_comic_tap_page_move_area) {
						return;
					}
					// The summary sits two levels above the bar in the row layout.
					TextView v = ((LinearLayout)bar.getParent().getParent()).findViewById(android.R.id.summary);
					if(v != null) {
						v.setText(Integer.toString(getIntValue()) + unitSuffix);
					}
				}
			}
		}

		@Override
		final public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			// Changes made by setProgress come with fromUser false and are ignored.
			if(!fromUser) {
				// プログラム的に変更してるだけなのでリスナ処理しなくていい
				return;
			}

			// Tap-area sliders show the indicator instead of a number; other sliders preview the
			// value, e.g. progress 30 on font size shows 100 and the suffix.
			if (keyResId == R.string.setting_key_novel_tap_page_move_area || keyResId == R.string.setting_key_comic_tap_page_move_area) {
				// タップ領域を表示する
				if(tapAreaIndicator == null) {
					if(sourceActivity instanceof MGViewerActivity) {
						tapAreaIndicator = new TapAreaIndicator (true, false, tapAreaIndicatorFrame);
					} else {
						ReaderActivity activity = (ReaderActivity)sourceActivity;
						MGOnlineContentsListItem item = activity.contentsItem;
						tapAreaIndicator = new TapAreaIndicator(ReaderUtils.isHorizontalScroll(item), ReaderUtils.isTextBased(item), tapAreaIndicatorFrame);
					}
				}
				tapAreaIndicator.showContainer(context);
			} else {
				// プレビュー値の表示
				TextView v = ((LinearLayout)bar.getParent().getParent()).findViewById(android.R.id.summary);
				if(v != null) {
					if (keyResId == R.string.setting_key_fontsize_percent) {
						v.setText(Integer.toString(progress + 70) + unitSuffix);
					} else {
						v.setText(Integer.toString(progress) + unitSuffix);
					}
				}
			}

			// Saves every user step without notifying the reader.
			if(applyMode == MODE_PROGRESS) {	
				if (keyResId == R.string.setting_key_fontsize_percent) {
					int newValue = bar.getProgress() + 70;
					saveValueAndNotify(newValue, false);
				} else {
					saveValueAndNotify(bar.getProgress(), false);
				}
			}
		}

		/**
		 * Tap-area sliders show the indicator as soon as dragging starts.
		 */
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			if (keyResId == R.string.setting_key_novel_tap_page_move_area || keyResId == R.string.setting_key_comic_tap_page_move_area) {
				// タップ領域を表示する
				if(tapAreaIndicator == null) {
					if(sourceActivity instanceof MGViewerActivity) {
						tapAreaIndicator = new TapAreaIndicator (true, false, tapAreaIndicatorFrame);
					} else {
						ReaderActivity activity = (ReaderActivity)sourceActivity;
						MGOnlineContentsListItem item = activity.contentsItem;
						tapAreaIndicator = new TapAreaIndicator(ReaderUtils.isHorizontalScroll(item), ReaderUtils.isTextBased(item), tapAreaIndicatorFrame);
					}
				}
				tapAreaIndicator.showContainer(context);
			}
		}

		/**
		 * On-release sliders save and notify; other modes only remember the progress, which
		 * restoreValue writes only for MODE_NONE.
		 */
		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			if(applyMode == MODE_STOP_TRACKING) {
				// プリファレンスに値を反映
				if (keyResId == R.string.setting_key_fontsize_percent) {
					int newValue = bar.getProgress() + 70;
					saveValue(newValue);
				} else {
				saveValue(bar.getProgress());
				}
			} else {
				lastProgress = bar.getProgress();
			}

			// After release the context is null and the indicator is left alone.
			if(context == null) {
				return;
			}

			if (keyResId == R.string.setting_key_novel_tap_page_move_area || keyResId == R.string.setting_key_comic_tap_page_move_area) {
				// タップ領域の表示を消す
				if(tapAreaIndicator == null) {
					if(sourceActivity instanceof MGViewerActivity) {
						tapAreaIndicator = new TapAreaIndicator (true, false, tapAreaIndicatorFrame);
					} else {
						ReaderActivity activity = (ReaderActivity)sourceActivity;
						MGOnlineContentsListItem item = activity.contentsItem;
						tapAreaIndicator = new TapAreaIndicator(ReaderUtils.isHorizontalScroll(item), ReaderUtils.isTextBased(item), tapAreaIndicatorFrame);
					}
				}
				// Releasing the bar hides the tap-area indicator at once.
				tapAreaIndicator.hideImmediately();

			}
		}

		/**
		 * Writes the remembered progress, plus 70 for font size, e.g. 30 is saved as 100.
		 */
		@Override
		public final void restoreValue() {
			if(applyMode == MODE_NONE && lastProgress != -1) {
				if (keyResId == R.string.setting_key_fontsize_percent) {
					int newValue = lastProgress + 70;
					saveValue(newValue);
				} else {
				saveValue(lastProgress);
				}
			}
		}

		@Override
		public final boolean isEnabled() {
			return false;
		}

		/**
		 * Builds the slider row; the bar shows a pending value first, else the stored one.
		 */
		@Override
		public final View createView(View convertView) {
			View view = convertView;
			if (view == null) {
				view = inflateLayout(R.layout.setting_seekbar);
			}

			TextView text = view.findViewById(android.R.id.title);		// タイトルの設定
			if (text != null) {
				text.setText(title);
			}

			// A value not saved yet shows when the row is built again (the page shown again), as restoreValue saves it.
			int offset = keyResId == R.string.setting_key_fontsize_percent? 70: 0;
			// e.g. font size with lastProgress 30 pending shows 100; with nothing pending the
			// stored value is used.
			int value = applyMode == MODE_NONE && lastProgress != -1? lastProgress + offset: getIntValue();
			text = view.findViewById(android.R.id.summary);				// サマリー（設定値）の設定
			if(text != null) {
				if (keyResId == R.string.setting_key_novel_tap_page_move_area || keyResId == R.string.setting_key_comic_tap_page_move_area) {
					text.setText("");
				} else {
				text.setText(value + unitSuffix);
			}
			}

			SeekBar bar = view.findViewById(R.id.setting_seekbar);
			if(bar == null) {
				throw new Resources.NotFoundException("Not found SeekBar widget");
			}

			bar.setOnSeekBarChangeListener(this);
			// setProgress()はsetMax()のあと
			bar.setMax(maxValue);
			// SeekBar clamps progress to the current max, so a tap-area value of 300 set before
			// raising max from its default 100 would become 100.
			if (keyResId == R.string.setting_key_fontsize_percent) {
				bar.setProgress(value - 70);
			} else {
				bar.setProgress(value);

				// Brightness bars are disabled while follow-system brightness is stored as 1; the
				// stored value must be an Integer.
				if((keyResId == R.string.setting_key_comic_brightness || keyResId == R.string.setting_key_novel_brightness)
					&& (Integer)preferenceManager.getValue(R.string.setting_key_follow_system_brightness) == 1) {
					bar.setEnabled(false);
				} else {
					bar.setEnabled(true);
				}
			}

			// SeekBar操作中はリストに通知する
			bar.setOnTouchListener(new View.OnTouchListener() {
				// The list is told while a finger is down on the bar; returning false leaves the
				// drag to the SeekBar.
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					TempCustomListView list = listRef.get();
						if (list != null) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								list.wrapContentEnabled = true;
							} else if (event.getAction() == MotionEvent.ACTION_UP) {
								list.wrapContentEnabled = false;
							}
						}
					return false;
				}
			});
			// update() refreshes the bar of the most recently built row.
			seekBarRef = new WeakReference<SeekBar>(bar);

			ImageView iconView;
			iconView = view.findViewById(android.R.id.icon1);
			if(iconView != null) {
				iconView.setBackgroundDrawable(leftIcon);
			}

			iconView = view.findViewById(android.R.id.icon2);
			if(iconView != null) {
				iconView.setBackgroundDrawable(rightIcon);
			}
			
			return view;
		}

		/**
		 * Removes this slider from the manager's observers so it stops receiving updates.
		 */
		@Override
		public final void release() {
			leftIcon = null;
			rightIcon = null;
			preferenceManager.deleteObserver(this);
			super.release();
		}
	}
	
	/**
	 * Handles reader broadcasts: show loading, dismiss loading, and close or end actions that
	 * close this screen.
	 */
	BroadcastReceiver readerStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isFinishing()) return;
			// Broadcasts still queued after unregistration are ignored once the field is cleared.
			if (readerStateReceiver == null) return;
			if (intent.getAction().equals(ReaderActivity.showLoadingDialogAction)) {
				if (dialogManager != null) return; // 二重表示は許容していない
				dialogManager = new MGDialogManager(context);
				try {
					// If showing the progress fails with any of the exceptions below, the app is
					// marked out of memory and the screen finishes.
					String progressText = getResources().getString(R.string.MSG_LOADING);
					dialogManager.showProgress(null, progressText, false);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					// アプリ全体のメモリ不足状態を記録
					((PBApplication)getApplication()).setOutOfMemoryState();
					finish();
					return;
				} catch (NullPointerException e) {
					e.printStackTrace();
					// アプリ全体のメモリ不足状態を記録
					((PBApplication)getApplication()).setOutOfMemoryState();
					finish();
					return;
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
					// アプリ全体のメモリ不足状態を記録
					((PBApplication)getApplication()).setOutOfMemoryState();
					finish();
					return;
				} catch (InflateException e) {
					// メモリが足りない場合にレイアウトのinflateに失敗する場合もある
					e.printStackTrace();
					// アプリ全体のメモリ不足状態を記録
					((PBApplication)getApplication()).setOutOfMemoryState();
					finish();
					return;
				}
			} else if (intent.getAction().equals(ReaderActivity.dismissLoadingDialogAction)) {
				if (dialogManager != null) {
					dialogManager.dismissProgress();
					dialogManager = null;
				}
			} else if (intent.getAction().equals(ReaderActivity.closeActivityAction) || ReaderActivity.isEndFunctionAction(intent)) {
				if (dialogManager != null) {
					dialogManager.dismissProgress();
					dialogManager = null;
				}
				finish();
			}
		}
	};

	/**
	 * fromIndex returns the constant whose ordinal equals the index and NONE for anything else,
	 * e.g. 1 gives GOTHIC and 5 gives NONE.
	 */
	enum XmdfNovelFont {
		MINCHO, 
		GOTHIC,
		NONE;
		
		public static XmdfNovelFont fromIndex(int index) {
			XmdfNovelFont result = NONE;
			for(XmdfNovelFont v: values()) {
				if(v.ordinal() == index) {
					result = v;
					break;
				}
			}
			return result;
		}
	}

	/**
	 * Positions of the EPUB novel font list: 0 as content, 1 mincho, 2 gothic; fromIndex gives
	 * NONE for any other index.
	 */
	enum EpubNovelFont {
		ASCONTENT,
		MINCHO, 
		GOTHIC,
		NONE;
		
		public static EpubNovelFont fromIndex(int index) {
			EpubNovelFont result = NONE;
			for(EpubNovelFont v: values()) {
				if(v.ordinal() == index) {
					result = v;
					break;
				}
			}
			return result;
		}
	}

	/**
	 * Positions of the viewer-top font list: 0 mincho or as content, 1 gothic; fromIndex gives
	 * NONE for any other index.
	 */
	enum NovelFont {
		MINCHO_OR_ASCONTENT, 
		GOTHIC,
		NONE;
		
		public static NovelFont fromIndex(int index) {
			NovelFont result = NONE;
			for(NovelFont v: values()) {
				if(v.ordinal() == index) {
					result = v;
					break;
				}
			}
			return result;
		}
	}

	/**
	 * Ordinals serve as ListView view types, so this order fixes each widget class's type and
	 * VIEWTYPE_MAX gives their count, 6.
	 */
	enum WidgetViewType {
		PAGE,
		SLIDER,
		TOGGLES,
		SELECTOR,
		INITIALIZER,
		CHECKBOX,
		VIEWTYPE_MAX;
		
		/**
		 * Anything not listed, SettingPage included, maps to PAGE.
		 */
		static WidgetViewType typeOf(SettingBaseWidget w) {
			WidgetViewType result = PAGE;
			
			if(w instanceof SettingSlider) {
				result = SLIDER;
			} else if(w instanceof SettingToggles){
				result = TOGGLES;			
			} else if(w instanceof SettingSelector) {
				result = SELECTOR;
			} else if(w instanceof SettingInitializer){
				result = INITIALIZER;
			} else if(w instanceof SettingCheckbox) {
				result = CHECKBOX;
			}
			
			return result;
		}
	}
}
