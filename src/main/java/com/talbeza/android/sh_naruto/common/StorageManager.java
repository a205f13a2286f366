/*
 * Builds a colon-joined list of candidate download directories for each storage type. It narrows
 * those lists to directories that are mounted and readable or writable, and passes the result to
 * MGFileManager. refreshStoragePaths fills storageSettingPaths and externalDirPaths, and every
 * lookup and filter here reads them, so they must be built before any other call. getMountedPaths
 * caches the mount list under the mountedPaths lock and rebuilds it only while mountListStale is
 * set; the media receiver sets that flag on each mount change. updateStorage combines the filtered
 * types with the download-target preference to pick one writable directory and an ordered read
 * list, and the receiver turns its result into app-local broadcasts.
 */
package com.talbeza.android.sh_naruto.common;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGFileManager.StorageUpdateResult;
import com.talbeza.android.sh_naruto.preference.PublisPreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * ストレージ種別ごとのダウンロード候補パスを保持し、マウント状態と設定に基づいて利用可能な場所を選別する。<br>
 * 選別結果は MGFileManager に設定する。
 */
public class StorageManager {

	/** マウントされているパスの一覧。この一覧に関わる処理のロックにも使う */
	private static final List<String> mountedPaths = new ArrayList<String>();

	/** ストレージ種別ごとの候補パス（":"区切り） */
	private static final Map<StorageType, String> storageSettingPaths = new EnumMap<StorageType, String>(StorageType.class);

	/** ContextCompat#getExternalFilesDirs() から求めたストレージのルートパスの一覧 */
	private static final List<String> externalDirPaths = new ArrayList<String>();

	// true: マウントポイント配下のパスを前方一致で判定する、false: マウントポイント + ルートパスとの完全一致で判定する
	private static final Map<StorageType, Boolean> storageWritableFlags;
	static {
		// filterAvailablePaths unboxes the value stored here for its type, so every StorageType
		// needs an entry.
		storageWritableFlags = new EnumMap<StorageType, Boolean>(StorageType.class);
		storageWritableFlags.put(StorageType.DEFAULT, true);
		storageWritableFlags.put(StorageType.EXTERNAL, false);
		storageWritableFlags.put(StorageType.EXTERNAL_OLD, false);
	}

	// ダウンロード場所のパスを組み立てるために利用
	private static final Map<StorageType, String> storageRootPaths = new EnumMap<>(StorageType.class);
	static {
		// DEFAULT and EXTERNAL share one suffix, so only EXTERNAL_OLD paths lack "/Android/data".
		// getDownloadTarget uses that difference to tell old-style targets apart.
		storageRootPaths.put(StorageType.DEFAULT, StorageConfig.dataDirPath);
		storageRootPaths.put(StorageType.EXTERNAL, StorageConfig.dataDirPath);
		storageRootPaths.put(StorageType.EXTERNAL_OLD, StorageConfig.packageDirSuffix);
	}

	private final Context context;

	// EXTERNAL と EXTERNAL_OLD の候補パスのうち、空のディレクトリを削除する
	static void removeUnusedExternalDirs() {
		cleanStorageType(StorageType.EXTERNAL);
		cleanStorageType(StorageType.EXTERNAL_OLD);
	}

	private static void cleanStorageType(StorageType type) {
		// If the joined list has no entry for this type, this reads null; an empty list becomes
		// the single path "". Nonexistent or non-empty directories are left alone, because
		// deleteEmptyParents stops at them.
		String pathString = storageSettingPaths.get(type);
		String paths[] = pathString.split(":");
		for (String path : paths) {
			deleteEmptyParents(path);
		}
	}

	/**
	 * インスタンスを作成する。オブザーバーの登録とBroadcast受信の登録を行う。
	 */
	/* package */StorageManager(Context context) {
		this.context = context;
		// The candidate paths must exist before any other call reads them.
		refreshStoragePaths(context);

		// ダウンロード先の設定が変更されたらストレージ情報を更新する
		preferenceObserver = new Observer() {
			@Override
			public void update(Observable observable, Object arg) {
				// The observer hears every preference change. Only a PublisPreferenceManager
				// notice whose argument's string form parses as the download-target key id
				// triggers an update; an argument that is not numeric makes parseInt throw.
				if (!(observable instanceof PublisPreferenceManager)) {
					return;
				}
				int keyId = Integer.parseInt(arg.toString());
				if (keyId != R.string.setting_key_download_target) {
					return;
				}
				updateStorage();

			}
		};
		PublisPreferenceManager.getInstance().addObserver(preferenceObserver);

		// Media broadcasts carry a file: data URI, and a filter with actions but no data scheme
		// does not match intents that have data, so the scheme line is needed for the receiver to
		// fire.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addDataScheme(ContentResolver.SCHEME_FILE);
		mediaReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(final Context context, final Intent intent) {
				// マウント一覧を次回取得時に読み直すようにし、外部ファイルディレクトリの一覧を更新する
				synchronized (mountedPaths) {
					// The flag and the refreshed roots change under the same lock. On API 24 and
					// above, the next getMountedPaths therefore copies the new roots, not the old
					// ones.
					mountListStale = true;
					collectExternalDirs(StorageManager.this.context);
				}

				// This runs for mount events too, so MGFileManager is reset on every event. Only
				// unmount and bad removal go on to report an outcome.
				StorageUpdateResult result = updateStorage();
				// ダウンロード先候補一覧の変更を通知
				Intent intentChanged = new Intent(ACTION_DOWNLOAD_TARGET_ITEM_LIST_CHANGED);
				// setPackage limits each broadcast to receivers in this app's own package.
				intentChanged.setPackage(StorageManager.this.context.getPackageName());
				StorageManager.this.context.sendBroadcast(intentChanged);
				// アンマウント・バッドリムーバルの処理
				if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED) ||
						intent.getAction().equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
					// ERROR and SETTING_REQUEST are checked before the bad-removal case. For
					// example, a bad removal with result OK sends ACTION_STORAGE_BAD_REMOVAL
					// instead of OK, and sends nothing when the target is the internal path. So
					// the OK branch is reached only on an unmount.
					if (result == StorageUpdateResult.ERROR) {
						// 続行不可能なエラーであることを通知
						final Intent intentError = new Intent(ACTION_STORAGE_UPDATE_RESULT_ERROR);
						intentError.setPackage(StorageManager.this.context.getPackageName());
						StorageManager.this.context.sendBroadcast(intentError);
					} else if (result == StorageUpdateResult.SETTING_REQUEST) {
						// 設定のやり直しを要求
						final Intent intentRetry = new Intent(ACTION_STORAGE_UPDATE_RESULT_SETTING_REQUEST);
						intentRetry.setPackage(StorageManager.this.context.getPackageName());
						StorageManager.this.context.sendBroadcast(intentRetry);
					} else if (intent.getAction().equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
						String downloadTarget = getDownloadTarget();
						// ダウンロード先が内部ストレージ以外の場合のみバッドリムーバルを通知
						if (!getDefaultPath().equals(downloadTarget)) {
							// badRemovalPending is not reset anywhere in this class. Once set,
							// every later successful updateStorage returns SETTING_REQUEST.
							if (!storageBusy) {
								badRemovalPending = true;
							}
							final Intent intentBadRemoval = new Intent(ACTION_STORAGE_BAD_REMOVAL);
							intentBadRemoval.setPackage(StorageManager.this.context.getPackageName());
							StorageManager.this.context.sendBroadcast(intentBadRemoval);
						}
					} else if (result == StorageUpdateResult.OK) {
						// 更新が正常に終わったことを通知
						final Intent intentSuccess = new Intent(ACTION_STORAGE_UPDATE_RESULT_OK);
						intentSuccess.setPackage(StorageManager.this.context.getPackageName());
						StorageManager.this.context.sendBroadcast(intentSuccess);
					}
				}
			}
		};
		this.context.registerReceiver(mediaReceiver, filter);
	}

	/**
	 * For example, ["/a", "/b"] becomes "/a:/b". An empty list gives "", which split(":") turns
	 * back into one empty path. Paths that contain ':' cannot survive the round trip.
	 */
	private static String joinPaths(ArrayList<String> pathList) {
		if (pathList.isEmpty()) {
			Log.e(LOG_TAG, "StorageManager#concatPath path is null or empty");
			return "";
		}

		// ":"区切りの文字列を生成する
		StringBuilder builder = new StringBuilder();
		for (String path : pathList) {
			builder.append(path);
			builder.append(":");
		}
		// 最後の":"を削除する
		builder.deleteCharAt(builder.length() - 1);

		return builder.toString();
	}

	/** 各ダウンロード場所を示す文字列の区切り */
	private static final String PATH_SEPARATOR = ":";

	/**
	 * 各ストレージ種別の候補パスを作り直し、外部ファイルディレクトリの一覧を更新する。
	 */
	public static void refreshStoragePaths(Context context) {
		// 内部ストレージの場所作成
		String internalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		// DEFAULT holds exactly one path: the primary shared-storage root plus dataDirPath.
		String internalPath = internalRoot + StorageManager.getRootPath(StorageType.DEFAULT);
		storageSettingPaths.put(StorageType.DEFAULT, internalPath);
		// 外部ストレージの場所作成
		String removableDirs = buildStoragePaths(context, StorageType.EXTERNAL);
		storageSettingPaths.put(StorageType.EXTERNAL, removableDirs);
		String removableOldDirs = buildStoragePaths(context, StorageType.EXTERNAL_OLD);
		storageSettingPaths.put(StorageType.EXTERNAL_OLD, removableOldDirs);

		// collectExternalDirs must run under this lock, the same one getMountedPaths holds while
		// reading externalDirPaths.
		synchronized (mountedPaths) {
			collectExternalDirs(context);
		}
	}

	/**
	 * ContextCompat#getExternalFilesDirs() の結果と定数のパスから、ストレージの場所を作成する。
	 *
	 * @param context コンテキスト
	 * @param type ストレージのタイプ
	 * @return ":"区切りのストレージ場所
	 */
	private static String buildStoragePaths(Context context, StorageType type) {
		ArrayList<String> subDirs = new ArrayList<String>();

		File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
		for (File subDir : dirs) {
			// getExternalFilesDirs puts a null entry in the array for storage that is not
			// currently available.
			if (subDir == null) {
				continue;
			}

			String path = subDir.getAbsolutePath();
			String expectedEndString = "/files";
			// The path's last six characters are compared with "/files". For example,
			// "/storage/sdcard1/Android/data/com.talbeza.android.sh_naruto/files" yields
			// "/storage/sdcard1/Android/data/com.talbeza.android.sh_naruto".
			int index = path.length() - expectedEndString.length();
			// 末尾が "/files" であることを確認
			String endString = path.substring(index);
			if (endString.equals(expectedEndString)) {
				// 末尾の "/files" を除いて使う
				subDirs.add(path.substring(0, index));
			} else {
				Log.w(
						LOG_TAG,
						"StorageManager: ContextCompat#getExternalFilesDirs() returns non-standard directory structure.");
			}
		}

		String[] expectedExternalPaths = StorageConfig.externalSdPaths;
		// Each fixed root gets the type's suffix and is added only if that exact string is not
		// already listed. System-reported directories therefore come first and are never repeated
		// by a fixed root.
		for (String nonstandardDir : expectedExternalPaths) {
			if (!subDirs.contains(nonstandardDir + StorageManager.getRootPath(type))) {
				subDirs.add(nonstandardDir + StorageManager.getRootPath(type));
			}
		}

		return joinPaths(subDirs);
	}

	private static String getRootPath(StorageType type) {
		return storageRootPaths.get(type);
	}

	/** mount コマンドを実行する前の待機時間（ミリ秒） */
	private static final long SCAN_EXTERNAL_PATH_THRESHOLD = 800L;

	/**
	 * The method returns the shared list itself, not a copy, and callers iterate it after the lock
	 * is released. The list is rebuilt only when mountListStale is true.
	 */
	public static List<String> getMountedPaths() {

		synchronized (mountedPaths) {

			if (!mountListStale) {
				return mountedPaths;
			}

			// On API 23 and below, the list comes from the output of the mount command after an
			// 800 ms pause. Above 23 it is a copy of externalDirPaths, the storage roots derived
			// from getExternalFilesDirs.
			if (Build.VERSION.SDK_INT <= 23) {
				SystemClock.sleep(SCAN_EXTERNAL_PATH_THRESHOLD);
				// mount コマンドの出力からマウント一覧を作る
				BufferedReader in = null;
				try {
					Process process = Runtime.getRuntime().exec("mount");
					in = new BufferedReader(new InputStreamReader(process.getInputStream()));
					String line;
					mountedPaths.clear();
					while ((line = in.readLine()) != null) {
						// 1番目と2番目のスペースの間がマウントポイント
						try {
							// For example, "src /storage/sdcard1 vfat rw" yields
							// "/storage/sdcard1". A line with no space has second indexOf -1, so
							// substring throws and the catch below skips the line.
							int beginIndex = line.indexOf(' ') + 1;
							String path = line.substring(beginIndex, line.indexOf(' ', beginIndex));
							// ルートは無視する
							if (!path.equals(File.separator)) {
								mountedPaths.add(path);
							}
						} catch (IndexOutOfBoundsException e) {
							// 形式が合わない行は無視する
						}
					}
				} catch (IOException e) {
					// 読み込めた分だけを使う
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							// 無視する
						}
					}
				}
				// The flag is cleared even after an IOException. Whatever lines were read before
				// the failure remain the mount list until the next media event sets the flag
				// again.
				mountListStale = false;
			} else {
				mountedPaths.clear();
				mountedPaths.addAll(externalDirPaths);
				mountListStale = false;
			}

			return mountedPaths;

		}
	}

	/**
	 * Caller must hold the mountedPaths lock. This reduces each files directory to its storage
	 * root, e.g. "/storage/sdcard1/Android/data/com.talbeza.android.sh_naruto/files"
	 * becomes "/storage/sdcard1". A path in another form keeps whatever is left after stripping.
	 */
	private static void collectExternalDirs(Context context) {
		externalDirPaths.clear();

		File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
		// A null array leaves externalDirPaths empty, so on API 24 and above no path counts as
		// mounted.
		if (dirs == null) {
			return;
		}
		for (File path : dirs) {
			if (path == null) {
				continue;
			}

			String dirName = path.getAbsolutePath();

			if (dirName != null && dirName.endsWith("/files")) {
				dirName = dirName.substring(0, dirName.lastIndexOf("/files"));
			}
			String defaultDataPath = StorageConfig.dataDirPath;
			if (dirName != null && dirName.endsWith(defaultDataPath)) {
				dirName = dirName.substring(0, dirName.lastIndexOf(defaultDataPath));
			}
			if (dirName != null) {
				externalDirPaths.add(dirName);
			}
		}
	}

	/**
	 * このフラグが真の場合、getMountedPaths() はマウント一覧を読み直す。読み直した後は偽にする。
	 */
	private static boolean mountListStale = true;
	/** 真の場合、updateStorage() は SETTING_REQUEST を返す */
	boolean badRemovalPending = false;

	/**
	 * 内部ストレージのダウンロード場所を取得する。
	 *
	 * @return String 内部ストレージのダウンロード場所
	 */
	static String getDefaultPath() {
		// This throws NullPointerException if refreshStoragePaths has not filled DEFAULT yet. The
		// single DEFAULT entry is element 0.
		return storageSettingPaths.get(StorageType.DEFAULT).split(PATH_SEPARATOR)[0];
	}

	/**
	 * 選択されているダウンロード場所を取得する。<br>
	 * 内部ストレージでも EXTERNAL の形式でもない設定値は、EXTERNAL_OLD の部分を EXTERNAL に置き換えて保存し直す。
	 *
	 * @return String 選択されているダウンロード場所
	 */
	static String getDownloadTarget() {
		PublisPreferenceManager prefs = PublisPreferenceManager.getInstance();
		// The stored value is used as a non-null String, and the comparison needs the storage
		// paths to be built already.
		String path = (String) prefs.getValue(R.string.setting_key_download_target);

		// Any other value is treated as EXTERNAL_OLD and migrated, e.g.
		// "/storage/sdcard1/com.talbeza.android.sh_naruto" becomes
		// "/storage/sdcard1/Android/data/com.talbeza.android.sh_naruto". The result is
		// saved, so a stored value is rewritten once.
		if (!path.equals(getDefaultPath()) && !path.endsWith(getRootPath(StorageType.EXTERNAL))) {
			path = path.replace(getRootPath(StorageType.EXTERNAL_OLD), getRootPath(StorageType.EXTERNAL));
			prefs.setValue(R.string.setting_key_download_target, path);
			prefs.save();
		}
		return path;
	}

	static final String ACTION_DOWNLOAD_TARGET_ITEM_LIST_CHANGED = "com.talbeza.android.sh_narutoStorageManager.ACTION_DOWNLOAD_TARGET_ITEM_LIST_CHANGED";

	/**
	 * 設定値の変更を監視するオブザーバー。<br>
	 * ダウンロード先の変更を検知すると updateStorage() を呼ぶ。
	 */
	private final Observer preferenceObserver;

	/** メディアのマウント状態の変化を受け取るレシーバー */
	private final BroadcastReceiver mediaReceiver;

	/** 真の間は、BAD_REMOVAL を受け取っても badRemovalPending を立てない */
	volatile boolean storageBusy = false;

	/** 更新が続行不可能なエラーになったことの通知 */
	static final String ACTION_STORAGE_UPDATE_RESULT_ERROR = "com.talbeza.android.sh_narutoStorageManager.ACTION_STORAGE_UPDATE_RESULT_ERROR";

	/** 設定のやり直しの要求 */
	private static final String ACTION_STORAGE_UPDATE_RESULT_SETTING_REQUEST = "com.talbeza.android.sh_narutoStorageManager.ACTION_STORAGE_UPDATE_RESULT_SETTING_REQUEST";
	static final String ACTION_STORAGE_UPDATE_RESULT_FINISH_REQUEST = "com.talbeza.android.sh_narutoStorageManager.ACTION_STORAGE_UPDATE_RESULT_FINISH_REQUEST";
	/** ダウンロード先のストレージが不正に取り外されたことの通知 */
	static final String ACTION_STORAGE_BAD_REMOVAL = "com.talbeza.android.sh_narutoStorageManager.ACTION_STORAGE_BAD_REMOVAL";
	/** 更新が正常に終わったことの通知 */
	static final String ACTION_STORAGE_UPDATE_RESULT_OK = "com.talbeza.android.sh_narutoStorageManager.ACTION_STORAGE_UPDATE_RESULT_OK";

	/**
	 * ストレージ更新結果の通知を受け取るための {@link IntentFilter} を取得する。
	 *
	 * @return フィルター
	 */
	/* package */final static IntentFilter getUpdateResultFilter() {
		// Receivers registered with this filter get all update-result actions. The media receiver
		// sends them only after an unmount or bad removal.
		final IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_STORAGE_UPDATE_RESULT_ERROR);
		filter.addAction(ACTION_STORAGE_UPDATE_RESULT_SETTING_REQUEST);
		filter.addAction(ACTION_STORAGE_UPDATE_RESULT_FINISH_REQUEST);
		filter.addAction(ACTION_STORAGE_BAD_REMOVAL);
		filter.addAction(ACTION_STORAGE_UPDATE_RESULT_OK);
		return filter;
	}

	/**
	 * ダウンロード先候補一覧の変更通知を受け取るための {@link IntentFilter} を取得する。
	 */
	/* package */final static IntentFilter getTargetChangedFilter() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_DOWNLOAD_TARGET_ITEM_LIST_CHANGED);
		return filter;
	}

	/**
	 * 指定されたストレージ種別の候補パスをすべて取得する。
	 */
	private static String[] getStoragePaths(StorageType[] storageTypes) {
		ArrayList<String> paths = new ArrayList<String>();
		for (StorageType type : storageTypes) {
			// This throws NullPointerException for a type with no entry. Results are concatenated
			// in the given type order, and duplicates across types are kept.
			String[] typePaths = storageSettingPaths.get(type).split(PATH_SEPARATOR);
			if (typePaths != null) {
				paths.addAll(Arrays.asList(typePaths));
			} else {
				throw new IllegalArgumentException("Input StorageType is Invalid!");
			}
		}
		String[] storages = new String[paths.size()];
		paths.toArray(storages);

		return storages;
	}

	/**
	 * The storage directories MGFileManager starts with, before the first update: every candidate
	 * path once the paths were built, else none.
	 */
	static String[] loadStorageDirs() {
		// The result is empty until refreshStoragePaths has run.
		return storageSettingPaths.isEmpty() ? new String[0] : getAllStoragePaths();
	}

	/** The writable directories MGFileManager starts with: none until the first update sets the target. */
	static String[] loadFallbackStorageDirs() {
		return new String[0];
	}

	/** The download target chosen in the settings (on the device's external storage, internal or SD card). */
	static String getExternalStoragePath() {
		return getDownloadTarget();
	}

	/* package */static String[] getDefaultStoragePaths() {
		// These are the DEFAULT and EXTERNAL candidates; getAllStoragePaths adds EXTERNAL_OLD.
		return getStoragePaths(StorageConfig.defaultStorageTypes);
	}

	static String[] getAllStoragePaths() {
		return getStoragePaths(StorageConfig.allStorageTypes);
	}

	/**
	 * 利用可能なストレージを調べ、ダウンロード先と読み込み先を MGFileManager に設定する。
	 *
	 * @return 更新結果
	 */
	/* package */final StorageUpdateResult updateStorage() {
		StorageUpdateResult rType;
		ContextCompat.getExternalFilesDirs(context, null);
		// 読み込み可能なストレージ種別
		final StorageType[] retryStorageTypes = filterAvailableTypes(StorageConfig.allStorageTypes, false);
		// 書き込み可能なストレージ種別
		final StorageType[] primaryStorageTypes = filterAvailableTypes(StorageConfig.defaultStorageTypes, true);
		if (retryStorageTypes.length == 0) {
			rType = StorageUpdateResult.ERROR;
		} else if (primaryStorageTypes.length == 0) {
			rType = StorageUpdateResult.ERROR;
		} else {
			// The outcomes are ERROR if the internal path is not writable, and SETTING_REQUEST if
			// the target is not writable. If the target is writable but absent from the filtered
			// writable paths, the result is ERROR when the target is the internal path and
			// SETTING_REQUEST otherwise. The writable checks below may create missing directories.
			String targetDirPath = getDownloadTarget();
			if (isUsableDirectory(getDefaultPath(), true)) {
				if (isUsableDirectory(targetDirPath, true)) {
					// ダウンロード先が書き込み可能なストレージの候補に含まれるか
					boolean isOkTarget = false;
					for (int i = 0; !isOkTarget && i < primaryStorageTypes.length; i++) {
						List<String> paths = getPathsForType(primaryStorageTypes[i], true);
						if (paths.contains(targetDirPath)) {
							isOkTarget = true;
						}
					}
					if (isOkTarget) {
						// ダウンロード先を先頭にして、読み込み可能な場所を並べる
						final List<String> targetPaths = new ArrayList<String>();
						targetPaths.add(targetDirPath);
						for (int i = 0; i < retryStorageTypes.length; i++) {
							final Iterator<String> pathsIterator = getPathsForType(retryStorageTypes[i], false).iterator();
							while (pathsIterator.hasNext()) {
								final String path = pathsIterator.next();
								if (!path.equals(targetDirPath)) {
									targetPaths.add(path);
								}
							}
						}
						final String[] storagePaths = new String[targetPaths.size()];
						final String[] writablePaths = new String[1];
						targetPaths.toArray(storagePaths);
						writablePaths[0] = targetDirPath;
						MGFileManager.setStorageDirs(storagePaths, writablePaths);
						// A pending bad removal turns a successful update into SETTING_REQUEST,
						// even though the directories were already set.
						if (badRemovalPending) {
							rType = StorageUpdateResult.SETTING_REQUEST;
						} else {
							rType = StorageUpdateResult.OK;
						}
					} else {
						if (getDefaultPath().equals(targetDirPath)) {
							// 内部ストレージが候補に含まれない
							rType = StorageUpdateResult.ERROR;
						} else {
							rType = StorageUpdateResult.SETTING_REQUEST;
						}
					}
				} else {
					// ダウンロード先が使えない
					rType = StorageUpdateResult.SETTING_REQUEST;
				}
			} else {
				// 内部ストレージが使えない
				rType = StorageUpdateResult.ERROR;
			}
		}

		return rType;

	}

	/**
	 * 内部ストレージと外部ストレージの種別を取得する。
	 *
	 * @return StorageType : 内部・外部ストレージのタイプ
	 */
	/* package */static StorageType[] getDefaultStorageTypes() {
		return StorageConfig.defaultStorageTypes;
	}

	/**
	 * 指定されたストレージ種別のうち、アクセス可能な場所が1つ以上あるものを返す。
	 *
	 * @param types ストレージ種別
	 * @param atTypeReadable 書き込みで判定する場合はtrue、読み込みで判定する場合はfalse
	 *
	 * @return StorageType[] : 判定を通過したストレージの種別
	 */
	private static StorageType[] filterAvailableTypes(StorageType[] types, boolean atTypeReadable) {
		// The mount list is fetched once and shared across all types. A type passes when at least
		// one of its candidates survives filterAvailablePaths.
		List<String> mountedPaths = StorageManager.getMountedPaths();
		List<StorageType> typeList = new ArrayList<StorageType>();
		for (StorageType storageType : types) {
			List<String> filteredPaths = filterAvailablePaths(storageType, mountedPaths, atTypeReadable);
			int size = filteredPaths.size();
			if (size > 0) {
				typeList.add(storageType);
			}
		}

		StorageType[] storageTypes = new StorageType[typeList.size()];
		typeList.toArray(storageTypes);
		return storageTypes;
	}

	/*
	 * 指定されたストレージ種別のアクセス可能な場所を返す。
	 */
	/* package */static List<String> getPathsForType(StorageType type, boolean atTypeReadable) {
		return getPathsForTypes(new StorageType[]{type}, atTypeReadable);
	}

	/**
	 * 指定されたストレージ種別のアクセス可能な場所を、変更不可のリストで返す。
	 */
	private static List<String> getPathsForTypes(StorageType[] types, boolean atTypeReadable) {
		List<String> accessibleStoragePaths = new ArrayList<String>();
		List<String> mountedPaths = StorageManager.getMountedPaths();

		for (StorageType storageType : types) {
			List<String> subList = filterAvailablePaths(storageType, mountedPaths, atTypeReadable);
			accessibleStoragePaths.addAll(subList);
		}
		// Callers get a read-only view; adding to it throws UnsupportedOperationException.
		return Collections.unmodifiableList(accessibleStoragePaths);
	}

	/**
	 * ストレージ種別の候補パスのうち、アクセス可能でマウントされている場所のリストを作成して返す。
	 *
	 * @param storageType ストレージ種別
	 * @param mountedPaths マウントされているパスの一覧
	 * @param atTypeReadable 書き込みで判定する場合はtrue、読み込みで判定する場合はfalse
	 *
	 * @return アクセス可能な場所のリスト
	 */
	private static List<String> filterAvailablePaths(StorageType storageType, List<String> mountedPaths,
		boolean atTypeReadable) {
		List<String> accessibleStoragePaths = new ArrayList<String>();
		String unparsedPaths = storageSettingPaths.get(storageType);
		String[] paths = unparsedPaths.split(PATH_SEPARATOR);
		boolean isEnd = false;
		String storageTailPath = getRootPath(storageType);

		// For DEFAULT, any candidate under a mount point passes; for EXTERNAL and EXTERNAL_OLD,
		// the candidate must equal the mount point plus the type's suffix.
		boolean isWritable = storageWritableFlags.get(storageType).booleanValue();
		for (String path : paths) {
			// Paths for which MGFileManager.isWritableStorage returns true are left out. A write
			// check here can create the directory, as isUsableDirectory does.
			if (isUsableDirectory(path, atTypeReadable) && !MGFileManager.isWritableStorage(path)) {
				for (String matchTailPath : mountedPaths) {
					isEnd = false;
					if (isWritable) {
						// 末尾に区切り文字を付けて前方一致で判定する
						String dirPath = path;
						// The trailing separators stop prefix matches that cross a name boundary.
						// For example, "/storage/emulated/0/Android/..." passes under mount
						// "/storage/emulated/0", but "/storage/emulated/01/..." does not.
						// Appending to matchTailPath changes only the loop variable, never the
						// shared list.
						if (!dirPath.endsWith(File.separator)) {
							dirPath += File.separator;
						}
						if (!matchTailPath.endsWith(File.separator)) {
							matchTailPath += File.separator;
						}
						isEnd |= dirPath.startsWith(matchTailPath);
					} else {
						// For example, mount "/storage/sdcard1" matches only
						// "/storage/sdcard1/Android/data/com.talbeza.android.sh_naruto" for
						// EXTERNAL.
						if (path.equals(matchTailPath + storageTailPath)) {
							isEnd = true;
						}
					}
					if (isEnd) {
						// 重複登録しない
						if (!accessibleStoragePaths.contains(path)) {
							accessibleStoragePaths.add(path);
						}
						// The first matching mount point ends the search for this candidate. The
						// contains check drops candidates listed twice in the joined string.
						break;
					}
				}
			}
		}
		return accessibleStoragePaths;
	}

	/**
	 * 内部ストレージと EXTERNAL のうち、書き込み可能な場所を取得する。
	 *
	 * @return アクセス可能ディレクトリのリスト。
	 */
	/* package */static List<String> getWritablePaths() {
		// Each call lists mounts and checks directories twice: once to pick types and once to
		// collect their paths.
		StorageType[] writableStorageTypes = filterAvailableTypes(StorageConfig.defaultStorageTypes, true);
		return getPathsForTypes(writableStorageTypes, true);

	}

	/**
	 * 全てのストレージ種別のうち、読み込み可能な場所を取得する。
	 *
	 * @return アクセス可能ストレージのリスト。
	 */
	/* package */static List<String> getReadablePaths() {
		StorageType[] readableStorageTypes = filterAvailableTypes(StorageConfig.allStorageTypes, false);

		return getPathsForTypes(readableStorageTypes, false);
	}

	/**
	 * 指定されたパスが使えるディレクトリかどうかを判定する。<br>
	 * 書き込み判定で、パスが存在せずストレージのルートが存在する場合はディレクトリを作成する。
	 *
	 * @param writable 書き込み判定を実施する場合はtrue、読み込み判定を実施する場合はfalse
	 */
	static boolean isUsableDirectory(String directoryPath, boolean writable) {
		File f = new File(directoryPath);

		// An existing entry that is not a directory, or that lacks the requested permission,
		// returns false at once. Only a missing path may be created.
		if (!(writable ? f.canWrite() : f.canRead()) || !f.isDirectory()) {
			if (f.exists()){
				return false;
			}

			if (writable) {
				// The order of the two replace calls matters. packageDirSuffix is part of
				// dataDirPath, so removing it first would leave "/storage/sdcard1/Android/data"
				// instead of the root "/storage/sdcard1". Both replace calls strip every
				// occurrence in the string.
				String subDir = directoryPath
					.replace(StorageConfig.dataDirPath, "")
					.replace(StorageConfig.packageDirSuffix, "");
				// The directory is created only if the storage root exists, and the result of
				// createDirectory is returned.
				if (new File(subDir).exists()) {
					return MGFileManager.createDirectory(directoryPath);
				}
			}
			return false;
		}

		return true;
	}

	/**
	 * 空のディレクトリを削除し、空である限り親ディレクトリもたどって削除する。
	 */
	private static void deleteEmptyParents(String dirPath) {
		// For example, with "/storage/sdcard1/Android/data/com.talbeza.android.sh_naruto" empty,
		// it is deleted, then ".../Android/data" if now empty, and so on upward. The climb stops
		// at "/", at a directory with entries, or at a failed delete. A missing directory lists
		// null and fails to delete, so nothing happens.
		while (true) {
			if (dirPath == null || dirPath.equals("/")) {
				break;
			}

			File f = new File(dirPath);
			String[] fileListStr = f.list();
			final int count = fileListStr != null ? fileListStr.length : 0;

			if (count > 0) {
				break;
			}
			if (!f.delete()) {
				break;
			}
			dirPath = f.getParent();
		}
	}

	private static final String LOG_TAG = "PUBLIS";
}
