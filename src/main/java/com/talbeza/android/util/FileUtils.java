package com.talbeza.android.util;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public final class FileUtils {
    private FileUtils() {}

    // SDカードがマウントされているかを取得する。
    public static boolean isExternalStorageMounted() {
    	String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
        	return false;
        }
    }

    // 指定したパスの空き容量を取得する。
    public static long getAvailableBytes(String path) {
        // A path that does not exist yet is measured on its parent directory, so space can be
        // checked before the file is created.
        File file = new File(path);
        if (!file.exists()) {
            file = file.getParentFile();
        }
        
        long freeBytes;
        try {
            StatFs fs = new StatFs(file.getAbsolutePath());
            // The cast to long prevents int overflow: 2,000,000 blocks of 4096 bytes is about 8.2
            // GB. A path StatFs rejects reports 0 free bytes.
            freeBytes = (long)fs.getAvailableBlocks() * fs.getBlockSize();
        } catch (IllegalArgumentException e) {
            freeBytes = 0;
        }
        
        return freeBytes;
    }

    // 指定した容量の空きがあるかを判定する。
    public static boolean hasEnoughSpace(String path, long requiredBytes) {
        // 書き込もうとしているのがdataパーティションの場合、余裕分を加えて判定する
        if (path.startsWith(Environment.getDataDirectory().getAbsolutePath())) {
            return hasEnoughSpaceInData(requiredBytes);
        } else {
            long freeBytes = getAvailableBytes(path);
            return (freeBytes >= requiredBytes);
        }
    }
    
    // mkdirsを呼んでよい場合はこちらを呼び出す。input directoryがnullの場合は処理を行わない。
    public static boolean mkdirsIfAbsent(String directory){
        boolean rtn = false;
        if (directory == null) {
            // 異常な状態なのでログ出力
            Log.e("PUBLIS", "FileUtils#mkdirs failed. input directory is null!!");
            return rtn;
        }
        File input = new File(directory);
        if (input.exists()) {
            if (input.isDirectory()) {
                rtn = true;
            } else {
                // A regular file occupying the path is deleted and replaced by a directory.
                input.delete();
                rtn = input.mkdirs();
                return rtn;
            }
        } else {
            rtn = input.mkdirs();
        }
        return rtn;
    }

    // ファイルパス(ディレクトリPath)がシンボリックなのか判定。
    public static boolean isSymbolicLink(String path) {
        if (path == null) {
            Log.e("PUBLIS", "FileUtils#isSymbolicLink failed. input path is null!!");
            return false;
        }

        boolean isSymbolick  = false;
        File file = new File(path);
        try {
            // Any path differing from its canonical form counts, so relative paths, ".." or a
            // trailing separator also give true. An IOException gives false.
            isSymbolick = (!path.equals(file.getCanonicalPath()));
        } catch (IOException e) {
            return false;
        }
        return isSymbolick;
    }

    /**
     * 指定した容量の空きがあるかを判定する。(For Dataplatition)
     * 20MB分を余裕として確保した上で判定します。
     * @param fileSize file size
     * @return true or false
     */
    public static boolean hasEnoughSpaceInData(long fileSize) {
        // 20 MB is 20,971,520 bytes, kept free on top of fileSize.
        final long DATA_PARTITION_HEADER_AREA = 20 * 1024 * 1024;
        long freeBytes = getAvailableBytes(Environment.getDataDirectory().getAbsolutePath());
        return (freeBytes >= (fileSize + DATA_PARTITION_HEADER_AREA));
    }
}
