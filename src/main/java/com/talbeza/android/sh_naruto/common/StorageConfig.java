package com.talbeza.android.sh_naruto.common;

import android.annotation.SuppressLint;

import java.io.File;

/**
 * Path constants shared with StorageManager. A candidate path is a storage root plus a suffix:
 * DEFAULT and EXTERNAL use dataDirPath, so "/storage/sdcard1" becomes
 * "/storage/sdcard1/Android/data/com.talbeza.android.sh_naruto". EXTERNAL_OLD puts the
 * package directory directly under the root.
 */
class StorageConfig {
	// 内部ストレージと外部ストレージ
	static final StorageType[] defaultStorageTypes = { StorageType.DEFAULT, StorageType.EXTERNAL };
	// defaultStorageTypes の要素に加えて EXTERNAL_OLD も含む
	static final StorageType[] allStorageTypes = { StorageType.DEFAULT, StorageType.EXTERNAL, StorageType.EXTERNAL_OLD };

	// 外部ストレージのルートパスの候補
	@SuppressLint("SdCardPath")
	static final String[] externalSdPaths = {
		"/mnt/sdcard/external_sd",
		"/mnt/sdcard/ext_sd",
		"/mnt/sdcard/extsd",
		"/mnt/sdcard/extStorages",
		"/mnt/sdcard-ext",
		"/mnt/external_sd",
		"/mnt/external1",
		"/mnt/ext_card",
		"/mnt/extSdCard",
		"/mnt/ext_sdcard",
		"/mnt/sdcard/removable_sd",
		"/mnt/sdcard2",
		"/sdcard/_ExternalSD",
		"/sdcard/ext-sd",
		"/sdcard/external_sd",
		"/sdcard/extsd",
		"/storage/extSdCard",
		"/storage/external_SD",
		"/storage/ext_sd",
		"/storage/sdcard_ext",
		"/storage/sdcard0/external_sd",
		"/storage/removable/sdcard1",
		"/storage/sdcard1",
		"/storage/MicroSD",
		"/Removable/MicroSD"
	};

	// パッケージ名のディレクトリ
	private static final String packageDirName() { return File.separatorChar + "com.talbeza.android.sh_naruto"; }
	// ストレージのルートより後ろの "/Android/data/パッケージ名" の部分
	static final String dataDirPath = File.separatorChar + "Android" + File.separatorChar + "data" + packageDirName();
	// EXTERNAL_OLD の格納ディレクトリ（ストレージのルート直下のパッケージ名ディレクトリ）
	static final String packageDirSuffix = packageDirName();
}
