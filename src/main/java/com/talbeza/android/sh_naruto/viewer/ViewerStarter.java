/*
 * Opens a content item in the viewer activity that matches its file mode. start records the
 * last-open time, optionally starts a content sync and, for modes that need fonts not yet
 * installed, shows a font download dialog and opens only from its callback; otherwise it calls
 * openViewer directly. openViewer builds the intent in createIntent, whose viewer class comes from
 * a small static cache of viewer types keyed by content ID, then updates rental state, analytics
 * and read history, and for PPV content adds ad tag extras, fetching work data asynchronously when
 * tags are incomplete. startViewerActivity builds the same intent but sends it to
 * ViewerStarterDummyActivity, which waits until canOpenLocally holds and then calls start.
 */
package com.talbeza.android.sh_naruto.viewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.collection.LruCache;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDownloadManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.PpvRights;
import com.talbeza.android.sh_naruto.common.SLIM_CONFIG;
import com.talbeza.android.sh_naruto.common.WorksInfo;
import com.talbeza.android.sh_naruto.common.connect.WorksInfoConnect;
import com.talbeza.android.sh_naruto.sync.SyncConfig;
import com.talbeza.android.sh_naruto.sync.SyncManager;
import com.talbeza.android.sh_naruto.util.BookInfoUtils;
import com.talbeza.android.sh_naruto.viewer.common.ViewerConfig;
import com.talbeza.android.sh_naruto.viewer.common.ViewerUtil;
import com.talbeza.android.sh_naruto.viewer.ibunko.DownloadFont;
import com.talbeza.android.sh_naruto.viewer.ibunko.ReaderActivity;
import com.talbeza.android.sh_naruto.viewer.ibunko.ReaderUtils;
import com.talbeza.android.sh_naruto.viewer.magazine.MGViewerActivity;
import com.talbeza.android.sh_naruto.viewer.wallpaper.WallpaperViewerActivity;

import java.util.Date;
import java.util.List;

public class ViewerStarter {

	/**
	 * Static, so it is shared by every caller for the life of the process; it holds at most 3
	 * content IDs and evicts the least recently used one.
	 */
	private static LruCache<String, ViewerConfig.ViewerType> typeCache = new LruCache<>(3);
	/**
	 * Cleared by reset and by launchIntent just before each activity start.
	 */
	private static boolean starting = false;

	public static void start(final Context context,
							 final MGOnlineContentsListItem item,
							 final MGDatabaseManager databaseManager,
							 final MGContentsManager contentsManager,
							 final SyncManager syncManager) {
		if (item == null) {
			return;
		}
		// The extras are taken here and passed along as this launch's options (isLookInside,
		// IsStreaming, START_INDEX, START_POS); the item's own extras are cleared right after.
		final Bundle bundle = item.getExtras();

		item.clearExtras();

		// A null syncManager simply skips the sync; the rest of the launch does not depend on it.
		if (syncManager != null) {
			syncManager.startSync(SyncConfig.SyncType.CONTENT, false);
		}

		// 最終ビューア起動日時を更新
		Date now = new Date();
		ViewerUtil.truncateToSecond(now);
		databaseManager.saveShelfDate(item.getContentsId(), "LAST_OPEN_DATE", now);

		BookInfoUtils.FileMode fileMode = BookInfoUtils.getFileMode(item, item.volumeNumber);

		// Only file modes that ReaderUtils accepts for the item's category go through the font
		// check; every other mode opens straight away at the bottom of this method.
		if (ReaderUtils.isViewableInMode(fileMode, BookInfoUtils.getCategory(item))) {
			// ダウンロードすべきフォントファイルがあればダウンロードする
			DownloadFont downloadFont = new DownloadFont(context, DownloadFont.TYPE.ALL);
			if (!downloadFont.isAllFontsInstalled()) {
				downloadFont.showDownloadDialog(new DownloadFont.OnDownloadListener(){

					@Override
					public void onResult(int errCode) {
						// Result codes: 0 opens the viewer, 1 and -101 do nothing, and any other
						// code shows the dnfont_error toast without opening.
						switch (errCode) {
						case 0:
							ViewerStarter.openViewer(context, item, bundle, databaseManager, contentsManager);
							break;

						case 1:
						case -101:
							// 処理なし
							break;

						default:
							// 失敗時はトーストで通知する
							Toast.makeText(context, R.string.dnfont_error, Toast.LENGTH_SHORT).show();
							break;
						}

					}

				});
				// Opening is left to the dialog callback; falling through here would open the
				// viewer before the fonts are installed.
				return;
			}
		}

		ViewerStarter.openViewer(context, item, bundle, databaseManager, contentsManager);
	}

	/**
	 * Reset the "already-starting" state.
	 */
	public static void reset() {
		starting = false;
	}

	/**
	 * Resolve the target viewer type from the content ID and file mode, using an LRU cache.
	 */
	private static ViewerConfig.ViewerType resolveViewerType(String contentId, BookInfoUtils.FileMode fileMode) {
		ViewerConfig.ViewerType target = typeCache.get(contentId);
		// A cached NONE is treated like a miss, so it is recomputed and overwritten; only a
		// resolvable type is served from the cache unchanged.
		if (target == null || target == ViewerConfig.ViewerType.NONE) {
			// AOZORA, MOJIMONO and all listed EPUB modes go to the EPUB viewer, MG to the JPEG
			// viewer, WALLPAPER to the wallpaper viewer; anything else becomes NONE, which makes
			// createIntent return null.
			switch (fileMode) {
			case FILEMODE_AOZORA:
			case FILEMODE_MOJIMONO:
			case FILEMODE_EPUB:
			case FILEMODE_EPUB_FIXEDLAYOUT:
			case FILEMODE_EPUB_EACH_ENC:
			case FILEMODE_EPUB_OMF:
			case FILEMODE_EPUB_TEXT_FIXEDLAYOUT:
			case FILEMODE_EPUB3:
			case FILEMODE_EPUB_JPEG_OMF:
			case FILEMODE_EPUB_JPEG_FIXEDLAYOUT:
				target = ViewerConfig.ViewerType.EPUB_VIEWER;
				break;
			case FILEMODE_MG:
				target = ViewerConfig.ViewerType.JPEG_VIEWER;
				break;
			case FILEMODE_WALLPAPER:
				target = ViewerConfig.ViewerType.WALLPAPER;
				break;
			default:
				target = ViewerConfig.ViewerType.NONE;
				break;
			}
			// The key is the content ID alone, so while an entry stays cached the file mode passed
			// in later is ignored for that ID.
			typeCache.put(contentId, target);
		}
		return target;
	}

	/**
	 * Build the base viewer intent: resolve target viewer class via LRU cache and put all
	 * common extras. Returns null if the target viewer type is unknown.
	 */
	private static Intent createIntent(Context context,
								MGOnlineContentsListItem item,
								BookInfoUtils.FileMode fileMode,
								Bundle extras,
								MGDatabaseManager databaseManager,
								MGContentsManager contentsManager) {
		final String contentId = item.getContentsId();
		final String workId = item.getDetailText();

		ViewerConfig.ViewerType target = resolveViewerType(contentId, fileMode);

		Intent intent = new Intent();
		// NONE falls to the default branch and returns null, so callers abort without launching
		// anything.
		switch (target) {
		case WALLPAPER:
			intent.setClass(context, WallpaperViewerActivity.class);
			break;
		case JPEG_VIEWER:
			intent.setClass(context, MGViewerActivity.class);
			break;
		case EPUB_VIEWER:
			intent.setClass(context, ReaderActivity.class);
			break;
		default:
			return null;
		}

		intent.putExtra("CONTENT_ID", contentId);
		intent.putExtra("CONTENT_TITLE", item.getName());
		// extras must be non-null here. Missing values default to false for isLookInside and
		// IsStreaming and to -1 for START_POS; START_INDEX may be put as null.
		intent.putExtra("isLookInside", extras.getBoolean("isLookInside", false));
		intent.putExtra("IsStreaming", extras.getBoolean("IsStreaming", false));
		intent.putExtra("START_INDEX", extras.getString("START_INDEX"));
		intent.putExtra("START_POS",   extras.getInt("START_POS", -1));
		// openViewer and startViewerActivity read this flag back to decide whether ad tag extras
		// are added.
		intent.putExtra("IS_PPV_CONTENT", MGContentsManager.isLicensedOnline(contentId));

		// 現在のレンタル一覧にレンタルIDがないとき、現在開いている作品に一致なら trueとする
		boolean isRentalContent = true;
		// Cases: no workId gives false; a cached rental right gives true; no right but the stored
		// cancelled-rental content ID equals contentId gives true; otherwise false.
		if (workId != null) {
			if (contentsManager.getCachedPpvRentalRight(workId, contentId) == null) {
				String lastRentalContentId = ViewerUtil.getCancelledRentalPpvContentId(databaseManager);
				if (lastRentalContentId == null || !lastRentalContentId.equals(contentId)) {
					isRentalContent = false;
				}
			}
		} else {
			isRentalContent = false;
		}
		intent.putExtra("IS_PPV_RENTAL_CONTENT", isRentalContent);

		return intent;
	}

	private static Intent buildViewerIntent(Context context,
								MGOnlineContentsListItem item,
								Bundle extras,
								MGDatabaseManager databaseManager,
								MGContentsManager contentsManager) {
		// Returns null for a null item or an unknown viewer type; otherwise the intent from
		// createIntent.
		if (item == null) {
			return null;
		}

		BookInfoUtils.FileMode fileMode = BookInfoUtils.getFileMode(item, item.volumeNumber);

		Intent intent = createIntent(context, item, fileMode, extras, databaseManager, contentsManager);
		if (intent == null) {
			return null;
		}
		return intent;
	}

	/**
	 * bundle must be non-null; it is read for isLookInside below and again in addToHistoryIfNew.
	 */
	static void openViewer(Context context,
							MGOnlineContentsListItem item,
							Bundle bundle,
							MGDatabaseManager databaseManager,
							MGContentsManager contentsManager) {
		Intent intent = buildViewerIntent(context, item, bundle, databaseManager, contentsManager);
		if (intent == null) {
			return;
		}

		boolean isLookInside = bundle.getBoolean("isLookInside", false);
		BookInfoUtils.FileMode fileMode = BookInfoUtils.getFileMode(item, item.volumeNumber);
		// A non-null intent means createIntent cached a non-NONE type for this ID, so this second
		// lookup is a cache hit.
		ViewerConfig.ViewerType auraViewerPackage = resolveViewerType(item.getContentsId(), fileMode);
		switch (auraViewerPackage) {
		case JPEG_VIEWER:
		case EPUB_VIEWER:
			{
				// Look-inside reading clears the last-viewed ID and is tagged look_inside; normal
				// reading updates the PPV rental state and saves the item instead.
				if (isLookInside) {
					// 無料ファイル読み 開始時の処理
					ViewerUtil.clearLastViewedContentId(databaseManager);
					AnalyticsConfig.getAnalyticsAction().sendScreenViewWithPage("viewer",
								"[" + item.getContentsId() + "]" + item.getName(), "look_inside");
				} else {
					// 通常ファイル読み 開始時の処理(レンタル状態更新処理)
					applyPpvRentalState(item.getContentsId(), item.getDetailText(), databaseManager, contentsManager);

					if(item != null) {
						databaseManager.saveOnlineContentsItem(item);
					}

					AnalyticsConfig.getAnalyticsAction().sendScreenViewWithPage("viewer",
								"[" + item.getContentsId() + "]" + item.getName(), null);
				}

				// デイリーリワード処理
				String productId = databaseManager.getStringPreference("start_read_daily_read");
				// The stored product preference makes the read_comic event fire once; removing the
				// preference afterwards stops it from firing again on the next open.
				if (productId != null) {
					MGAFInAppEventManager.getInstance(context).trackContentEvent("read_comic", item.getContentsId());
					databaseManager.removePreferencesContaining("start_read_daily_read");
				}
			}
			break;
		case WALLPAPER:
		default:
			break;
		}

		// History is recorded only for normal reading; wallpaper items are included since this
		// runs after the switch for every viewer type.
		if (!isLookInside) {
			// 「無料お試し読み」でないファイルを表示する場合のみ、「読んだことがある」を記録する
			addToHistoryIfNew(item, bundle, databaseManager);
		}

		// Content that is not PPV launches with no ad extras at all.
		if (!intent.getBooleanExtra("IS_PPV_CONTENT", false)) {
			// PPV以外は広告タグ用データを追加しない
			launchIntent(context, intent);
			return;
		}

		if (item == null) {
			launchIntent(context, intent);
			return;
		}

		// 広告のタグデータを Intent に追加する
		String contentKoukoku = item.getTagValue(SLIM_CONFIG.TagGroupType.CONTENT_KOUKOKU);
		if (contentKoukoku != null) {
			intent.putExtra("CONTENT_KOUKOKU", contentKoukoku);
		}
		// Stays true only when both ad tags are non-empty. Example: preroll "p1" and top "false"
		// counts as complete, so the viewer opens at once with a preroll ID and no top ID; a
		// missing preroll marks it incomplete and triggers the work data fetch.
		boolean accessDFPCompleted = true;
		String googlePreId = item.getTagValue(SLIM_CONFIG.TagGroupType.AD_GDFP_PREROLL_NARUTO_ANDROID);
		String googleTopId = item.getTagValue(SLIM_CONFIG.TagGroupType.AD_GDFP_TOP_NARUTO_ANDROID);
		if (googlePreId != null && !googlePreId.isEmpty()) {
			intent.putExtra("GOOGLE_DFP_PREROLL_ID", googlePreId);
		} else {
			accessDFPCompleted = false;
		}
		if (googleTopId != null && !googleTopId.isEmpty()) {
			if (!googleTopId.equals("false")) {
				intent.putExtra("INTENT_GOOGLE_DFP_TOP_ID", googleTopId);
			}
		} else {
			accessDFPCompleted = false;
		}
		if (accessDFPCompleted) {
			// 広告設定がすべて揃っている場合はそのまま起動する
			launchIntent(context, intent);
			return;
		}

		// 広告設定が揃っていない場合は作品情報から補完する
		// PPVファイルかつWorkIdがnullではないときのみ取得処理。
		final String workId = item.getDetailText();
		if (workId == null) {
			launchIntent(context, intent);
			return;
		} else {
			// The request is asynchronous; the viewer is launched from the callback on success, on
			// null data and on failure, so it always opens, possibly without ad IDs.
			WorksInfoConnect.getInstance().requestGetWorkData(workId, new WorksInfoConnect.GetWorkDataListener() {

				@Override
				public void onWorkDataLoaded(WorksInfo.WorkData workData) {
					if (workData == null) {
						launchIntent(context, intent);
					} else {
						// Work data only fills extras that are still missing; a top tag of "false"
						// also blocks the fallback top ID.
						if (intent.getStringExtra("GOOGLE_DFP_PREROLL_ID") == null)
							intent.putExtra("GOOGLE_DFP_PREROLL_ID", workData.adGdfpPrerollNarutoAndroid);
						if (intent.getStringExtra("INTENT_GOOGLE_DFP_TOP_ID") == null)
							if (!"false".equals(googleTopId))
								intent.putExtra("INTENT_GOOGLE_DFP_TOP_ID", workData.adGdfpTopNarutoAndroid);
						launchIntent(context, intent);
					}
				}

				@Override
				public void onWorkDataFailed() {
					launchIntent(context, intent);
				}
			});
		}
	}

	private static void launchIntent(final Context context, final Intent intent) {
		// Cleared before starting the activity so the state is reset on every launch path that
		// goes through this method.
		starting = false;
		context.startActivity(intent);
	}

	/**
	 * PPVのレンタル状態を記録する。
	 */
	private static void applyPpvRentalState(String contentId, String workId, MGDatabaseManager databaseManager, MGContentsManager contentsManager) {
		// The last-viewed ID is saved for every normal read; the remaining steps apply only to
		// content licensed online.
		ViewerUtil.saveLastViewedContentId(databaseManager, contentId);
		if (!MGContentsManager.isLicensedOnline(contentId)) {
			// 通常コンテンツは何もしない
			return;
		}
		String canceledContentId = ViewerUtil.getCancelledRentalPpvContentId(databaseManager);
		// Each early return leaves the stored state unchanged: the content is already the recorded
		// cancelled rental, or it is already the recorded cancelled PPV.
		if (canceledContentId != null && canceledContentId.equals(contentId)) {
			// 記録済みの場合は何もしない
			return;
		}
		// A cached rental right marks this content as the cancelled-rental content; createIntent
		// later compares against this ID to set IS_PPV_RENTAL_CONTENT.
		if (contentsManager.getCachedPpvRentalRight(workId, contentId) != null) {
			ViewerUtil.saveCancelledRentalPpvContentId(databaseManager, contentId);
			return;
		}

		String canceledPpvId = ViewerUtil.getCanceledPpvContentId(databaseManager);
		if (canceledPpvId != null && canceledPpvId.equals(contentId)) {
			return;
		}

		// レンタルの更新処理
		PpvRights ppvRights = contentsManager.ppvManager.getCurrentRights();
		// The current rights are saved, together with their id, only when they belong to this same
		// content ID.
		if(ppvRights != null && ppvRights.contentId != null && ppvRights.contentId.equals(contentId)) {
			// レンタルの場合のみデータ更新する
			ViewerUtil.saveCanceledPpv(databaseManager, contentId, ppvRights.id);
		}
	}

	private static void addToHistoryIfNew(MGOnlineContentsListItem item,
											Bundle bundle,
											MGDatabaseManager databaseManager) {
		List existingList = databaseManager.queryAlreadyReadContentIds(item.getContentsId());
		// Both conditions are needed: a look-inside read never counts, and a content ID already in
		// the list is not saved twice.
		if (!bundle.getBoolean("isLookInside", false)  // 「無料お試し読み」でないファイルを表示しようとしている場合のみ、「読んだことがある」を記録する
			&& existingList.size() == 0) {   // ContentIdが未登録の場合のみ記録する
			// 「読んだことがある」に登録
			databaseManager.saveAlreadyReadContent(item.getContentsId(), item.getDetailText());
		}
	}

	/**
	 * MGOnlineContentsListItemが指すファイルをローカルから開くことができるかどうかを判定する
	 * @param item コンテンツ情報
	 * @param downloadManager ダウンロードマネージャー(ファイルダウンロード済みかどうかの判定に使う)
	 * @return 開くことができる場合true, できない場合false
	 */
	public static boolean canOpenLocally(MGOnlineContentsListItem item, MGDownloadManager downloadManager) {
		if(item == null) {
			return false;
		}
		// Purchased and downloaded content opens regardless of format.
		if(item.isPurchasedAndDownloaded()) {
			return true;
		}

		if (!downloadManager.isContentDownloaded(item.getContentsId())) {
			// まだダウンロードされていない場合は開けないためfalse
			return false;
		}

		// Downloaded content that is not marked purchased-and-downloaded opens only when its sort
		// code is an EPUB type; for example a downloaded non-EPUB item gives false, so the waiting
		// activity keeps polling.
		if (MGContentsManager.isEpubType(item.getSortCode())) {
			return true;
		}
		// それ以外はfalse
		return false;
	}

	/**
	 * ダミーActivityを経由してビューアを起動する。
	 */
	public static void startViewerActivity(final Context context, final MGOnlineContentsListItem item, Bundle extras, MGDatabaseManager databaseManager, MGContentsManager contentsManager){
		// item must be non-null here since getFileMode and createIntent read it.
		BookInfoUtils.FileMode fileMode = BookInfoUtils.getFileMode(item, item.volumeNumber);

		Intent intent = createIntent(context, item, fileMode, extras, databaseManager, contentsManager);
		if(intent == null){
			return;
		}

		if (item == null) {
			context.startActivity(intent);
			return;
		}

		// The viewer class set by createIntent is replaced, but createIntent still rejects NONE
		// types and fills CONTENT_ID and the launch options that the waiting activity reads back.
		intent.setClass(context, ViewerStarterDummyActivity.class);

		// Same ad tag rules as openViewer, but activities are started directly, so the starting
		// flag is not touched on this path.
		if (!intent.getBooleanExtra("IS_PPV_CONTENT", false)) {
			// PPV以外は広告タグ用データを追加しない
			context.startActivity(intent);
			return;
		}

		// 広告のタグデータを Intent に追加する
		String contentKoukoku = item.getTagValue(SLIM_CONFIG.TagGroupType.CONTENT_KOUKOKU);
		boolean accessDFPCompleted = true;
		if (contentKoukoku != null) {
			intent.putExtra("CONTENT_KOUKOKU", contentKoukoku);
		}

		String googlePreId = item.getTagValue(SLIM_CONFIG.TagGroupType.AD_GDFP_PREROLL_NARUTO_ANDROID);
		String googleTopId = item.getTagValue(SLIM_CONFIG.TagGroupType.AD_GDFP_TOP_NARUTO_ANDROID);
		if ( googlePreId != null && ! googlePreId.isEmpty() ) {
			intent.putExtra("GOOGLE_DFP_PREROLL_ID", googlePreId);
		} else {
			accessDFPCompleted = false;
		}

		if (googleTopId != null && !googleTopId.isEmpty()) {
			if (!googleTopId.equals("false")) {
				intent.putExtra("INTENT_GOOGLE_DFP_TOP_ID", googleTopId);
			}
		} else {
			accessDFPCompleted = false;
		}

		if (accessDFPCompleted) {
			// 広告設定がすべて揃っている場合はそのまま起動する
			context.startActivity(intent);
			return;
		}

		// 広告設定が揃っていない場合は作品情報から補完する
		// PPVファイルかつWorkIdがnullではないときのみ取得処理。
		final String workId = item.getDetailText();
		if (workId == null) {
			// そのまま起動する場合
			context.startActivity(intent);
		} else {
			// As in openViewer, every callback outcome starts the activity, with missing ad IDs
			// filled from work data when it arrives.
			WorksInfoConnect.getInstance().requestGetWorkData(workId, new WorksInfoConnect.GetWorkDataListener() {

				@Override
				public void onWorkDataLoaded(WorksInfo.WorkData workData) {
					if (workData == null) {
						context.startActivity(intent);
					}
					else {
						if (intent.getStringExtra("GOOGLE_DFP_PREROLL_ID") == null)
							intent.putExtra("GOOGLE_DFP_PREROLL_ID", workData.adGdfpPrerollNarutoAndroid);
						if (intent.getStringExtra("INTENT_GOOGLE_DFP_TOP_ID") == null)
							if (!"false".equals(googleTopId))
								intent.putExtra("INTENT_GOOGLE_DFP_TOP_ID", workData.adGdfpTopNarutoAndroid);
						context.startActivity(intent);
					}
				}

				@Override
				public void onWorkDataFailed() {
					context.startActivity(intent);
				}
			});
		}
	}

	public static boolean isFeatureDisabled() {
		// Always false, so callers never see this feature as disabled.
		return false;
	}
}
