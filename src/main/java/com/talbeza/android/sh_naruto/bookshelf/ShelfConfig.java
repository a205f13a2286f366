/*
 * Static settings for the shelf screen: shelf types, default sort, background drawables, grid
 * sizes, a cover renderer, and cover sizes worked out from resources. It also runs the first-run
 * alert. While the EULA must be shown, showFirstRunDialog registers an observer with EulaTools and
 * calls itself again when the result is true. Otherwise it shows the alert once per key when no
 * account is set. The observer and the dialog are kept only through weak references in static
 * fields, and dismissDialogs unregisters the one and closes the other, clearing both fields.
 */
package com.talbeza.android.sh_naruto.bookshelf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.util.EulaTools;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public class ShelfConfig
{
	public static final Bookshelf.ShelfType[] shelfTypes =

	{ Bookshelf.ShelfType.ALL_SHELF, Bookshelf.ShelfType.SERIES_SHELF };

	public static Bookshelf.SortType sortType = Bookshelf.SortType.LAST_OPEN_DATE;

	// 背景画像リソースIDの配列
	static final int[] portraitBackground =
	{ R.drawable.naruto_opt_shelf_bg };

	static final int[] landscapeBackground =
	{ R.drawable.naruto_opt_shelf_bg };

	static final int[] tabletBackground =
	{ R.drawable.naruto_opt_shelf_bg };

	static final int[] compactBackground =
	{ R.drawable.naruto_opt_shelf_bg };

	static class CoverParams // 本の表紙のサイズ（width/height）と、表紙の高さの差分heightDiff、表紙のオフセット位置coverMarginを表すクラスです
	{
		public CoverParams(int coverWidth, int coverHeight, int coverMargin, int heightDiff)
		{
			this.coverWidth = coverWidth;
			this.coverHeight = coverHeight;
			this.coverMargin = coverMargin;
			this.heightDiff = heightDiff;
		}

		public int coverHeight;
		public int coverMargin;
		public int coverWidth;
		public int heightDiff;
	}

	static int gridHeight = 100;
	static int gridSpacing = 60;

	static int gridWidth = 150;
	static final BookshelfCoverViewRenderer coverRenderer = new ImplBookshelfCoverViewRenderer();

	public static CoverParams computeCoverParams(Context context) //本の表紙のサイズ（width/height）と、表紙の高さの差分、オフセット位置を計算して返すメソッドです
	{
		Resources resources = context.getResources();
		// 表紙の高さ
		int coverHeight = resources.getDimensionPixelSize(R.dimen.shelf_cover_grid_height);
		// 表紙の比率 (240:379) から表紙の幅を求める
		int coverWidth = coverHeight * 240 / 379;
		int heightDiff = resources.getDimensionPixelSize(R.dimen.shelf_cover_grid_height_diff);
		// 表紙のオフセットを取得する
		int coverMargin = (ShelfUtils.calcCoverTopOffset(context, coverHeight, heightDiff) / 11);
		return new CoverParams(coverWidth, coverHeight, coverMargin, heightDiff);
	}

	private static WeakReference<AlertDialog> eulaDialog = null; // 初回アラートダイアログ

	// EULA表示結果の通知リスナ保持用フィールド。
	// 但し、EULAを表示しない場合もあるため、通知リスナ未登録時にはnullである点に注意。
	static WeakReference<Observer> eulaObserver = null;

	public static void dismissDialogs()
	{
		// EulaToolsからの通知リスナの登録を解除し、初回アラートダイアログをdismissする。
		if (ShelfConfig.eulaObserver != null)
		{
			final Observer observer = ShelfConfig.eulaObserver.get();
			// Clearing the field lets the next showFirstRunDialog call register a fresh observer
			// instead of treating one as still pending.
			ShelfConfig.eulaObserver = null;

			if (observer != null)
			{
				EulaTools.getInstance().deleteObserver(observer);
			}
		}
		if (ShelfConfig.eulaDialog == null)
		{
			return;
		}
		final AlertDialog alertDialog = ShelfConfig.eulaDialog.get();
		ShelfConfig.eulaDialog = null;
		if (alertDialog == null)
		{
			return;
		}
		if (alertDialog.isShowing())
		{
			alertDialog.dismiss();
		}
	}

	public static void showFirstRunDialog(Context paramContext, MGDatabaseManager paramSSODatabaseManager, MGAccountManager paramSSOAccountManager, String paramString)
	{
		boolean needToShowDialog = false;

		if (EulaTools.shouldShowEula(paramContext, paramSSODatabaseManager))
		{
			// EULA表示処理
			// EULAを表示する場合は初回アラートダイアログを表示せず、EULAの表示結果の通知を待つ。
			if (ShelfConfig.eulaObserver == null || ShelfConfig.eulaObserver.get() == null)
			{
				final EulaTools eulaTools = EulaTools.getInstance();
				final Context context = paramContext;
				final MGDatabaseManager databaseManager = paramSSODatabaseManager;
				final MGAccountManager accountManager = paramSSOAccountManager;
				final String key = paramString;
				// EULAの表示結果を受け取り、初回アラートの表示処理を再実行するリスナ
				final Observer observer = new Observer()
				{
					@Override
					public final void update(Observable observable, Object obj)
					{
						// The observer removes itself first, so it reacts to one notification
						// only.
						eulaTools.deleteObserver(this);

						// 以降のShelfConfig.showFirstRunDialogのEULA表示のための処理ではeulaObserverは必要ないため、参照を除去する
						ShelfConfig.eulaObserver.get();
						ShelfConfig.eulaObserver = null;

						// The argument is cast to Boolean; when it is false, the first-run alert
						// is not attempted again.
						if ((Boolean) obj)
						{
							// EULAの表示に成功したので初回アラートの表示を行う。
							ShelfConfig.showFirstRunDialog(context, databaseManager, accountManager, key);
						}
					}
				};
				ShelfConfig.eulaObserver = new WeakReference<Observer>(observer);
				eulaTools.addObserver(observer);
				// 以降の処理は対応するコールバックが来たときに実行するので一旦処理中断
				return;
			}
		}
		else
		{
			// 初回アラートの多重表示抑制処理
			if (ShelfConfig.eulaDialog == null || ShelfConfig.eulaDialog.get() == null)
			{
				// 表示しようとしているダイアログが表示されていない場合
				boolean isFirstTime = false;
				if (paramString != null)
				{
					// キーが渡され、まだ記録されていない場合のみ初回とみなして記録する。
					if (paramSSODatabaseManager.getStringPreference(paramString) == null)
					{
						isFirstTime = true;
						paramSSODatabaseManager.putStringPreference(paramString, "1");
					}
				}
				// Example: a first call with key k and no account shows the alert, but a first
				// call with k while an account exists records k and shows nothing, so that key
				// never triggers the alert later.
				if (isFirstTime && paramSSOAccountManager.getAccount() == null)
				{
					// 初回かつアカウントが未設定の場合
					needToShowDialog = true;
				}
			}
		}

		if (!needToShowDialog)
		{
			return;
		}

		// 初回アラートダイアログの表示処理
		final Resources resources = paramContext.getResources();
		AlertDialog alertDialog = MGDialogManager.showCancelableSingleBtnAlert(paramContext, resources.getString(R.string.shelf_msg_first_alert_dialog), resources.getString(R.string.reader_close), false, null);
		// Keeping the dialog here lets the check above skip a second alert while this one is still
		// reachable, and lets dismissDialogs close it.
		ShelfConfig.eulaDialog = new WeakReference<AlertDialog>(alertDialog);
	}
}
